package installer.common;

/**
 * Thrown when a command can't be run or gives no result.
 */
public class ProcessExecutionException extends Exception {
	public ProcessExecutionException(String[] cmd, String message) {
		// For {"ls", "-l"} and "interrupted" this gives: Command "ls -l" failed: interrupted.
		super("Command \"" + String.join(" ", cmd) + "\" failed: " + message);
	}
}
