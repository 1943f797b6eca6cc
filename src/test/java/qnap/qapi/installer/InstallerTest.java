/*
 * Runs the installer end to end, each test in a fresh temporary folder. A test builds its scene
 * with the helpers (version folders, an earlier install, running services, registry keys), then
 * calls install with a rule that picks a button for each dialog line, and checks the exit status,
 * the dialog lines, the installed files, and the service and registry state that the sc and reg
 * commands keep as files under the windows folder. Each install call replaces dialogs and log, so
 * a test that runs the installer twice checks only the latest run.
 */
package qnap.qapi.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the installer as a user does: Installer.main in a child JVM, started from a working folder
 * that holds the version folder, with the sc and reg stand-ins of stubs/ first on PATH.
 */
class InstallerTest {

	private static final UnaryOperator<String> OK = dialog -> "OK";

	/**
	 * DialogAnswerer prints "TITLE: MESSAGE", so only Question dialogs get Cancel; an Abort or
	 * WARNING dialog that follows still gets OK.
	 */
	private static final UnaryOperator<String> CANCEL =
		dialog -> dialog.startsWith("Question:") ? "Cancel" : "OK";

	/**
	 * Keys left by a QRemoteAPI install; registryKey turns them into folder paths under
	 * windows/registry.
	 */
	private static final String UNINSTALL_KEY =
		"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\RemoteAPI";

	private static final String APP_PATHS_KEY =
		"HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths\\QRemoteAPI.exe";

	@TempDir
	Path tmp;

	/**
	 * work is the child's working folder that holds the version folders, windows is
	 * WINDOWS_STUB_DIR, and installDir lies under tmp/programs, which is ProgramW6432.
	 */
	Path work, windows, installDir;

	/**
	 * Given to both the child JVM and windowsCommand. PATH uses ':' and puts stubs first, so sc
	 * and reg run from stubs; "stubs" is resolved from the test's working directory.
	 */
	Map<String, String> env;

	List<String> dialogs;

	String log;

	@BeforeEach
	void setUp() throws Exception {
		work = Files.createDirectories(tmp.resolve("work"));
		windows = tmp.resolve("windows");
		installDir = tmp.resolve("programs/QNAP/QAPI2");
		env = Map.of(
			"PATH", Paths.get("stubs").toAbsolutePath() + ":" + System.getenv("PATH"),
			"ProgramW6432", tmp.resolve("programs").toString(),
			"WINDOWS_STUB_DIR", windows.toString());
	}

	@Test
	void freshInstallCopiesFilesCreatesAndStartsServiceAndWritesRegistry() throws Exception {
		version("2.0.0", true);

		assertExit(0, install(OK, "2.0.0"));

		// An empty list means the installer showed no dialog at all.
		assertEquals(List.of(), dialogs);
		assertTrue(Files.exists(installDir.resolve("sub/new.txt")));
		assertEquals("RUNNING", service("QNAP_QAPI2", "state"));
		assertEquals("QNAP QAPI2", service("QNAP_QAPI2", "displayname"));
		assertEquals(installDir.resolve("QAPI2.exe").toString(), service("QNAP_QAPI2", "binpath"));
		assertEquals("auto", service("QNAP_QAPI2", "start"));
		assertEquals("QNAP Utility API", service("QNAP_QAPI2", "description"));
		assertEquals(installDir.toString(), registry("InstallPath"));
		assertEquals("2.0.0", registry("Version"));
	}

	@Test
	void upgradeReplacesPreviousInstallAndDeletesBackup() throws Exception {
		previousInstall(installDir.resolve("QAPI2.exe"));
		version("2.1.0", true);

		assertExit(0, install(OK, "2.1.0"));

		assertEquals(List.of(), dialogs);
		assertFalse(Files.exists(installDir.resolve("old.txt")));
		assertTrue(Files.exists(installDir.resolve("sub/new.txt")));
		assertEquals("RUNNING", service("QNAP_QAPI2", "state"));
		assertEquals("2.1.0", registry("Version"));
		assertNoBackup();
	}

