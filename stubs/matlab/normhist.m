% Stand-in for a Matlab-side function that the programs call (various.TestEMAlgorithm) and
% neither GNU Octave nor its Debian packages give; put on Octave's path by
% edu.ucsd.asr.MatlabInterfacer.
%
% [n,x] = normhist(data, nbins) is the histogram of data in nbins equal bins, normalised as a
% density: n is the count of each bin divided by (number of values * bin width), so that its
% area is 1 and it can be drawn against probability density functions evaluated at the bin
% centres x. Without output arguments it draws the bars.
function [n, x] = normhist(data, nbins)
  if nargin < 2
    nbins = 10;
  end
  [counts, centres] = hist(data(:), nbins);
  if numel(centres) > 1
    width = centres(2) - centres(1);
  else
    width = 1;
  end
  density = counts / (sum(counts) * width);
  if nargout == 0
    bar(centres, density, 1);
  else
    n = density;
    x = centres;
  end
end
