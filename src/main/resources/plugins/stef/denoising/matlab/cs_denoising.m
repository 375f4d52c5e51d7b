function [res, var] = cs_denoising(noisy, sampling_mode, sampling_rate, nb_reconstructions, noise_std, regularization_mode, freq_cut, nb_beams, theta0)
% Compressed-sensing denoising of a 2-D image.
% Each run keeps the noisy image's Fourier coefficients on a new random sampling mask and
% reconstructs the image from them with NESTA, minimising its L1 norm ('l1') or its total
% variation ('tv') subject to ||b - A x||_2 <= noise_std * sqrt(number of samples).
% res is the mean of the runs and var their pixel-wise variance.

addpath(fullfile(fileparts(mfilename('fullpath')), 'NESTA'));
Setup_Nesta;

switch regularization_mode
    case 'l1'
        opts.TypeMin = 'L1';
    case 'tv'
        opts.TypeMin = 'tv';
    otherwise
        error('cs_denoising: unknown regularization mode ''%s''', regularization_mode);
end
opts.Verbose = 0;
opts.MaxIntIter = 5;
opts.maxiter = 1000;
opts.TolVar = 1e-5;

[h, w] = size(noisy);
n = h * w;
% frequencies of the FFT's rows and columns, and their distance to the zero frequency as a
% fraction of the highest one
fy = mod((0:h-1)' + floor(h / 2), h) - floor(h / 2);
fx = mod((0:w-1) + floor(w / 2), w) - floor(w / 2);
radius = sqrt((fy / (h / 2)) .^ 2 + (fx / (w / 2)) .^ 2);
% the rows and columns of each coefficient's conjugate, and for each coefficient the smaller of
% its index and its conjugate's, so that the two share one random draw
conj_rows = mod(-(0:h-1), h) + 1;
conj_cols = mod(-(0:w-1), w) + 1;
index = reshape(1:n, h, w);
index = min(index, index(conj_rows, conj_cols));

if freq_cut <= 0
    % the disk then holds about a quarter of the samples
    freq_cut = sqrt(sampling_rate / pi);
end
disk = radius <= freq_cut;
% how many more coefficients the mask draws outside the disk, as a fraction of those left
extra = max(0, min(1, (sampling_rate * n - nnz(disk)) / max(1, n - nnz(disk))));

coeffs = fft2(noisy) / sqrt(n);
runs = zeros(h, w, nb_reconstructions);
for run = 1:nb_reconstructions
    % one uniform draw per pair of conjugate coefficients
    draw = rand(h, w);
    draw = draw(index);
    switch sampling_mode
        case 'uni_fc'
            mask = disk | draw < extra;
        case 'gaussian'
            mask = disk | draw < gaussian_probability(radius, disk, extra);
        case 'star'
            mask = disk | star_lines(h, w, theta0 + (run - 1) * pi / max(1, nb_beams * nb_reconstructions), nb_beams);
        otherwise
            error('cs_denoising: unknown sampling mode ''%s''', sampling_mode);
    end
    mask = mask | mask(conj_rows, conj_cols);

    A = @(x) pick(fft2(x) / sqrt(n), mask);
    At = @(b) real(ifft2(spread(b, mask)) * sqrt(n));
    delta = noise_std * sqrt(nnz(mask));
    runs(:, :, run) = NESTA(A, At, coeffs(mask), 1e-3, delta, opts);
end

res = mean(runs, 3);
var = mean((runs - res) .^ 2, 3);
end

function b = pick(coeffs, mask)
b = coeffs(mask);
end

function coeffs = spread(b, mask)
coeffs = zeros(size(mask));
coeffs(mask) = b;
end

function p = gaussian_probability(radius, disk, extra)
% exp(-radius^2 / (2 s^2)) outside the disk, with s found by bisection so that its mean there is extra
outside = radius(~disk);
low = 1e-3;
high = 1e3;
for i = 1:60
    s = sqrt(low * high);
    if mean(exp(-outside .^ 2 / (2 * s ^ 2))) < extra
        low = s;
    else
        high = s;
    end
end
p = exp(-radius .^ 2 / (2 * s ^ 2));
end

function mask = star_lines(h, w, theta, nb_beams)
% nb_beams lines through the zero frequency, spread evenly over 180 degrees from theta
mask = false(h, w);
t = linspace(-sqrt(2), sqrt(2), 4 * max(h, w));
for angle = theta + (0:nb_beams-1) * pi / max(1, nb_beams)
    ky = round(t * sin(angle) * h / 2);
    kx = round(t * cos(angle) * w / 2);
    inside = abs(ky) <= h / 2 & abs(kx) <= w / 2;
    mask(sub2ind([h, w], mod(ky(inside), h) + 1, mod(kx(inside), w) + 1)) = true;
end
end