	@Test
	void otherRunningServicesAreStoppedOnlyWhenTheUserAgrees() throws Exception {
		previousInstall(installDir.resolve("QAPI2.exe"));
		runningService("QSMIS_Provider");
		version("2.1.0", true);

		// Cancel on the question ends the run with -1 before anything changes: old.txt stays and
		// no Version value is written.
		assertExit(-1, install(CANCEL, "2.1.0"));
		assertEquals(List.of("Question: The following services will be stopped during the installation:"
			+ " |     - QSMIS_Provider | Continue?"), dialogs);
		assertTrue(Files.exists(installDir.resolve("old.txt")));
		assertFalse(Files.exists(registryKey("HKEY_LOCAL_MACHINE/SOFTWARE/QNAP/QAPI2").resolve("Version")));

		assertExit(0, install(OK, "2.1.0"));
		assertTrue(log.contains("Stop service QSMIS_Provider"));
		// The service stopped for the install runs again afterwards.
		assertEquals("RUNNING", service("QSMIS_Provider", "state"));
		assertEquals("RUNNING", service("QNAP_QAPI2", "state"));
		assertTrue(Files.exists(installDir.resolve("sub/new.txt")));
	}

	@Test
	void qRemoteApiIsUninstalledAndItsKeysAndServiceDeleted() throws Exception {
		Path uninstaller = tmp.resolve("uninstall.sh");
		// The script writes its arguments to tmp/uninstalled, so the assertion on "/S" checks how
		// the installer called it.
		Files.writeString(uninstaller, "#!/bin/sh\necho \"$@\" > " + tmp.resolve("uninstalled") + "\n");
		uninstaller.toFile().setExecutable(true);
		windowsCommand("reg", "add", UNINSTALL_KEY, "/v", "UninstallString", "/d", uninstaller.toString(), "/f");
		windowsCommand("reg", "add", APP_PATHS_KEY, "/v", "", "/d", "C:\\QRemoteAPI\\QRemoteAPI.exe", "/f");
		runningService("QRemoteAPI");
		version("2.0.0", true);

		assertExit(0, install(OK, "2.0.0"));

		assertEquals("/S", Files.readString(tmp.resolve("uninstalled")).trim());
		assertFalse(Files.exists(registryKey(UNINSTALL_KEY)));
		assertFalse(Files.exists(registryKey(APP_PATHS_KEY)));
		assertFalse(Files.exists(windows.resolve("services/QRemoteAPI")));
		assertFalse(log.contains("Cannot find the value of"));
		assertEquals("RUNNING", service("QNAP_QAPI2", "state"));
	}

	@Test
	void failedCopyRemovesFreshInstallAndRestoresUpgrade() throws Exception {
		// No 2.0.0 folder exists in work, so the copy fails.
		assertExit(-1, install(OK, "2.0.0"));
		assertEquals(List.of("Abort: Failed to copy files to the install directory."), dialogs);
		assertFalse(Files.exists(installDir));

		previousInstall(installDir.resolve("QAPI2.exe"));
		// Still no version folder: the upgrade fails the same way, and the earlier files and
		// running service must come back.
		assertExit(-1, install(OK, "2.1.0"));
		assertEquals(List.of("Abort: Failed to copy files to the install directory."), dialogs);
		assertTrue(Files.exists(installDir.resolve("old.txt")));
		assertEquals("RUNNING", service("QNAP_QAPI2", "state"));
		assertNoBackup();
	}

	@Test
	void cancelAfterFailedStartRemovesFreshInstallAndItsService() throws Exception {
		version("2.0.0", true);
		// A folder is no program: the service is created but does not start.
		Path exe = work.resolve("2.0.0/QAPI2.exe");
		Files.delete(exe);
		// The service points at a folder in place of a program.
		Files.createDirectory(exe);

		assertExit(-1, install(CANCEL, "2.0.0"));

		assertEquals(1, dialogs.size());
		assertTrue(dialogs.get(0).startsWith("Question: Failed to start the QNAP Utility API service."));
		assertTrue(dialogs.get(0).contains("port 11169"));
		assertFalse(Files.exists(installDir));
		assertFalse(Files.exists(windows.resolve("services/QNAP_QAPI2")));
	}

