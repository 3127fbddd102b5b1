% Stand-in for a speech-toolbox function that the programs call (various.TransformVowelDatabase)
% and neither GNU Octave nor its Debian packages give; put on Octave's path by
% edu.ucsd.asr.MatlabInterfacer.
%
% [rr, ar] = lpcrf2rr(rf) turns the reflection coefficients rf = [k1 ... kp] (one row) into the
% autocorrelation rr = [r0 r1 ... rp] of the process whose predictor is ar (with r0 = 1), and
% gives ar = [1 a1 ... ap] as lpcrf2ar does. At each order m the predictor of that order meets
% sum(a(i) * r(m-i), i = 0..m) = 0, which gives r(m) from the lower lags.
function [rr, ar] = lpcrf2rr(rf)
  rf = rf(1, :);
  p = numel(rf);
  rr = zeros(1, p + 1);
  rr(1) = 1;
  a = 1;
  for m = 1:p
    a = [a 0] + rf(m) * [0 fliplr(a)];
    % a(j+1) is the coefficient of lag j; rr(j+1) is the autocorrelation at lag j.
    rr(m + 1) = -sum(a(2:m + 1) .* rr(m:-1:1));
  end
  ar = a;
end
