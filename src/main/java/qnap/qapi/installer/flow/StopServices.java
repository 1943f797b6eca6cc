/*
 * Stops each running tracked service in turn, then continues to BackupAndDeletePreviousInstall.
 */
package qnap.qapi.installer.flow;

import qnap.qapi.installer.Installer;

/**
 * Stop global installed services.
 */
public class StopServices extends Process {

    @Override
    protected Node execute() {
		var context = Installer.getContext();
		
        for (var service : context.getServiceMap().values()) {
            if (service.isRunning()) {
	            if (service.stop() == false) {
	            	// On the first failure, restore starts again the services that were running at
	            	// startup, including any stopped in this loop.
	            	context.restore();
	            	return new Abort(
	            		String.format(
	            			"Failed to stop the service '%s'. "
	            				+ "Please stop it manually and run the installer again.", 
	            			service.getName()));
				}
            }
        }
        return new BackupAndDeletePreviousInstall();
    }
}