	@Test
	void failedStartOfUpgradeRollsBackOnCancelAndSucceedsOnRetry() throws Exception {
		Path program = Files.createDirectories(tmp.resolve("elsewhere")).resolve("QAPI2.exe");
		// The earlier service's program lives outside installDir and is then deleted, so the
		// service start fails.
		previousInstall(program);
		Files.delete(program);
		version("2.1.0", true);

		assertExit(-1, install(CANCEL, "2.1.0"));
		assertEquals(2, dialogs.size());
		assertTrue(dialogs.get(0).startsWith("Question: Failed to start the QNAP Utility API service."));
		// The second dialog is expected after Cancel, because the earlier service's program is
		// still missing.
		assertEquals("WARNING: Failed to start service QNAP_QAPI2. Please start it manually if needed.",
			dialogs.get(1));
		assertTrue(Files.exists(installDir.resolve("old.txt")));
		assertNoBackup();

		// The user frees the way for the service, then clicks OK.
		assertExit(0, install(dialog -> {
			try {
				// Puts the program back before OK is clicked, so the retried start succeeds and
				// only one dialog shows.
				Files.writeString(program, "exe");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return "OK";
		}, "2.1.0"));
		assertEquals(1, dialogs.size());
		assertEquals("RUNNING", service("QNAP_QAPI2", "state"));
		assertEquals("2.1.0", registry("Version"));
	}

	@Test
	void failedStopRestartsStoppedServicesAndAborts() throws Exception {
		previousInstall(installDir.resolve("QAPI2.exe"));
		runningService("QSMIS_Provider");
		// With this file in its folder, stopping QSMIS_Provider fails.
		Files.createFile(windows.resolve("services/QSMIS_Provider/refuse-stop"));
		version("2.1.0", true);

		assertExit(-1, install(OK, "2.1.0"));

		// Index 1, since dialog 0 is the stop question, answered OK.
		assertEquals("Abort: Failed to stop the service 'QSMIS_Provider'. "
			+ "Please stop it manually and run the installer again.", dialogs.get(1));
		// QNAP_QAPI2 was already stopped when the failure came, and must be running again.
		assertTrue(log.contains("Stop service QNAP_QAPI2"));
		assertEquals("RUNNING", service("QNAP_QAPI2", "state"));
		assertTrue(Files.exists(installDir.resolve("old.txt")));
	}

	@Test
	void wrongArgumentsAndUnexpectedErrorsShowErrorDialog() throws Exception {
		// No arguments at all; MIN_VALUE & 0xFF is 0, so assertExit relies on the log line to tell
		// this from success.
		assertExit(Integer.MIN_VALUE, install(OK));
		assertEquals(List.of("ERROR: args[0]: QAPI version"), dialogs);

		version("2.0.0", false);
		assertExit(Integer.MIN_VALUE, install(OK, "2.0.0"));
		// The version folder has no QAPI2.exe.
		assertEquals(List.of("ERROR: " + installDir.resolve("QAPI2.exe") + " does not exist."), dialogs);
		assertFalse(Files.exists(installDir));
	}

	/**
	 * Runs the installer, answering each dialog it shows with the button that answer names for it,
	 * and returns the process's exit code. The dialogs and the log are kept.
	 */
	private int install(UnaryOperator<String> answer, String... args) throws Exception {
		// The same JDK and class path; English locale so the buttons read "OK" and "Cancel" as the
		// answers name them.
		List<String> command = new ArrayList<>(List.of(
			Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.language=en",
			"-cp", System.getProperty("java.class.path"), DialogAnswerer.class.getName()));
		command.addAll(List.of(args));
		Path logFile = tmp.resolve("install.log");
		// stderr goes to the log file, which keeps stdout for dialog lines only.
		var builder = new ProcessBuilder(command).directory(work.toFile()).redirectError(logFile.toFile());
		builder.environment().putAll(env);
		var process = builder.start();
		dialogs = new ArrayList<>();
		// The writer flushes on println, so each answer reaches the child at once. readLine blocks
		// until the next dialog line, and returns null once the child exits, which it can do
		// because DialogAnswerer's thread is a daemon.
		try (var out = new BufferedReader(new InputStreamReader(process.getInputStream()));
				var in = new PrintWriter(process.getOutputStream(), true)) {
			for (String dialog; (dialog = out.readLine()) != null;) {
				dialogs.add(dialog);
				in.println(answer.apply(dialog));
			}
		}
		// The wait fails the test after 60 seconds, rather than hanging.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		log = Files.readString(logFile);
		return process.exitValue();
	}

	/** A Linux exit status keeps the low 8 bits; the log gives the value that Windows would see. */
	private void assertExit(int status, int exitCode) {
		// For example, -1 & 0xFF is 255, which is what the process reports on Linux.
		assertEquals(status & 0xFF, exitCode, log);
		assertTrue(log.contains("Exit status: " + status), log);
	}

	private void version(String version, boolean withProgram) throws Exception {
		// Creates both the version folder and its sub folder.
		Path dir = Files.createDirectories(work.resolve(version).resolve("sub"));
		Files.writeString(dir.resolve("new.txt"), version);
		if (withProgram) {
			Files.writeString(work.resolve(version).resolve("QAPI2.exe"), version);
		}
	}

	/** An install of an earlier version: its files, its running service and its InstallPath. */
	private void previousInstall(Path program) throws Exception {
		Files.createDirectories(installDir);
		Files.writeString(installDir.resolve("old.txt"), "old");
		// writeString returns the program path, which becomes the service's binpath.
		runningService("QNAP_QAPI2", Files.writeString(program, "old"));
		windowsCommand("reg", "add", "HKEY_LOCAL_MACHINE\\SOFTWARE\\QNAP\\QAPI2", "/v", "InstallPath", "/d",
			installDir.toString(), "/f");
	}

	private void runningService(String name) throws Exception {
		// Programs of other services are files named after them in tmp.
		runningService(name, Files.writeString(tmp.resolve(name + ".exe"), name));
	}

	private void runningService(String name, Path program) throws Exception {
		windowsCommand("sc", "create", name, "displayname=", name, "binpath=", program.toString(), "start=", "auto");
		windowsCommand("sc", "start", name);
	}

	private void windowsCommand(String... command) throws Exception {
		var builder = new ProcessBuilder(command).redirectErrorStream(true);
		builder.environment().putAll(env);
		// Runs the command by its absolute path in stubs, not by looking it up on PATH.
		builder.command().set(0, Paths.get("stubs", command[0]).toAbsolutePath().toString());
		var process = builder.start();
		String output = new String(process.getInputStream().readAllBytes());
		// The command's output becomes the failure message.
		assertEquals(0, process.waitFor(), output);
	}

	private String service(String name, String setting) throws Exception {
		// trim drops the line end the file may hold.
		return Files.readString(windows.resolve("services").resolve(name).resolve(setting)).trim();
	}

	private String registry(String value) throws Exception {
		// Not trimmed: the value is compared exactly as written.
		return Files.readString(registryKey("HKEY_LOCAL_MACHINE/SOFTWARE/QNAP/QAPI2").resolve(value));
	}

	private Path registryKey(String key) {
		return windows.resolve("registry").resolve(key.replace('\\', '/'));
	}

	private void assertNoBackup() throws Exception {
		try (var files = Files.list(work)) {
			// A backup folder left in work means the installer did not clean up.
			assertTrue(files.noneMatch(file -> file.getFileName().toString().startsWith("QAPI-BACKUP-")));
		}
	}
}
