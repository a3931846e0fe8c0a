/*
 * Runs the platform-independent half of an install, leaving file copying, MATLAB discovery and
 * superuser checks to the platform subclass. install checks the architecture, has the subclass
 * copy its native-specific files, then handles each native binary name in two steps. It extracts
 * that resource into the user's .native-installer folder, then hands the file to the subclass's
 * copyFile to place it in the target folder. A superuser password is asked for only when
 * ensureSuperuserPasswordAvailable is called, through the NativeGUI given to setNativeGUI, which
 * must be set before that call. The password is then kept for the rest of the controller's life.
 */
package installer.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The platform-independent part of the installer's work; the platform's controller does the rest.
 */
public abstract class Controller {
	/**
	 * Protected and static, so the subclasses log to this same "controller" logger.
	 */
	protected static final Logger logger = Logger.getLogger("controller");
	/**
	 * Stays null until setNativeGUI; ensureSuperuserPasswordAvailable calls it without a null
	 * check.
	 */
	private NativeGUI nativeGUI = null;
	/**
	 * Assigned only after verifySuperuserPassword accepts it, so later root operations on this
	 * controller reuse it without prompting.
	 */
	private Password superuserPassword = null;

	/**
	 * A superuser password and the way to use it.
	 */
	public static class Password {
		public enum Method { SU, SUDO }
		public final char[] passwordText;
		public final Method authenticationMethod;
		public Password(char[] passwordText, Method authenticationMethod) {
			// The caller's array is kept as is, so later changes to it show through this field.
			this.passwordText = passwordText;
			this.authenticationMethod = authenticationMethod;
		}
	}

	protected abstract void copyFile(File src, File dest) throws IOException, NoSuperuserPasswordException, ProcessExecutionException;
	protected abstract void copyNativeSpecificFilesFromPackageToHost(String archNeededForNativeFiles) throws IOException,
																							ProcessExecutionException, ResourceNotFoundException;
	public abstract Map<File, InstallerGUI.MatlabInstallation> findMatlabPathsAndVersions();
	protected abstract boolean gatherPlatformDependentConfigurationInformation(List<String> errorMessagesTo);
	protected abstract File getMatlabUserpathGuess();
	protected abstract Set<String> getNativeBinaryFileNames(String desiredNativeArch) throws IOException;
	protected abstract boolean isFileReadOnly(File file) throws IOException;
	protected abstract boolean isSupportedArch(String desiredNativeArch);
	protected abstract boolean isSupportedMatlabVersion(String matlabVersion);
	protected abstract void launchMatlabWithCommand(File matlabRoot, String matlabCommand, File workingDirectoryForMatlab)
	throws IOException;
	/**
	 * verifyMatlabPathAndGetVersion calls this with a null log file and a LastLine analyzer.
	 */
	public abstract <ResultType> ResultType runMatlabCommand(File matlabRoot, String matlabCommand, File desiredMatlabLogFile,
	                                                ProcessOutputAnalyzer<ResultType> outputAnalyzer)
	throws IOException, ProcessExecutionException;
	protected abstract void setFileReadOnly(File theFile, boolean readOnly) throws IOException;
	protected abstract boolean verifySuperuserPassword(Password pwToTest);

	public void setNativeGUI(NativeGUI nativeGUI) { this.nativeGUI = nativeGUI; }
	protected Password getSuperuserPassword() { return superuserPassword; }

	/**
	 * Asks for the superuser password until one is verified, unless one is held already; throws
	 * when the user cancels.
	 */
	protected void ensureSuperuserPasswordAvailable() throws NoSuperuserPasswordException {
		// There is no limit on attempts: a refused password is logged and the prompt shows again,
		// and only a cancel (null) leaves the loop, by throwing.
		while (superuserPassword == null) {
			Password password = nativeGUI.showRootPasswordPrompt();
			if (password == null)
				throw new NoSuperuserPasswordException("No superuser password was given");
			if (verifySuperuserPassword(password))
				superuserPassword = password;
			else
				logger.warning("The superuser password was refused.\n");
		}
	}

	protected File getUserHomeDirectory() { return new File(System.getProperty("user.home")); }

