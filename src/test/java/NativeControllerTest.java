/*
 * Tests NativeController against the real machine, using su, sudo, octave-cli and the MATLAB root
 * under stubs/matlab. They share the real .native-installer folder in the home directory: install
 * and copyNativeSpecificFilesFromPackageToHost put withtty there, and later tests run it from
 * there. preparedController gathers the configuration and extracts the amd64 files, which the
 * superuser tests need first.
 */
import static org.junit.Assert.*;

import installer.common.Controller;
import installer.common.NoSuperuserPasswordException;
import installer.common.ProcessOutputAnalyzer;
import installer.common.ProcessRunner;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeControllerTest {
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();
	/**
	 * Made absolute so that getCanonicalFile can form the same key that findMatlabPathsAndVersions
	 * uses.
	 */
	private final File matlabRoot = new File("stubs/matlab").getAbsoluteFile();
	/**
	 * The same folder that Controller.getActiveConfigDirectory returns.
	 */
	private final File configDirectory = new File(System.getProperty("user.home"), ".native-installer");

	/**
	 * Returns a controller that has found su and sudo and extracted withtty.
	 */
	private static NativeController preparedController() throws Exception {
		NativeController controller = new NativeController();
		List<String> errorMessages = new ArrayList<String>();
		// Configuration must succeed with no messages at all, or every test using this helper
		// fails here.
		assertTrue(controller.gatherPlatformDependentConfigurationInformation(errorMessages));
		assertEquals(new ArrayList<String>(), errorMessages);
		controller.copyNativeSpecificFilesFromPackageToHost("amd64");
		return controller;
	}

	@Test
	public void findsTheMatlabOnThePathAndItsVersion() throws Exception {
		// The MATLAB root is expected to report the same version string as the last line that
		// octave-cli prints.
		String octaveVersion = ProcessRunner.run(new ProcessOutputAnalyzer.LastLine(), "octave-cli", "--quiet", "--eval", "disp(version)").outputResult;
		assertEquals(octaveVersion, new NativeController().findMatlabPathsAndVersions().get(matlabRoot.getCanonicalFile()).version);
	}

	@Test
	public void installsTheNativeFilesOfASupportedArchOnly() throws Exception {
		File folder = new File(temporaryFolder.getRoot(), "matlab");
		new NativeController().install(folder, "amd64");
		// The installed file must match the packaged resource byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/placeholder-amd64.so")),
											Files.readAllBytes(new File(folder, "placeholder-amd64.so").toPath()));
		assertTrue(new File(configDirectory, "withtty").canExecute());
		File otherFolder = new File(temporaryFolder.getRoot(), "other");
		// An unsupported architecture fails before mkdirs, so the folder must not exist
		// afterwards.
		assertThrows(IOException.class, () -> new NativeController().install(otherFolder, "sparc"));
		assertFalse(otherFolder.exists());
	}

	@Test
	public void withttyAnswersThePasswordPrompt() throws Exception {
		preparedController();
		String withtty = new File(configDirectory, "withtty").getAbsolutePath();
		// Each pair is the root method withtty is given and the prompt the shell prints: for sudo,
		// the same string passed as the third argument; for su, "Password: ".
		String[][] kindsAndPrompts = { { "sudo", "WSM_INSTALL_SUDO_PROMPT" }, { "su", "Password: " } };
		for (String[] kindAndPrompt : kindsAndPrompts) {
			// The shell prints the prompt, reads one line and exits 0 only when that line is
			// "right".
			String[] cmd = { withtty, kindAndPrompt[0], "WSM_INSTALL_SUDO_PROMPT", "/bin/sh", "-c",
											 "printf '" + kindAndPrompt[1] + "'; read answer; [ \"$answer\" = right ]" };
			// With a null analyzer, only the exit code is checked.
			assertEquals(0, ProcessRunner.run("right".toCharArray(), null, cmd).processReturnResult);
			assertNotEquals(0, ProcessRunner.run("wrong".toCharArray(), null, cmd).processReturnResult);
		}
	}

	@Test
	public void superuserAccessGoesThroughSuAndSudo() throws Exception {
		NativeController controller = preparedController();
		// Run as root, as CI is, su and sudo ask for no password.
		assertTrue(controller.verifySuperuserPassword(new Controller.Password("any".toCharArray(), Controller.Password.Method.SU)));
		assertTrue(controller.verifySuperuserPassword(new Controller.Password("any".toCharArray(), Controller.Password.Method.SUDO)));
		// The target's parent folder doesn't exist, so the copy fails even with root rights.
		File source = new File(configDirectory, "withtty"), unreachable = new File("/no-such-folder/withtty");
		// A GUI that cancels makes copyFile's password request end in
		// NoSuperuserPasswordException.
		controller.setNativeGUI(() -> null);
		assertThrows(NoSuperuserPasswordException.class, () -> controller.copyFile(source, unreachable));
		controller.setNativeGUI(() -> new Controller.Password("any".toCharArray(), Controller.Password.Method.SUDO));
		IOException failure = assertThrows(IOException.class, () -> controller.copyFile(source, unreachable));
		assertTrue(failure.getMessage().contains("even as superuser"));
		// Paths with spaces reach the root command whole, through su as through sudo.
		Method runAsRoot = NativeController.class.getDeclaredMethod("runAsRoot", ProcessOutputAnalyzer.class, String[].class);
		runAsRoot.setAccessible(true);
		for (Controller.Password.Method method : Controller.Password.Method.values()) {
			// A fresh controller for each method, so a password kept from the previous method
			// isn't reused.
			NativeController rootController = preparedController();
			rootController.setNativeGUI(() -> new Controller.Password("any".toCharArray(), method));
			assertThrows(IOException.class, () -> rootController.copyFile(source, unreachable));
			// The space in "a folder" tests that the path arrives as one argument; the names
			// become "SU copy" and "SUDO copy".
			File copy = new File(temporaryFolder.getRoot(), "a folder/" + method + " copy");
			copy.getParentFile().mkdirs();
			runAsRoot.invoke(rootController, null, new String[] { "/bin/cp", source.getAbsolutePath(), copy.getAbsolutePath() });
			assertTrue(method + " copy", copy.exists());
		}
	}

	@Test
	public void runsMatlabWithALogFile() throws Exception {
		File logFile = temporaryFolder.newFile("matlab.log");
		NativeController controller = new NativeController();
		// The output "42" comes back through LastLine, and the log file must also contain it.
		assertEquals("42", controller.runMatlabCommand(matlabRoot, "disp(6 * 7); exit", logFile, new ProcessOutputAnalyzer.LastLine()));
		assertTrue(new String(Files.readAllBytes(logFile.toPath())).contains("42"));
		// The temporary folder has no MATLAB in it, so running there must raise IOException.
		assertThrows(IOException.class, () -> controller.runMatlabCommand(temporaryFolder.getRoot(), "exit", null, null));
	}

	@Test
	public void launchesMatlabInItsWorkingFolder() throws Exception {
		File launched = new File(temporaryFolder.getRoot(), "launched.txt");
		new NativeController().launchMatlabWithCommand(matlabRoot, "fclose(fopen('launched.txt', 'w')); exit", temporaryFolder.getRoot());
		// The launch doesn't wait for MATLAB, so the test polls up to 300 times at 100 ms, about
		// 30 seconds.
		for (int tries = 0; tries < 300 && !launched.exists(); ++tries)
			Thread.sleep(100);
		assertTrue(launched.exists());
	}
}
