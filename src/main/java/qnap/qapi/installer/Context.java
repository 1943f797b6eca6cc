/*
 * Holds the state shared by the install steps: the version, the tracked services found at startup,
 * an optional backup of the previous install, and whether the main service was absent. Steps
 * create the backup before deleting old files, and the final step deletes it. restore either
 * removes what a fresh install wrote, or copies the backup back and restarts services.
 */
package qnap.qapi.installer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import qnap.qapi.installer.windows.Service;

public class Context {
	
	private static final Log LOG = LogFactory.getLog(Context.class);

	// The current QAPI version.
	private String version;
	
	// The service name to service instance map.
    private Map<String, Service> serviceMap = new HashMap<>();
    
    // The backup.
    private Backup backup;
    
    // true for a fresh install.
    private boolean isFreshInstall = false;
    
    Context(String version) {
    	this.version = version;

        LOG.info("Install directory: " + Config.installDir);
        LOG.info("Working directory: " + System.getProperty("user.dir"));
        
        try {
			Files.createDirectories(Config.installDir);
		} catch (IOException e) {
			throw new UncheckedIOException("Failed to create install directory.", e);
		}
    	
    	// Services that Service.newInstance does not return are left out of the map, so later
    	// steps see only services that exist.
    	for (var serviceName : Config.serviceNames) {
    		Service.newInstance(serviceName)
		    			.ifPresent(service -> serviceMap.put(serviceName, service));
    	}
    	
    	// Check fresh install
    	if (! serviceMap.containsKey(Config.serviceName)) {
    		LOG.info("Perform fresh install.");
    		isFreshInstall = true;
    	}
    }
    
    public void createBackup(Path dir) {
		if (backup != null) {
			throw new IllegalStateException("A backup already exists.");
		}
		try {
			// The field is set only after create succeeds. On an IOException it stays null, so a
			// later restore skips copying and only restores service states.
			var backup = new Backup();
			backup.create(dir);
			this.backup = backup;
		} catch (IOException e) {
			LOG.warn("Failed to create a backup.", e);
		}
    }
    
    public void deleteBackup() {
    	if (backup == null) {
    		return;
    	}
		try {
			backup.delete();
			// The field is cleared only on success, so a failed delete leaves the backup in place
			// for restore.
			backup = null;
		} catch (IOException e) {
			LOG.warn("Failed to delete the backup.", e);
		}
    }
    
    /**
     * Restore the previous install of QAPI or delete files if perform
     * a fresh install.
     */
    public void restore() {
    	if (isFreshInstall) {
    		LOG.info("Remove all install files ...");
    		// Delete install files.
    		Path path = Config.installDir;
    		if (Files.exists(path)) {
    			try {
    				FileUtils.deleteDirectory(path.toFile());
				} catch (IOException e) {
					LOG.warn("Failed to delete the install directory: " + path, e);
				}
    		}
    		// Delete/Disable service.
    		var service = serviceMap.get(Config.serviceName);
    		// When deleting the service fails, it is disabled instead.
    		if (service != null && ! service.delete()) {
    			service.disable();
    		}
    	} else {
    		LOG.info("Restore to the original state ...");
    		// Restore the backup.
        	if (backup != null) {
    			try {
    				backup.restore();
    			} catch (IOException e) {
    				LOG.warn("Failed to restore the backup.", e);
    			}
        	}
	    	// Restore service states.
	    	restoreServicesState();
    	}
    }

    public void restoreServicesState() {
    	for (var service : serviceMap.values()) {
    		// Only services whose getInitialState is true and that are not running now are
    		// started. A failed start shows one warning dialog for that service, and the loop and
    		// the install go on.
    		if (service.getInitialState() && ! service.isRunning()) {
    			if (service.start() == false) {
    				var serviceName = service.getName();
    				JOptionPane.showMessageDialog(
    					null, 
    					String.format(
    						"Failed to start service %s. Please start it manually if needed.", 
    						serviceName),
    					"WARNING",
    					JOptionPane.WARNING_MESSAGE);
    			}
    		}
    	}
    }
    
    public String getVersion() {
		return version;
	}

	public Map<String, Service> getServiceMap() {
		return serviceMap;
	}

	public boolean isFreshInstall() {
		return isFreshInstall;
	}
}
