/*
 * Copies the previous install directory into the context's backup, deletes it, then hands off to
 * InstallFiles. The directory comes from the InstallPath registry value. If that value is missing,
 * it falls back to the default install directory, but only when that directory exists.
 */
package qnap.qapi.installer.flow;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import qnap.qapi.installer.Config;
import qnap.qapi.installer.Installer;

/**
 * Backup corrupt installation files. Then, delete them.
 */
public class BackupAndDeletePreviousInstall extends Process {
	
	private static final Log LOG = LogFactory.getLog(BackupAndDeletePreviousInstall.class);

    @Override
    protected Node execute() {
    	var installPath = getPreviousInstallPath().orElse(null);
    	if (installPath == null) {
			LOG.warn("Cannot determine the previous install path. Skip backup files.");
    	} else {
    		LOG.info("Backup and delete " + installPath);
    		{ // Backup installPath
    			// Context only logs a backup failure, so deletion still goes ahead even with no
    			// copy to restore.
    			Installer.getContext().createBackup(installPath);
    		}
    		{ // Delete installPath
	    		try {
					FileUtils.deleteDirectory(installPath.toFile());
				} catch (IOException e) {
					LOG.warn("Failed to delete the install directory.", e);
				}
    		}
    	}
        // A missing path or a failed delete does not stop the flow; copying the new files follows
        // either way.
        return new InstallFiles();
    }

    private Optional<Path> getPreviousInstallPath() {
    	// Find install path from registry.
    	String installPath = Config.registry.query("InstallPath").orElse(null);
    	if (installPath == null) {
			LOG.warn("Cannot find install path from registry. Try finding the default path.");
			// The result is empty when neither the registry value nor the default directory
			// exists.
			return Optional.ofNullable(Files.exists(Config.installDir) ? Config.installDir : null);
    	} else {
    		return Optional.of(Paths.get(installPath));
    	}
    }
}
