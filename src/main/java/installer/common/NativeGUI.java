package installer.common;

/**
 * The platform's own dialogs that the controller needs.
 */
public interface NativeGUI {
	/**
	 * Asks for the superuser password and the way to use it; null when the user cancels.
	 */
	public Controller.Password showRootPasswordPrompt();
}