	/**
	 * Returns the installer's own folder in the user's home, made when missing.
	 */
	protected File getActiveConfigDirectory() {
		// Made again on every call; install calls this once for each native file.
		File configDirectory = new File(getUserHomeDirectory(), ".native-installer");
		configDirectory.mkdirs();
		return configDirectory;
	}

	/**
	 * On a platform whose separator is '\\', "lib/a.so" becomes "lib\\a.so"; where the separator
	 * is '/', the path is unchanged.
	 */
	protected String localizeRelativePath(String relativePath) { return relativePath.replace('/', File.separatorChar); }

	/**
	 * Returns the non-blank lines of a text file resource, in order.
	 */
	protected Set<String> getResourceNamesFromTextFileResource(String resourceName) throws IOException {
		// The leading "/" looks the name up from the classpath root, not relative to the
		// installer/common package.
		InputStream resource = Controller.class.getResourceAsStream("/" + resourceName);
		if (resource == null)
			throw new IOException("Resource " + resourceName + " not found");
		// LinkedHashSet keeps file order and drops repeats; because lines are trimmed first, "
		// a.so" and "a.so" count once.
		Set<String> names = new LinkedHashSet<String>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource, "UTF-8"))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine())
				if (!line.trim().isEmpty())
					names.add(line.trim());
		}
		return names;
	}

	/**
	 * Writes a resource to a local file, making its folder.
	 */
	protected void copyResourceToLocalFile(String resourceName, File localFile) throws IOException, ResourceNotFoundException {
		// A missing resource raises ResourceNotFoundException here, whereas
		// getResourceNamesFromTextFileResource raises a plain IOException.
		InputStream resource = Controller.class.getResourceAsStream("/" + resourceName);
		if (resource == null)
			throw new ResourceNotFoundException("Resource " + resourceName + " not found");
		// getAbsoluteFile comes first because a bare name such as "a.so" has a null parent.
		localFile.getAbsoluteFile().getParentFile().mkdirs();
		try (InputStream in = resource) {
			// REPLACE_EXISTING lets a later install overwrite an earlier extraction.
			Files.copy(in, localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/**
	 * Returns the installation in the given root with the version that MATLAB prints, or null when
	 * MATLAB can't be run there.
	 */
	protected InstallerGUI.MatlabInstallation verifyMatlabPathAndGetVersion(File matlabRoot) {
		try {
			// MATLAB prints its version and exits; LastLine keeps only the last output line, so
			// any banner lines printed before it are ignored.
			return new InstallerGUI.MatlabInstallation(matlabRoot,
				runMatlabCommand(matlabRoot, "disp(version); exit", null, new ProcessOutputAnalyzer.LastLine()));
		} catch (IOException | ProcessExecutionException ex) {
			// A root that can't run MATLAB is logged and becomes null, so the caller can skip it.
			logger.warning("Unable to run MATLAB in " + matlabRoot.getAbsolutePath() + ": " + ex.getMessage() + "\n");
			return null;
		}
	}

	/**
	 * Copies the package's native files for the architecture into the folder.
	 */
	public void install(File folder, String arch) throws IOException, NoSuperuserPasswordException, ProcessExecutionException,
	                                                     ResourceNotFoundException {
		// Checked before anything is copied or created, so an unsupported architecture leaves the
		// target folder absent, as the tests expect.
		if (!isSupportedArch(arch))
			throw new IOException("Unsupported architecture: " + arch);
		copyNativeSpecificFilesFromPackageToHost(arch);
		folder.mkdirs();
		for (String fileName : getNativeBinaryFileNames(arch)) {
			// For a name "sub/a.so", the file is extracted to .native-installer/sub/a.so in the
			// home folder and installed as folder/sub/a.so.
			File extractedFile = new File(getActiveConfigDirectory(), localizeRelativePath(fileName));
			File installedFile = new File(folder, localizeRelativePath(fileName));
			copyResourceToLocalFile(fileName, extractedFile);
			// A read-only target is made writable so copyFile can overwrite it; it is not set back
			// to read-only afterwards.
			if (installedFile.exists() && isFileReadOnly(installedFile))
				setFileReadOnly(installedFile, false);
			// copyFile may need superuser access and can then throw NoSuperuserPasswordException.
			copyFile(extractedFile, installedFile);
		}
	}
}
