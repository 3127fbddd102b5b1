% Stand-in for a speech-toolbox function that the programs call (various.TransformVowelDatabase)
% and neither GNU Octave nor its Debian packages give; put on Octave's path by
% edu.ucsd.asr.MatlabInterfacer.
%
% cc = lpcar2cc(ar, np) gives the first np (default: the order p) cepstral coefficients
% c1 ... cnp of the all-pole filter 1/A(z), ar = [1 a1 ... ap] (one row per filter), by the
% recursion c(n) = -a(n) - sum((k/n) * c(k) * a(n-k), k = 1..n-1), with a(n) = 0 for n > p.
function cc = lpcar2cc(ar, np)
  [nrows, p1] = size(ar);
  p = p1 - 1;
  if nargin < 2
    np = p;
  end
  cc = zeros(nrows, np);
  for r = 1:nrows
    a = ar(r, :) / ar(r, 1);
    a = [a(2:end) zeros(1, max(0, np - p))];
    c = zeros(1, np);
    for n = 1:np
      s = a(n);
      for k = 1:n - 1
        s = s + (k / n) * c(k) * a(n - k);
      end
      c(n) = -s;
    end
    cc(r, :) = c;
  end
end
