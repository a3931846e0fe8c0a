/*
 * Starts MATLAB from an installation root on Linux, either as a desktop session inside an
 * iconified xterm or as a headless run whose output is handed to a caller's analyzer. Both paths
 * resolve root/bin/matlab and throw IOException before starting anything if that file is missing.
 * One shared instance is reached through get().
 */
import installer.common.MatlabRunner;
import installer.common.ProcessExecutionException;
import installer.common.ProcessOutputAnalyzer;
import installer.common.ProcessRunner;

import java.io.File;
import java.io.IOException;
import java.util.Vector;
import java.util.logging.Logger;

public class LinuxMatlabRunner extends MatlabRunner {
	private LinuxMatlabRunner() {}
	/**
	 * Built once when the class loads; with the private constructor, get() hands out only this
	 * instance.
	 */
	private static final LinuxMatlabRunner runner = new LinuxMatlabRunner(); 
	public static LinuxMatlabRunner get() { return runner; }
	
	/**
	 * Returns once xterm has been started, without waiting for MATLAB or seeing its exit status;
	 * -r makes MATLAB run matlabCommand after startup.
	 */
	public void launch(File matlabRoot, String matlabCommand, File workingDir)
	throws IOException {
		File matlabBinary = new File(new File(matlabRoot, "bin"), "matlab");
		if (!matlabBinary.exists())
			throw new IOException("Expected MATLAB binary " + matlabBinary.getAbsolutePath() + " does not exist");
		String[] cmdAndArgs = {"xterm",
							"-iconic",
							"-e",
							matlabBinary.getAbsolutePath(), // MATLAB launching command
							"-desktop",
							"-r",
							matlabCommand};
		// The array form passes matlabCommand to xterm as a single argument, so spaces in it need
		// no quoting. xterm shares the installer's standard streams, so no pipe to it is left open.
		new ProcessBuilder(cmdAndArgs).directory(workingDir).inheritIO().start();
	}
	
	/**
	 * Logs before and after ProcessRunner.run and returns only what outputAnalyzer extracted from
	 * MATLAB's output; the exit code held in the Result is not passed back.
	 */
	public <ResultType> ResultType run (File matlabRoot, String matlabCommand, File desiredMatlabLogFile,
	                                                ProcessOutputAnalyzer<ResultType> outputAnalyzer)
	throws IOException, ProcessExecutionException {
		Logger logger = Logger.getLogger("controller");
		File matlabBinary = new File(new File(matlabRoot, "bin"), "matlab");
		if (!matlabBinary.exists())
			throw new IOException("Expected MATLAB binary " + matlabBinary.getAbsolutePath() + " does not exist");
		Vector<String> cmdAndArgsList = new Vector<String>();
		cmdAndArgsList.add(matlabBinary.getAbsolutePath());
		cmdAndArgsList.add("-nodesktop");
		cmdAndArgsList.add("-nodisplay");
		cmdAndArgsList.add("-nosplash");
		// For example, root /opt/m with no log file gives /opt/m/bin/matlab -nodesktop -nodisplay
		// -nosplash -r command.
		if (desiredMatlabLogFile != null) {
			cmdAndArgsList.add("-logfile");
			cmdAndArgsList.add(desiredMatlabLogFile.getAbsolutePath());
		}
		cmdAndArgsList.add("-r");
		cmdAndArgsList.add(matlabCommand);
		logger.info("Running MATLAB (" + matlabBinary.getAbsolutePath() + ") with " +
						(desiredMatlabLogFile != null ? 
							("log file " + desiredMatlabLogFile.getAbsolutePath() + " and ")
							: 
							"") +
						"command: " + matlabCommand  + " ...\n");
		ProcessRunner.Result<ResultType> runResult = ProcessRunner.run(outputAnalyzer, cmdAndArgsList.toArray(new String[0]));
		logger.info("MATLAB finished running.\n");
		return runResult.outputResult; 
	}
}
