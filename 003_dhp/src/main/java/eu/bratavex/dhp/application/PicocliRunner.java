package eu.bratavex.dhp.application;

import picocli.CommandLine;

/**
 * The main of every job: parses the arguments into the command and runs it. A missing or bad
 * option and a failed run are thrown, so main fails and the JVM exits with a non-zero code.
 */
public class PicocliRunner {
	private PicocliRunner() {}

	public static void run(Runnable command, String[] args) {
		CommandLine commandLine = new CommandLine(command);
		try {
			if (CommandLine.printHelpIfRequested(commandLine.parseArgs(args))) {
				return;
			}
		} catch (CommandLine.ParameterException e) {
			System.err.println(e.getMessage());
			commandLine.usage(System.err);
			throw e;
		}
		command.run();
	}
}
