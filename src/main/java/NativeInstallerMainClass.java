/*
 * Starts the pane-based installer with the Linux controller and dialog.
 */
import installer.common.PaneBasedInstaller;

public class NativeInstallerMainClass {
	public static void main(String[] args) {
		PaneBasedInstaller.run(new NativeController(), new LinuxNativeGUI());
	}
}
