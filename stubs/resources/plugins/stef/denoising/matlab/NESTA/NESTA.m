function [xk, niter] = NESTA(A, At, b, muf, delta, opts)
% Stand-in for the NESTA package's solver, with only what cs_denoising calls.
% Solves min ||x||_1 (opts.TypeMin 'L1') or TV(x) ('tv', x an image) subject to
% ||b - A x||_2 <= delta, for A * At = I: Nesterov's accelerated method on the objective
% smoothed by mu, with mu decreasing from mu0 to muf over opts.MaxIntIter continuation steps.
% Each step runs at most opts.maxiter iterations, ending earlier when the smoothed objective
% changes by less than opts.TolVar relatively.

tv = strcmpi(opts.TypeMin, 'tv');
xk = At(b);
[~, ~, magnitude] = smoothed(xk, 1, tv);
mu0 = max(0.9 * max(magnitude(:)), muf);
niter = 0;
for t = 1:opts.MaxIntIter
    mu = mu0 * (muf / mu0) ^ (t / opts.MaxIntIter);
    % Lipschitz constant of the smoothed objective's gradient: ||D||^2 / mu, with ||D||^2 <= 8 for TV
    L = (1 + 7 * tv) / mu;
    x0 = xk;
    weighted = zeros(size(xk));
    fprevious = Inf;
    for k = 1:opts.maxiter
        [f, g] = smoothed(xk, mu, tv);
        yk = project(A, At, b, delta, xk - g / L);
        weighted = weighted + (k / 2) * g;
        zk = project(A, At, b, delta, x0 - weighted / L);
        tau = 2 / (k + 2);
        xk = tau * zk + (1 - tau) * yk;
        if abs(f - fprevious) <= opts.TolVar * abs(f)
            break;
        end
        fprevious = f;
    end
    niter = niter + k;
    xk = yk;
end
end

function x = project(A, At, b, delta, x)
% the closest point to x where ||b - A x|| <= delta
r = b - A(x);
nr = norm(r);
if nr > delta
    x = x + At((1 - delta / nr) * r);
end
end

function [f, g, magnitude] = smoothed(x, mu, tv)
% the mu-smoothed L1 norm or TV of x, its gradient, and the magnitude of x or of its gradient
if tv
    dx = [diff(x, 1, 2), zeros(size(x, 1), 1)];
    dy = [diff(x, 1, 1); zeros(1, size(x, 2))];
    magnitude = sqrt(dx .^ 2 + dy .^ 2);
    ux = dx ./ max(mu, magnitude);
    uy = dy ./ max(mu, magnitude);
    f = sum(ux(:) .* dx(:) + uy(:) .* dy(:) - mu / 2 * (ux(:) .^ 2 + uy(:) .^ 2));
    g = [zeros(size(x, 1), 1), ux(:, 1:end-1)] - ux + [zeros(1, size(x, 2)); uy(1:end-1, :)] - uy;
else
    magnitude = abs(x);
    u = x ./ max(mu, magnitude);
    f = sum(u(:) .* x(:) - mu / 2 * u(:) .^ 2);
    g = u;
end
end
