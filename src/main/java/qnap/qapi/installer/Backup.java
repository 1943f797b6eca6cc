/*
 * Copies an install directory into a new temporary directory so it can later be copied back over
 * the source or discarded. create must run once before restore, because restore writes back into
 * the directory that create recorded; delete removes only the temporary copy.
 */
package qnap.qapi.installer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Backup {
	
    private static final Log LOG = LogFactory.getLog(Backup.class);
	
	// The backup directory.
	private Path backupDir;
	
	// The source directory targeted to backup.
	private Path sourceDir;

	Backup() throws IOException {
		Path workingDir = Paths.get(System.getProperty("user.dir"));
		// Each instance gets its own directory, named with the QAPI-BACKUP- prefix plus a
		// generated suffix, inside the process's working directory.
		backupDir = Files.createTempDirectory(workingDir, "QAPI-BACKUP-");
        LOG.info("Backup directory: " + backupDir);
	}
	
	void create(Path dir) throws IOException {
		// A second create is refused, so the recorded source and its copy cannot be replaced by
		// another directory.
		if (sourceDir != null) {
			throw new IllegalStateException("The backup already exists.");
		}
		LOG.info("Create a backup ...");
		FileUtils.copyDirectory(dir.toFile(), backupDir.toFile());
		sourceDir = dir;
	}
	
	void restore() throws IOException {
		if (backupDir == null) {
			return;
		}
		// Deleting first drops files that exist only in the failed install, so the result matches
		// the copy rather than a merge of both.
		if (Files.exists(sourceDir)) {
			LOG.info("Delete corrupt install files ...");
			FileUtils.deleteDirectory(sourceDir.toFile());
		}
		
		LOG.info("Restore the backup ...");
		FileUtils.copyDirectory(backupDir.toFile(), sourceDir.toFile());
	}
	
	void delete() throws IOException {
		if (backupDir == null) {
			return;
		}
		LOG.info("Delete the backup ...");
		FileUtils.deleteDirectory(backupDir.toFile());
	}
}
