/*
 * Drives real Swing option panes from a helper thread, as a user would. answerPanes must be
 * started before the blocking dialog call. Its thread waits for each showing JDialog, gathers all
 * of its components and, on the event thread, clicks a named button or types into the text field.
 * Pane answers must be listed in the order the code under test shows the dialogs.
 */
import static org.junit.Assert.*;

import installer.common.Controller;
import installer.common.PaneBasedInstaller;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PanesTest {
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	/**
	 * Answers the next panes from another thread, as a user would: each entry of a pane clicks the
	 * button with that text, or else is typed into the pane's text field.
	 */
	private static void answerPanes(String[]... panes) {
		new Thread(() -> {
			try {
				for (String[] pane : panes) {
					JDialog dialog = null;
					// Polls every 100 ms until some JDialog is showing; when several are, the last
					// one found is used.
					while (dialog == null) {
						Thread.sleep(100);
						for (Window window : Window.getWindows())
							if (window instanceof JDialog && window.isShowing())
								dialog = (JDialog) window;
					}
					List<Component> components = new ArrayList<Component>();
					collectComponents(dialog.getContentPane(), components);
					// invokeAndWait applies the entries in order on the event thread, so text is
					// typed before a button is clicked.
					SwingUtilities.invokeAndWait(() -> { for (String entry : pane) enter(entry, components); });
				}
			} catch (Exception ex) {
				// Thrown on the helper thread, this doesn't reach JUnit; a stuck run shows up only
				// through the test's timeout.
				throw new RuntimeException(ex);
			}
		}).start();
	}

	/**
	 * Depth-first, so nested panels' fields and buttons are included too.
	 */
	private static void collectComponents(Container container, List<Component> components) {
		for (Component component : container.getComponents()) {
			components.add(component);
			if (component instanceof Container)
				collectComponents((Container) component, components);
		}
	}

	/**
	 * Button text is tried first; an empty entry never matches a button, so "" is typed into the
	 * first text field found.
	 */
	private static void enter(String entry, List<Component> components) {
		for (Component component : components)
			if (component instanceof AbstractButton && !entry.isEmpty() && entry.equals(((AbstractButton) component).getText())) {
				((AbstractButton) component).doClick();
				return;
			}
		for (Component component : components)
			if (component instanceof JTextField) {
				((JTextField) component).setText(entry);
				return;
			}
	}

	@Test(timeout = 60000)
	public void passwordPromptGivesThePasswordAndMethodOrNull() {
		// Types "secret", picks the su button, then confirms.
		answerPanes(new String[] { "secret", "Use su", "OK" });
		Controller.Password password = new LinuxNativeGUI().showRootPasswordPrompt();
		assertEquals("secret", new String(password.passwordText));
		assertEquals(Controller.Password.Method.SU, password.authenticationMethod);
		answerPanes(new String[] { "Cancel" });
		assertNull(new LinuxNativeGUI().showRootPasswordPrompt());
	}

	@Test(timeout = 60000)
	public void installerPanesInstallIntoTheChosenFolder() {
		File folder = new File(temporaryFolder.getRoot(), "chosen");
		// The panes are: OK on the first supported installation; an empty folder, which is asked
		// for again; the chosen folder; then No to starting MATLAB.
		answerPanes(new String[] { "OK" }, new String[] { "", "OK" }, new String[] { folder.getAbsolutePath(), "OK" }, new String[] { "No" });
		PaneBasedInstaller.run(new NativeController(), new LinuxNativeGUI());
		assertTrue(new File(folder, "placeholder-amd64.so").exists());
	}
}
