package installer.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * The installer's user interface as a row of option panes.
 */
public class PaneBasedInstaller implements InstallerGUI {
	private static final String title = "Native Installer";

	/**
	 * Hands the NativeGUI to the controller, then asks in turn for the MATLAB installation and the
	 * folder, installs into it and offers to start MATLAB with the folder on its path. Cancel on
	 * any pane ends the run.
	 */
	public static void run(Controller controller, NativeGUI nativeGUI) {
		// This comes first so the controller can prompt for a password during install.
		controller.setNativeGUI(nativeGUI);
		List<String> errorMessages = new ArrayList<String>();
		// Missing configuration only warns; the run goes on.
		if (!controller.gatherPlatformDependentConfigurationInformation(errorMessages))
			JOptionPane.showMessageDialog(null, "Some of this system's configuration could not be found:\n" +
																		String.join("\n", errorMessages), title, JOptionPane.WARNING_MESSAGE);
		List<MatlabInstallation> installations = new ArrayList<MatlabInstallation>();
		// Unsupported versions are dropped before the choice is offered; the map's keys go unused
		// here.
		for (MatlabInstallation installation : controller.findMatlabPathsAndVersions().values())
			if (controller.isSupportedMatlabVersion(installation.version))
				installations.add(installation);
		if (installations.isEmpty()) {
			JOptionPane.showMessageDialog(null, "No supported MATLAB installation was found. MATLAB must be on the PATH.",
																		title, JOptionPane.ERROR_MESSAGE);
			return;
		}
		// The first installation found is preselected. The options are the installations
		// themselves, so the cast holds; Cancel gives null.
		MatlabInstallation installation = (MatlabInstallation) JOptionPane.showInputDialog(null, "MATLAB installation:", title,
																		JOptionPane.QUESTION_MESSAGE, null, installations.toArray(), installations.get(0));
		if (installation == null)
			return;
		String folderName = "";
		// An empty answer is asked again.
		while (folderName.isEmpty()) {
			folderName = (String) JOptionPane.showInputDialog(null, "Folder to install into:", title, JOptionPane.QUESTION_MESSAGE,
																		null, null, controller.getMatlabUserpathGuess().getAbsolutePath());
			if (folderName == null)
				return;
			folderName = folderName.trim();
		}
		File folder = new File(folderName);
		try {
			// Passes the architecture of the running JVM, e.g. "amd64".
			controller.install(folder, System.getProperty("os.arch"));
			if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(null, "Installed into " + folder.getAbsolutePath() +
																		". Start MATLAB now?", title, JOptionPane.YES_NO_OPTION))
				controller.launchMatlabWithCommand(installation.root, "addpath('" + folder.getAbsolutePath() + "')", folder);
		} catch (Exception ex) {
			// Any failure ends the run with its message shown and is not rethrown.
			JOptionPane.showMessageDialog(null, ex.getMessage(), title, JOptionPane.ERROR_MESSAGE);
		}
	}
}
