/*
 * Reads, writes and deletes registry data by running the Windows reg tool through a
 * CommandExecutor, always with /reg:64 so that the 64-bit registry view is used. Each Registry is
 * bound to one key: query parses REG_SZ data out of reg's text output, add writes a REG_SZ value,
 * and delete removes the whole key. Failures are logged as warnings rather than thrown, so callers
 * see only an empty Optional or nothing.
 */
package qnap.qapi.installer.windows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import qnap.qapi.util.CommandExecutor;

public class Registry {
	private static final Log LOG = LogFactory.getLog(Registry.class);

	private String key;
	private CommandExecutor executor = new CommandExecutor();

	public Registry(String key) {
		// Forward slashes are accepted and turned into the backslashes reg expects, so
		// "HKLM/Software/X" becomes "HKLM\Software\X".
		this.key = key.replace("/", "\\");
	}

	public Optional<String> query(String valueName) {
		int exitValue = executor.execute(getCommands("query", valueName));
		String output = executor.getOutput();
		// Exit status 1 is taken to mean the value is absent and returns empty without a warning;
		// any other non-zero status is logged before returning empty.
		if (exitValue == 1) {
			return Optional.empty();
		}
		if (exitValue != 0) {
			LOG.warn(String.format("Failed to query the registry %s:%s. %s (%d)", key, valueName, output, exitValue));
			return Optional.empty();
		}
		// The value name goes into the regex unquoted, so regex metacharacters in it change the
		// match; only REG_SZ values are recognised. The empty name is the key's default value,
		// which reg lists as (Default).
		Pattern pattern = Pattern.compile((valueName.isEmpty() ? "\\(Default\\)" : valueName) + "\\s+REG_SZ\\s+(.+)");
		// Carriage returns are stripped so that Windows line endings split cleanly and each
		// trimmed line can be matched in full.
		for (String line : output.replace("\r", "").split("\n")) {
			Matcher matcher = pattern.matcher(line.trim());
			if (matcher.matches()) {
				return Optional.of(matcher.group(1));
			}
		}
		LOG.warn("Cannot find the value of " + valueName);
		return Optional.empty();
	}

	public void add(String valueName, String data) {
		List<String> commands = new ArrayList<>(getCommands("add", valueName));
		// /f overwrites an existing value without reg asking for confirmation.
		commands.addAll(Arrays.asList("/t", "REG_SZ", "/d", data, "/f"));
		int exitValue = executor.execute(commands);
		if (exitValue != 0) {
			LOG.warn(String.format("Failed to add to the registry %s:%s (%d).%n%s", key, valueName, exitValue, executor.getOutput().trim()));
		}
	}

	public void delete() {
		List<String> commands = Arrays.asList("reg", "delete", key, "/reg:64", "/f");
		int exitValue = executor.execute(commands);
		if (exitValue != 0) {
			LOG.warn(String.format("Failed to delete to the registry %s (%d).%n%s", key, exitValue, executor.getOutput().trim()));
		}
	}

	private List<String> getCommands(String operation, String valueName) {
		return Arrays.asList("reg", operation, key, "/v", valueName, "/reg:64");
	}

}
