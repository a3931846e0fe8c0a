package installer.common;

import java.util.List;

/**
 * Turns the lines that a process printed on its standard output into a result.
 */
public interface ProcessOutputAnalyzer<ResultType> {
	/**
	 * Returns the result that the output lines hold, or null when they hold none.
	 */
	public ResultType analyze(List<String> outputLines);

	/**
	 * Gives the last line of the output.
	 */
	public static class LastLine implements ProcessOutputAnalyzer<String> {
		public String analyze(List<String> outputLines) {
			// Empty output gives null, which ProcessRunner turns into a ProcessExecutionException.
			return outputLines.isEmpty() ? null : outputLines.get(outputLines.size() - 1);
		}
	}

	/**
	 * Hands only the first line of the output to the analyzer it wraps.
	 */
	public static class FirstLineOnly<ResultType> implements ProcessOutputAnalyzer<ResultType> {
		private final ProcessOutputAnalyzer<ResultType> analyzer;
		public FirstLineOnly(ProcessOutputAnalyzer<ResultType> analyzer) { this.analyzer = analyzer; }
		public ResultType analyze(List<String> outputLines) {
			// Math.min keeps subList in range: 0 lines give an empty list, and 3 lines give only
			// the first.
			return analyzer.analyze(outputLines.subList(0, Math.min(1, outputLines.size())));
		}
	}
}
