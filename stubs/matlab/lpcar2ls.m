% Stand-in for a speech-toolbox function that the programs call (various.TransformVowelDatabase)
% and neither GNU Octave nor its Debian packages give; put on Octave's path by
% edu.ucsd.asr.MatlabInterfacer.
%
% ls = lpcar2ls(ar) gives the p line spectral frequencies of the predictor ar = [1 a1 ... ap]
% (one row per filter), in ascending order, as fractions of the sampling frequency (0 to 0.5).
% They are the angles of the roots of P(z) = A(z) + z^-(p+1) A(1/z) and
% Q(z) = A(z) - z^-(p+1) A(1/z) on the upper half of the unit circle, the roots at z = 1 and
% z = -1 left out.
function ls = lpcar2ls(ar)
  [nrows, p1] = size(ar);
  p = p1 - 1;
  ls = zeros(nrows, p);
  for r = 1:nrows
    a = ar(r, :) / ar(r, 1);
    pz = [a 0] + [0 fliplr(a)];
    qz = [a 0] - [0 fliplr(a)];
    w = angle([roots(pz); roots(qz)]);
    % The trivial roots sit at angle 0 and pi; each other root comes with its conjugate.
    w = sort(w(w > 1e-9 & w < pi - 1e-9));
    ls(r, :) = w(1:p)' / (2 * pi);
  end
end
