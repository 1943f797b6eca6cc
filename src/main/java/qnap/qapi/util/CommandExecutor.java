package qnap.qapi.util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A single instance keeps only the output of its last command, so execute is synchronized and
 * getOutput should be read right after the call it belongs to.
 */
public class CommandExecutor {
	private static final Log LOG = LogFactory.getLog(CommandExecutor.class);

	private long timeout;
	private String output;

	public CommandExecutor() {
		this(5);
	}

	/**
	 * @param timeout
	 *            timeout in seconds
	 */
	public CommandExecutor(long timeout) {
		this.timeout = timeout;
	}

	/**
	 * Executes the command and returns the exit status of the process. Returns 0 if the
	 * command has been successfully executed. The output string is accessible by
	 * {@link #getOutput()}. If an exception occurs, the value of the output string is the
	 * exception's message.
	 *
	 * @return exit status of the process
	 */
	public synchronized int execute(List<String> commands) {
		LOG.debug(commands);
		Process process = null;
		try {
			process = new ProcessBuilder(commands).redirectErrorStream(true).start();
			// stderr is merged into stdout and read until end of stream before waiting, so the
			// child never blocks on a full pipe. The timeout applies only after reading ends, and
			// the output is decoded as BIG5.
			output = IOUtils.toString(process.getInputStream(), Charset.forName("BIG5"));
			if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
				throw new TimeoutException("Process timeout: " + commands);
			}
			return process.exitValue();
		} catch (InterruptedException | IOException | TimeoutException e) {
			LOG.error(e, e);
			output = e.getMessage();
			// Integer.MIN_VALUE marks a failure to run or a timeout, not an exit code, and output
			// then holds the exception message.
			return Integer.MIN_VALUE;
		} finally {
			// A process still running after a timeout or an error is killed so it does not outlive
			// the call, and its pipes are closed so their handles are released.
			if (process != null && process.isAlive()) {
				process.destroyForcibly();
			}
			if (process != null) {
				IOUtils.closeQuietly(process.getOutputStream(), process.getInputStream(), process.getErrorStream());
			}
		}
	}

	public String getOutput() {
		return output;
	}

}
