/*
 * Runs real commands through ProcessRunner to check output analysis, standard input, exit codes
 * and the two failure paths.
 */
package installer.common;

import static org.junit.Assert.*;

import org.junit.Test;

public class ProcessRunnerTest {
	@Test
	public void analyzersSeeTheCommandsOutput() throws Exception {
		// printf turns each \n into a newline, giving three lines.
		String[] cmd = { "printf", "first\\nsecond\\nlast\\n" };
		assertEquals("last", ProcessRunner.run(new ProcessOutputAnalyzer.LastLine(), cmd).outputResult);
		// FirstLineOnly hands LastLine a one-line list, so its last line is "first".
		assertEquals("first", ProcessRunner.run(new ProcessOutputAnalyzer.FirstLineOnly<String>(new ProcessOutputAnalyzer.LastLine()), cmd).outputResult);
	}

	@Test
	public void inputReachesTheCommandAndItsExitCodeIsReturned() throws Exception {
		ProcessRunner.Result<String> result = ProcessRunner.run("a line".toCharArray(), new ProcessOutputAnalyzer.LastLine(),
																														"/bin/sh", "-c", "read line; echo \"$line\"; exit 3");
		assertEquals("a line", result.outputResult);
		assertEquals(3, result.processReturnResult);
	}

	@Test
	public void failuresThrow() {
		// A program that can't be started surfaces as ProcessExecutionException.
		assertThrows(ProcessExecutionException.class, () -> ProcessRunner.run(null, "no-such-program-here"));
		// "true" prints nothing, so LastLine returns null and run throws.
		assertThrows(ProcessExecutionException.class, () -> ProcessRunner.run(new ProcessOutputAnalyzer.LastLine(), "true"));
	}
}
