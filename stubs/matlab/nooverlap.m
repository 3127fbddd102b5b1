% Stand-in for a Matlab-side script of the user that the programs call (various.WriteARFF) and
% neither GNU Octave nor its Debian packages give; put on Octave's path by
% edu.ucsd.asr.MatlabInterfacer.
%
% nooverlap(n) draws the F1 x F2 plane split into the classifier's decision regions, read from
% matlabgrid<n>.txt in the current folder: one vowel index (1 = IY ... 10 = ER) per point of the
% n x n grid that various.WriteARFF.generateGrid writes (F1 from 0 to 1400 Hz in the outer loop,
% F2 from 4000 down to 500 Hz in the inner one). Each grid point has one vowel, so the regions
% do not overlap. The training vowels of tr.txt (lines "F1 F2 vowel"), when there, are written on
% top. It prints how many grid points each vowel got and gives them back.
function counts = nooverlap(n)
  vowels = {'IY', 'IH', 'EH', 'AE', 'AH', 'AA', 'AO', 'UH', 'UW', 'ER'};
  grid = load(sprintf('matlabgrid%d.txt', n));
  if numel(grid) ~= n * n
    error('nooverlap: matlabgrid%d.txt has %d points instead of %d', n, numel(grid), n * n);
  end
  % Column i holds the points of the i-th F1 value, from the highest F2 down.
  regions = reshape(grid, n, n);
  f1 = linspace(0, 1400, n);
  f2 = linspace(4000, 500, n);
  figure;
  imagesc(f1, f2, regions, [1 numel(vowels)]);
  axis xy;
  colormap(jet(numel(vowels)));
  hold on;
  if exist('tr.txt', 'file')
    fid = fopen('tr.txt');
    columns = textscan(fid, '%f %f %s');
    fclose(fid);
    text(columns{1}, columns{2}, columns{3});
  end
  hold off;
  xlabel('F1 (Hz)');
  ylabel('F2 (Hz)');
  title(sprintf('Decision regions on a %d x %d grid', n, n));
  counts = zeros(1, numel(vowels));
  for k = 1:numel(vowels)
    counts(k) = sum(grid(:) == k);
    fprintf('%s %d\n', vowels{k}, counts(k));
  end
end
