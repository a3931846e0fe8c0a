package installer.common;

/**
 * Base of the platform's runners of MATLAB.
 */
public abstract class MatlabRunner {
}
