/*
 * Fixed names and locations shared by the installer: the main service's identifiers and
 * executable, its registry key, the install directory under the 64-bit Program Files path, and the
 * tracked services.
 */
package qnap.qapi.installer;

import java.nio.file.Path;
import java.nio.file.Paths;

import qnap.qapi.installer.windows.Registry;

public class Config {

	public static final String serviceName = "QNAP_QAPI2";
	
	public static final String serviceDisplayName = "QNAP QAPI2";
	
	public static final String serviceDescription = "QNAP Utility API";
	
	public static final String serviceBinName = "QAPI2.exe";
	
	public static final Registry registry = new Registry("HKEY_LOCAL_MACHINE/SOFTWARE/QNAP/QAPI2");
	
	public static final Path installDir =
		Paths.get(System.getenv("ProgramW6432"), "QNAP", "QAPI2");
	
	/**
	 * Context looks up each of these at startup; whether the first one is found decides a fresh
	 * install.
	 */
	public static final String[] serviceNames = {serviceName, "QSMIS_Provider", "QVSSHwProvider"};
	
}
