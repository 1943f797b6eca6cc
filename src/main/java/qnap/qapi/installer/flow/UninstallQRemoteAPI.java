package qnap.qapi.installer.flow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import qnap.qapi.installer.Config;
import qnap.qapi.installer.Installer;
import qnap.qapi.installer.windows.Registry;
import qnap.qapi.installer.windows.Service;
import qnap.qapi.util.CommandExecutor;

/**
 * Uninstall QRemoteAPI
 */
public class UninstallQRemoteAPI extends Process {

    private static final Log LOG = LogFactory.getLog(UninstallQRemoteAPI.class);
    
    /**
     * Check QRemoteAPI service and uninstall QRemoteAPI.
     * 
     * Then, go directly to InstallFiles process for a fresh install. Otherwise, go to
     * StopServices process, prompting first if there're any running services besides QAPI.
     */
    @Override
    protected Node execute() {
        // Uninstall QRemoteAPI if it is installed.
        uninstall();
        
        // Delete App Path registry of QRemoteAPI. Ignore error.
        deleteAppPathsRegistry();
        
        // Delete/Disable QRemoteAPI service. Ignore error.
        deleteService();
        
        // If fresh install, then skip the next clean up steps.
        if (Installer.getContext().isFreshInstall()) {
            // A fresh install has no old install or running services to deal with, so it goes
            // straight to copying files.
            return new InstallFiles();
        }
        
        // List running services except QAPI and go to StopServices.
        List<String> runningServiceNames = new ArrayList<>();
        for (var service : Installer.getContext().getServiceMap().values()) {
            String serviceName = service.getName();
            // QAPI is stopped without asking. Only the other services need confirmation.
            if (! serviceName.equals(Config.serviceName) && service.isRunning()) {
                runningServiceNames.add(serviceName);
            }
        }
        return runningServiceNames.isEmpty()
            ? new StopServices()
            : new PromptStopServiceDialog(runningServiceNames);
    }

    /**
     * Runs the registered QRemoteAPI uninstaller silently. A non-zero exit is only logged, so the
     * flow continues either way.
     */
    private void uninstall() {
        /*
         * QRemoteAPI installer registry under uninstall. If it's present, then invoke the 
         * "UninstallString".
         */
        final Registry registry =
            new Registry("HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows/CurrentVersion/Uninstall/RemoteAPI");
        String uninstaller = registry.query("UninstallString").orElse(null);
        if (uninstaller == null) {
            return;
        }
        LOG.info("Detected QRemoteAPI service.");
        if (new File(uninstaller).exists()) {
            LOG.info("Uninstall QRemoteAPI ...");
            // Execute the uninstaller
            CommandExecutor executor = new CommandExecutor();
            // The whole registry value is treated as one executable path, so a value that includes
            // quotes or arguments fails the exists check.
            int exitValue = executor.execute(Arrays.asList(uninstaller, "/S"));
            if (exitValue != 0) {
                LOG.warn(
                    String.format(
                        "QRemoteAPI uninstaller exited at %d.%n%s", 
                        exitValue,
                        executor.getOutput()));
            }
        } else {
            LOG.warn("QRemoteAPI uninstall registry key exists but uninstaller does not exist.");
        }
        // Delete uninstall registry key. Ignore error.
        if (registry.query("").isPresent()) {
            registry.delete();
        }
    }
    
    private void deleteAppPathsRegistry() {
        Registry registry =
            new Registry(
                "HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows/CurrentVersion/App Paths/QRemoteAPI.exe");
        if (registry.query("").isPresent()) {
            registry.delete();
        }
    }
    
    private void deleteService() {
        final Service service = Service.newInstance("QRemoteAPI").orElse(null);
        if (service == null) {
            return;
        }
        // If deletion fails, the service is disabled so it cannot start again.
        if (! service.delete()) {
            service.disable();
        }
    }
}
