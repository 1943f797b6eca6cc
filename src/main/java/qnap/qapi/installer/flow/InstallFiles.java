package qnap.qapi.installer.flow;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import qnap.qapi.installer.Config;
import qnap.qapi.installer.Installer;

/**
 * Install files into the installDir from the version directory.
 */
public class InstallFiles extends Process {
    
    private static final Log LOG = LogFactory.getLog(InstallFiles.class);
    
    @Override
    protected Node execute() {
        LOG.info("Install files ...");
        
        try {
        	// The version string is used as a directory path relative to the working directory.
        	File srcDir = new File(Installer.getContext().getVersion());
			FileUtils.copyDirectory(srcDir, Config.installDir.toFile());
		} catch (IOException e) {
			String msg = "Failed to copy files to the install directory.";
			LOG.error(msg, e);
			// Roll back here because returning Abort ends the flow without passing through the
			// main catch block.
			Installer.getContext().restore();
	    	return new Abort(msg);
		}
        
        // Start the QAPI service and restore the other services' states.
        return new StartServices();
    }
}
