/*
 * Asks the user in a modal Swing dialog for a password and whether it is for sudo or su, and
 * returns both as a Controller.Password for the controller to use.
 */
import installer.common.Controller;
import installer.common.NativeGUI;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

public class LinuxNativeGUI implements NativeGUI {
	/**
	 * Returns null if the dialog is cancelled or closed, so callers must treat null as no password
	 * given.
	 */
	public Controller.Password showRootPasswordPrompt() {
		String title = "Superuser Access Required";
		String message = "Please enter your password for superuser access:";
		Box alternativesBox = Box.createVerticalBox();
		final JRadioButton useSudoButton = new JRadioButton("Use sudo"),
											 useSuButton   = new JRadioButton("Use su");
		final JPasswordField passwordField = new JPasswordField();
		ButtonGroup methodsButtonGroup = new ButtonGroup();
		methodsButtonGroup.add(useSudoButton);
		methodsButtonGroup.add(useSuButton);
		// sudo starts selected and the ButtonGroup lets only one button be selected at a time, so
		// the result maps the chosen button, with SUDO as the fallback.
		useSudoButton.setSelected(true);
		alternativesBox.add(useSudoButton);
		alternativesBox.add(useSuButton);
		alternativesBox.add(passwordField);
		// OK is the only answer of showConfirmDialog that yields a password.
		if (JOptionPane.OK_OPTION == JOptionPane.showConfirmDialog(null, new Object[] { message, alternativesBox },
																			 title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE))
			return new Controller.Password(passwordField.getPassword(), useSudoButton.isSelected() ?
																									 															Controller.Password.Method.SUDO
																									 															:
																									 															(useSuButton.isSelected() ? Controller.Password.Method.SU : Controller.Password.Method.SUDO));
		else
			return null;
	}
}
