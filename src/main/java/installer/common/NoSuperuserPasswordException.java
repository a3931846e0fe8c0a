package installer.common;

/**
 * Thrown when superuser access is needed and the user gives no password.
 */
public class NoSuperuserPasswordException extends Exception {
	/**
	 * Thrown by ensureSuperuserPasswordAvailable when the password prompt is cancelled.
	 */
	public NoSuperuserPasswordException(String message) { super(message); }
}
