/*
 * Wraps one Windows service, driven through the sc command with a single CommandExecutor shared by
 * every instance; the output is read right after each call because the executor keeps only the
 * last command's text. newInstance runs sc query and parses the STATE line to learn whether the
 * service runs. create registers an auto-start service, sets its description and adds the
 * resulting instance to the installer context's service map, which delete and disable remove it
 * from on success. Failures are logged with the sc output and reported as false or an empty
 * Optional, except in create, which throws.
 */
package qnap.qapi.installer.windows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import qnap.qapi.installer.Installer;
import qnap.qapi.util.CommandExecutor;

public class Service {

	private static final Log LOG = LogFactory.getLog(Service.class);

	private static final CommandExecutor executor = new CommandExecutor();

	private String name;
	private boolean isRunning;
	private boolean initialState;

	/**
	 * @param name service name
	 * @param state sc query state, represented as an integer
	 */
	private Service(String name, int state) {
		this.name = name;
		// Only state 4 (running) counts as running; initialState keeps this value for the object's
		// life, while isRunning changes with start and stop.
		this.initialState = isRunning = (state == 4);
		LOG.info("Detected service " + this);
	}

	public static Optional<Service> newInstance(String name) {
		int exitValue = executor.execute(Arrays.asList("sc", "query", name));
		String output = executor.getOutput();
		// Exit status 1060 is treated as "no such service" and returns empty quietly; other
		// non-zero statuses are logged first.
		if (exitValue == 1060) {
			return Optional.empty();
		}
		if (exitValue != 0) {
			log("query", name, exitValue, output);
			return Optional.empty();
		}
		Integer state = null;
		// Matches sc lines such as "STATE : 4 RUNNING", capturing the numeric state.
		Pattern pattern = Pattern.compile("STATE\\s*: (\\d+).+");
		for (String line : output.replace("\r", "").split("\n")) {
			Matcher matcher = pattern.matcher(line.trim());
			if (matcher.matches()) {
				state = Integer.parseInt(matcher.group(1));
				break;
			}
		}
		// A missing STATE line, or a state other than 1 (stopped) and 4 (running), such as a
		// pending state 2, is logged and treated as stopped.
		if (state == null || (state != 1 && state != 4)) {
			LOG.warn("Cannot determine the service state. SC output: " + output);
			state = 1;
		}
		return Optional.of(new Service(name, state));
	}

	public static boolean exists(String name) {
		int exitValue = executor.execute(Arrays.asList("sc", "query", name));
		if (exitValue == 0) {
			return true;
		}
		if (exitValue == 1060) {
			return false;
		}
		log("query", name, exitValue, executor.getOutput());
		return false;
	}

	public static void create(String name, String displayName, Path binPath, String description) {
		LOG.info(String.format("Create service %s | %s | %s | %s", name, displayName, binPath, description));
		if (!Files.exists(binPath)) {
			throw new IllegalArgumentException(binPath + " does not exist.");
		}
		int exitValue = executor.execute(
				Arrays.asList("sc", "create", name, "displayname=", displayName, "binpath=", binPath.toString(), "start=", "auto"));
		if (exitValue != 0) {
			log("create", name, exitValue, executor.getOutput());
			throw new RuntimeException("Failed to create the service " + name);
		}
		exitValue = executor.execute(Arrays.asList("sc", "description", name, description));
		// A failed description update is only logged, because the service itself already exists.
		if (exitValue != 0) {
			log("description", name, exitValue, executor.getOutput());
		}
		// The new service is queried again so that its state is known before it is stored in the
		// context's service map under its name.
		Service service = Service.newInstance(name).orElse(null);
		if (service == null) {
			throw new IllegalStateException("Failed to create a Service instance.");
		}
		Installer.getContext().getServiceMap().put(name, service);
	}

	public boolean delete() {
		LOG.info(String.format("Delete service %s", name));
		int exitValue = executor.execute(Arrays.asList("sc", "delete", name));
		if (exitValue == 0) {
			Installer.getContext().getServiceMap().remove(name);
			return true;
		} else {
			log("delete", name, exitValue, executor.getOutput());
			return false;
		}
	}

	public void disable() {
		LOG.info(String.format("Disable service %s", name));
		int exitValue = executor.execute(Arrays.asList("sc", "config", name, "start=", "disabled"));
		if (exitValue == 0) {
			// A disabled service is dropped from the context's service map just as a deleted one
			// is, although it stays installed.
			Installer.getContext().getServiceMap().remove(name);
		} else {
			log("disable", name, exitValue, executor.getOutput());
		}
	}

	public boolean start() {
		LOG.info(String.format("Start service %s", name));
		int exitValue = executor.execute(Arrays.asList("sc", "start", name));
		if (exitValue == 0) {
			// isRunning reflects only this object's successful start and stop calls and is not
			// refreshed from sc afterwards.
			isRunning = true;
			return true;
		} else {
			log("start", name, exitValue, executor.getOutput());
			return false;
		}
	}

	public boolean stop() {
		LOG.info(String.format("Stop service %s", name));
		int exitValue = executor.execute(Arrays.asList("sc", "stop", name));
		if (exitValue == 0) {
			isRunning = false;
			return true;
		} else {
			log("stop", name, exitValue, executor.getOutput());
			return false;
		}
	}

	public String getName() {
		return name;
	}

	public boolean isRunning() {
		return isRunning;
	}

	public boolean getInitialState() {
		return initialState;
	}

	@Override
	public String toString() {
		return String.format("%s (%s)", name, isRunning ? "RUNNING" : "STOPPED");
	}

	private static void log(String command, String serviceName, int exitValue, String output) {
		LOG.warn(String.format("sc %s %s FAILED (%d). %n%s ", command, serviceName, exitValue, output));
	}

}
