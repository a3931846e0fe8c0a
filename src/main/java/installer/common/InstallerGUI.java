package installer.common;

import java.io.File;

/**
 * The installer's user interface.
 */
public interface InstallerGUI {
	/**
	 * A MATLAB installation found on this machine: its root folder and its version.
	 */
	public static class MatlabInstallation {
		public final File root;
		public final String version;
		public MatlabInstallation(File root, String version) {
			this.root = root;
			this.version = version;
		}
		/**
		 * The selection pane lists each installation by this text, e.g. "/opt/matlab (9.5)".
		 */
		public String toString() { return root.getAbsolutePath() + " (" + version + ")"; }
	}
}
