import installer.common.Controller;
import installer.common.InstallerGUI;
import installer.common.NoSuperuserPasswordException;
import installer.common.ProcessExecutionException;
import installer.common.ProcessOutputAnalyzer;
import installer.common.ProcessRunner;
import installer.common.ResourceNotFoundException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class NativeController extends Controller {
	public NativeController() { super(); }
	static final String nativeI386BinaryListFileName = "native-lib-files-i386.txt";
	static final String nativeAMD64BinaryListFileName = "native-lib-files-amd64.txt";
	static final String withttyAMD64NameFileName = "withtty-amd64-name.txt", withttyI386NameFileName = "withtty-i386-name.txt";
	private String suPath = null, sudoPath = null, withttyName = null;
	private File withttyPath = null;
	private boolean nativeSpecificFilesCopied = false;
	
	/**
	 * Tries a plain cp first and escalates to root only if that fails, asking for the password
	 * only at that point.
	 */
	protected void copyFile(File src, File dest) throws IOException, NoSuperuserPasswordException, ProcessExecutionException {
		String[] cmd = { "/bin/cp", src.getAbsolutePath(), dest.getAbsolutePath() };
		boolean normalCmdOK = ProcessRunner.run(null, cmd).processReturnResult == 0;
		if (!normalCmdOK) {
			logger.info("Tried to copy " + src.getAbsolutePath() + " to " + dest.getAbsolutePath() + ", but failed.\n");
			ensureSuperuserPasswordAvailable();
			// A null analyzer means only the exit code is looked at.
			ProcessRunner.Result<Void> superCmdResult = runAsRoot(null, cmd);
			if (superCmdResult.processReturnResult != 0)
				throw new IOException("Unable to copy " + src.getAbsolutePath() + " to " + dest.getAbsolutePath() + ", even as superuser (command return value was " + 
															superCmdResult.processReturnResult + ")");
			else
				logger.info("Copied " + src.getAbsolutePath() + " to " + dest.getAbsolutePath() + " successfully.\n");
		}
		else
			logger.info("Copied " + src.getAbsolutePath() + " to " + dest.getAbsolutePath() + " successfully.\n");
	}
	
	protected void copyNativeSpecificFilesFromPackageToHost(String archNeededForNativeFiles) throws IOException,
																							ProcessExecutionException, ResourceNotFoundException {
		// Runs once per controller; later calls return without copying again.
		if (nativeSpecificFilesCopied)
			return;
		Set<String> allWithttyReqts;
		if (archNeededForNativeFiles.equals("i386"))
			allWithttyReqts = getResourceNamesFromTextFileResource(withttyI386NameFileName);
		else if (archNeededForNativeFiles.equals("amd64"))
			allWithttyReqts = getResourceNamesFromTextFileResource(withttyAMD64NameFileName);
		else
			throw new IOException("unavailable arch. requested for withtty: " + archNeededForNativeFiles);
		// Each withtty list file must name exactly one resource, and only the first one is used.
		assert allWithttyReqts.size() == 1;
		withttyName = allWithttyReqts.iterator().next();
		// withttyPath must be set here before runAsRoot or verifySuperuserPassword can use it.
		withttyPath = new File(getActiveConfigDirectory(), localizeRelativePath(withttyName));
		copyResourceToLocalFile(withttyName, withttyPath);
		makeFileExecutable(withttyPath);
		nativeSpecificFilesCopied = true;
	}
	
	private Set<File> findMatlabPaths() throws ProcessExecutionException {
		// The sed script prints only the value of a MATLAB=<path> line from "matlab -e" and drops
		// all other lines, so at most one path is found.
		ProcessRunner.Result<String> outputResult = ProcessRunner.run(new ProcessOutputAnalyzer.FirstLineOnly<String>(new ProcessOutputAnalyzer.LastLine()),
																																  (new String[] { "bash", "-c", 
																																  	"matlab -e | sed '/^MATLAB=\\(.*\\)$/s/^MATLAB=\\(.*\\)$/\\1/p;d'"}
																																	));
		Set<File> matlabPaths = new HashSet<File>();
		matlabPaths.add(new File(outputResult.outputResult));
		return matlabPaths;
	}

	public Map<File, InstallerGUI.MatlabInstallation> findMatlabPathsAndVersions() {
		Map<File, InstallerGUI.MatlabInstallation> pathsAndVers = new HashMap<File, InstallerGUI.MatlabInstallation>();
		Set<File> foundMatlabPaths;
		try {
			logger.info("Looking for MATLAB paths...\n");
			foundMatlabPaths = findMatlabPaths();
			logger.info("Done looking for MATLAB paths.\n");
		} catch (ProcessExecutionException ex) {
			logger.warning("Unable to find MATLAB paths: " + ex.getMessage() + "\n");
			// An empty map, rather than an exception, means no MATLAB was found.
			return pathsAndVers;
		}
		for (File matlabPath : foundMatlabPaths) {
			InstallerGUI.MatlabInstallation matlabInstallation = verifyMatlabPathAndGetVersion(matlabPath);
			// A path that cannot be verified is logged and left out of the map, not treated as
			// fatal.
			if (matlabInstallation == null) { // We have a problem -- MATLAB didn't seem to be in the directory that the
																				// "matlab -e" command spat out.
				logger.severe("Unable to verify MATLAB installation in " + matlabPath.getAbsolutePath() + "\n");
			}
			else {
				pathsAndVers.put(matlabPath, matlabInstallation);
			}
		}
		return pathsAndVers;
	}
	protected boolean gatherPlatformDependentConfigurationInformation(List<String> errorMessagesTo) {
		// Both paths are reset so a failed lookup never keeps a value from an earlier call.
		suPath = null;
		sudoPath = null;
		boolean noError = true;
		try {
			// The last line of "which su" is taken as the path; a failure adds a message and goes
			// on to check sudo.
			ProcessRunner.Result<String> whichSUResult = ProcessRunner.run(new ProcessOutputAnalyzer.LastLine(), "which", "su");
			suPath = whichSUResult.outputResult;
		} catch (ProcessExecutionException ex) {
			noError = false;
			errorMessagesTo.add("Unable to get location of su: " + ex.getMessage());
		}
		try {
			ProcessRunner.Result<String> whichSUDOResult = ProcessRunner.run(new ProcessOutputAnalyzer.LastLine(), "which", "sudo");
			sudoPath = whichSUDOResult.outputResult;
		} catch (ProcessExecutionException ex) {
			noError = false;
			errorMessagesTo.add("Unable to get location of sudo: " + ex.getMessage());
		}
		return noError;
	}
	protected File getMatlabUserpathGuess() {
		return new File(getUserHomeDirectory(), "matlab");
	}
	protected Set<String> getNativeBinaryFileNames(String desiredNativeArch) throws IOException {
		if (desiredNativeArch.equals("i386"))
			return getResourceNamesFromTextFileResource(nativeI386BinaryListFileName);
		else if (desiredNativeArch.equals("amd64"))
			return getResourceNamesFromTextFileResource(nativeAMD64BinaryListFileName);
		else
			throw new IOException("Unsupported arch. libs. requested (this is a bug!)");
	}
	protected boolean isFileReadOnly(File file) throws IOException {
		return false; // TODO: Better implementation
	}
	protected boolean isSupportedArch(String desiredNativeArch) {
		return desiredNativeArch.equals("i386") || desiredNativeArch.equals("amd64");
	}
	protected boolean isSupportedMatlabVersion(String matlabVersion) {
		return true;
	}
	protected void launchMatlabWithCommand(File matlabRoot, String matlabCommand, File workingDirectoryForMatlab)
	throws IOException {
		LinuxMatlabRunner.get().launch(matlabRoot, matlabCommand, workingDirectoryForMatlab);
	}
	
	private void makeFileExecutable(File fileToModify) throws ProcessExecutionException {
		String[] cmd = { "chmod", "+x", fileToModify.getAbsolutePath() };
		if (ProcessRunner.run(null, cmd).processReturnResult != 0)
			throw new ProcessExecutionException(cmd, "chmod didn't return 0");
	}
	
	private <OutputType> ProcessRunner.Result<OutputType> runAsRoot(ProcessOutputAnalyzer<OutputType> outputAnalyzer, String... cmd)
	throws ProcessExecutionException {
		String[] mainCmd = null;
		// If the copied helper has disappeared, it is copied again into the config directory
		// under the unlocalized name.
		if (!withttyPath.exists()) { // Have to recreate it in a properly executable location
			withttyPath = new File(getActiveConfigDirectory(), withttyName);
			try {
				copyResourceToLocalFile(withttyName, withttyPath);
			} catch (Exception ex) {
				throw new ProcessExecutionException(cmd, "unable to recreate " + withttyName + ": " + ex.getMessage());
			}
			makeFileExecutable(withttyPath);
		}
		switch (getSuperuserPassword().authenticationMethod) {
			case SU: {
				/* The following creates a still somewhat funny command line, but it does the trick. Consider:
				 * withtty-sfx-{arch_name} su DUMMY_PROMPT /bin/sh -c '/path/to/su -s /bin/sh -c '"$@"' root su "$1" "$2" <etc>' su <cmd>|<etc>
				 * withtty-sfx-{arch_name} will catch that "su DUMMY_PROMPT" chunk of the command and pass the password to it instead of $DUMMY_PROMPT.
				 * Each quoted "$1" "$2" <etc> will be substituted with one part of the <cmd>|<etc> that follows su and handed on to the root shell as its own argument, so that the whole command will always be executed as a shell command
				 *  -- i.e., the process that actually runs will really be our original cmd|etc. run by /bin/sh as root (through withtty). */
				int built = 0;
				int suExecParts = 5;
				// Size is 5 fixed parts, one shell string, one "su" for $0, and the command's
				// arguments; for a two-part cmd that gives 9.
				mainCmd = new String[suExecParts + cmd.length + 2];
				mainCmd[built++] = withttyPath.getAbsolutePath();
				mainCmd[built++] =  "su";
				mainCmd[built++] = "DUMMY_PROMPT";
				mainCmd[built++] = "/bin/sh";
				mainCmd[built++] = "-c";
				// Each "$i" is filled in by sh from the arguments after "su", so cmd parts reach the
				// inner shell whole, as its "$@", without being re-parsed.
				mainCmd[built] = suPath + " -s /bin/sh -c '\"$@\"' root su";
				for (int ii = 1; ii <= cmd.length; ++ii)
					mainCmd[built] += " \"$" + ii + "\"";
				++built;
				// This "su" becomes $0 of the outer shell, which puts cmd[0] at $1.
				mainCmd[built++] = "su";
				for (int ii = 0; ii < cmd.length; ++ii)
					mainCmd[built++] = cmd[ii];
			} break;
			case SUDO: {
				/* Like su, using withtty, but a cleaner and more direct implementation
				 * "sudo -p WSM_INSTALL_SUDO_PROMPT /bin/sh -c '/path/to/sudo -p WSM_INSTALL_SUDO_PROMPT "$1" "$2"|<etc>' sudo|<etc>"
				 * (as before for su) */
				mainCmd = new String[7 + cmd.length];
				mainCmd[0] = withttyPath.getAbsolutePath();
				mainCmd[1] = "sudo";
				mainCmd[2] = "WSM_INSTALL_SUDO_PROMPT";
				mainCmd[3] = "/bin/sh";
				mainCmd[4] = "-c";
				// Under withtty, the shell command is:
				// sudoPath -K; sudoPath -p WSM_INSTALL_SUDO_PROMPT "$1" "$2" ...
				// -K is explicitly given to ensure that sudo still asks for a password even if the password
				// has been recently cached.
				mainCmd[5] = sudoPath + " -K; " + sudoPath + " -p WSM_INSTALL_SUDO_PROMPT";
				for (int ii = 1; ii <= cmd.length; ++ii)
					mainCmd[5] += " \"$" + ii + "\"";
				// Used as $0, so cmd[0] maps to $1 in the script.
				mainCmd[6] = "sudo";
				for (int ii = 0; ii < cmd.length; ++ii)
					mainCmd[7 + ii] = cmd[ii];
			} break;
		}
		// The password goes to withtty, which answers the matching prompt with it.
		return ProcessRunner.run(getSuperuserPassword().passwordText, outputAnalyzer, mainCmd);
	}
	
	public <ResultType> ResultType runMatlabCommand(File matlabRoot, String matlabCommand, File desiredMatlabLogFile,
	                                                ProcessOutputAnalyzer<ResultType> outputAnalyzer)
	throws IOException, ProcessExecutionException {
		return LinuxMatlabRunner.get().run(matlabRoot, matlabCommand, desiredMatlabLogFile, outputAnalyzer);
	}
	protected void setFileReadOnly(File theFile, boolean readOnly) throws IOException {
	// TODO: Implement
	}
	protected boolean verifySuperuserPassword(Password pwToTest) {
		switch (pwToTest.authenticationMethod) {
			case SU:
				// su is used with a no-op command; exit status 0 means the password was accepted.
				String[] testCmd = { withttyPath.getAbsolutePath(), "su", "DUMMY_PROMPT", suPath, "-s", "/bin/sh", "-c", "exit" };
				ProcessRunner.Result<Void> testResult;
				try {
					testResult = ProcessRunner.run(pwToTest.passwordText, null, testCmd);
				} catch (ProcessExecutionException ex) {
					logger.severe("su (under withtty) failed to run properly: " + ex.getMessage() + "\n");
					return false;
				}
				return testResult.processReturnResult == 0;
			case SUDO:
				String[] testSUDOCmd = { withttyPath.getAbsolutePath(), "sudo", "WSM_INSTALL_SUDO_PROMPT", "/bin/sh", "-c",
																 sudoPath + " -K; " + sudoPath + " -p WSM_INSTALL_SUDO_PROMPT /bin/sh -c exit" };
				ProcessRunner.Result<Void> testSudoResult;
				try {
					testSudoResult = ProcessRunner.run(pwToTest.passwordText, null, testSUDOCmd);
				} catch (ProcessExecutionException ex) {
					logger.severe("sudo (under withtty) failed to run properly: " + ex.getMessage() + "\n");
					return false;
				}
				return testSudoResult.processReturnResult == 0;
		}
		return false; // Should never get here
	}
}
