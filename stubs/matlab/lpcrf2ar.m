% Stand-in for a speech-toolbox function that the programs call (various.TransformVowelDatabase)
% and neither GNU Octave nor its Debian packages give; put on Octave's path by
% edu.ucsd.asr.MatlabInterfacer.
%
% ar = lpcrf2ar(rf) turns the reflection coefficients rf = [k1 ... kp] (a row; several rows give
% several filters) into the predictor polynomial ar = [1 a1 ... ap], A(z) = 1 + a1 z^-1 + ...,
% by the step-up recursion a(i) <- a(i) + km * a(m-i), a(m) = km. The log area ratio of km is
% log((1-km)/(1+km)).
function ar = lpcrf2ar(rf)
  [nrows, p] = size(rf);
  ar = zeros(nrows, p + 1);
  for r = 1:nrows
    a = 1;
    for m = 1:p
      k = rf(r, m);
      a = [a 0] + k * [0 fliplr(a)];
    end
    ar(r, :) = a;
  end
end
