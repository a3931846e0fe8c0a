package installer.common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs commands and analyzes what they print.
 */
public class ProcessRunner {
	/**
	 * What a finished process gave: its exit code and what the analyzer found in its output.
	 */
	public static class Result<OutputType> {
		public final int processReturnResult;
		public final OutputType outputResult;
		Result(int processReturnResult, OutputType outputResult) {
			this.processReturnResult = processReturnResult;
			this.outputResult = outputResult;
		}
	}

	/**
	 * Runs the command with nothing on its standard input.
	 */
	public static <OutputType> Result<OutputType> run(ProcessOutputAnalyzer<OutputType> outputAnalyzer, String... cmd)
	throws ProcessExecutionException {
		return run(null, outputAnalyzer, cmd);
	}

	/**
	 * Runs the command, writing the input (if any) to it as one line, and waits for it to exit. Its
	 * standard error goes to ours; a null analyzer gives a null output result. Throws when the
	 * command can't be run or the analyzer finds nothing in its output.
	 */
	public static <OutputType> Result<OutputType> run(char[] input, ProcessOutputAnalyzer<OutputType> outputAnalyzer, String... cmd)
	throws ProcessExecutionException {
		try {
			// Standard error is inherited, so only standard output needs reading here.
			Process process = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			Writer toProcess = new OutputStreamWriter(process.getOutputStream());
			if (input != null) {
				toProcess.write(input);
				// The newline ends the line for programs that read their input line by line, such
				// as sh's read.
				toProcess.write('\n');
			}
			// Closed even when there is no input, so a reading process sees end of input rather
			// than waiting.
			toProcess.close();
			List<String> outputLines = new ArrayList<String>();
			BufferedReader fromProcess = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// All output is read before waitFor, so a process that prints more than the pipe holds
			// isn't left blocked while we wait.
			for (String line = fromProcess.readLine(); line != null; line = fromProcess.readLine())
				outputLines.add(line);
			int processReturnResult = process.waitFor();
			OutputType outputResult = null;
			// A non-zero exit code doesn't throw; callers read processReturnResult. Only an
			// analyzer that finds nothing throws, and a null analyzer skips analysis.
			if (outputAnalyzer != null && (outputResult = outputAnalyzer.analyze(outputLines)) == null)
				throw new ProcessExecutionException(cmd, "no result in its output");
			return new Result<OutputType>(processReturnResult, outputResult);
		} catch (IOException ex) {
			throw new ProcessExecutionException(cmd, ex.getMessage());
		} catch (InterruptedException ex) {
			throw new ProcessExecutionException(cmd, "interrupted");
		}
	}
}
