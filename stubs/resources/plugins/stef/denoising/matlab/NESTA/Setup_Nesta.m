% Stand-in for the NESTA package's Setup_Nesta: puts NESTA's folders on the path.
% (Their empty placeholder hadamard.m would make Octave warn that it shadows its own.)
warning('off', 'Octave:shadowed-function');
addpath(genpath(fileparts(mfilename('fullpath'))));
