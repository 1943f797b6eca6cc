/*
 * Offers the same sc operations as Service but keeps no state and updates no context: each method
 * runs one sc command and returns its raw exit status, and getOutput gives the text of this
 * instance's last command. Callers must read the output before issuing another command.
 */
package qnap.qapi.installer.windows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import qnap.qapi.util.CommandExecutor;

class ServiceControlCommand {
	private static final Log LOG = LogFactory.getLog(ServiceControlCommand.class);

	private CommandExecutor executor = new CommandExecutor();

	int query(String name) {
		return execute("query", name);
	}

	int start(String name) {
		LOG.info(String.format("Start service %s ...", name));
		return execute("start", name);
	}

	int stop(String name) {
		LOG.info(String.format("Stop service %s ...", name));
		return execute("stop", name);
	}

	int create(String name, String displayName, Path binPath, String description) {
		LOG.info(String.format("Create service: %s | %s | %s | %s", name, displayName, binPath, description));
		if (!Files.exists(binPath)) {
			LOG.fatal(binPath + " does not exist.");
			// Integer.MIN_VALUE signals the missing binary, which is the same value
			// CommandExecutor returns when running a command fails.
			return Integer.MIN_VALUE;
		}
		int status = executor.execute(
				Arrays.asList("sc", "create", name, "displayname=", displayName, "binpath=", binPath.toString(), "start=", "auto"));
		// If sc create fails, its status is returned and the description step is skipped;
		// otherwise the result is the status of the description command.
		if (status != 0) {
			return status;
		}
		return executor.execute(Arrays.asList("sc", "description", name, description));
	}

	int delete(String name) {
		LOG.info(String.format("Delete service %s ...", name));
		return execute("delete", name);
	}

	int disable(String name) {
		LOG.info(String.format("Disable service %s ...", name));
		return executor.execute(Arrays.asList("sc", "config", name, "start=", "disabled"));
	}

	String getOutput() {
		return executor.getOutput();
	}

	private int execute(String command, String serviceName) {
		return executor.execute(Arrays.asList("sc", command, serviceName));
	}

}
