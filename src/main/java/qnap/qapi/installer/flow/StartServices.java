/*
 * Starts the main service, first creating it from the installed executable if it was not found at
 * startup. It then restarts the other services that were running before and moves on to writing
 * the registry. If the start fails, the user can retry, which builds a new StartServices step, or
 * cancel, which rolls back the install and aborts.
 */
package qnap.qapi.installer.flow;

import java.nio.file.Paths;
import java.util.Map;

import qnap.qapi.installer.Config;
import qnap.qapi.installer.ExitStatus;
import qnap.qapi.installer.Installer;
import qnap.qapi.installer.windows.Service;

/**
 * Start global installed services.
 */
public class StartServices extends Process {
    
    @Override
    protected Node execute() {
        Map<String, Service> serviceMap = Installer.getContext().getServiceMap();
        // Start QAPI2
        if (! serviceMap.containsKey(Config.serviceName)) {
            // The new service is added to the shared map, so a retry or a later restore uses it
            // instead of creating it again.
            Service.create(
                Config.serviceName, Config.serviceDisplayName, 
                Paths.get(Config.installDir.toString(), Config.serviceBinName), Config.serviceDescription);
            Service.newInstance(Config.serviceName)
                .ifPresent(service -> serviceMap.put(Config.serviceName, service));
        }
        if (serviceMap.get(Config.serviceName).start() == true) {
            // Restore services state
            Installer.getContext().restoreServicesState();
            return new WriteRegistry();
        }

        return new PromptOkCancelDialog(
            "Failed to start the QNAP Utility API service. Please check if port 11169 is occupied "
            + "by another process. Make sure the port is available and click OK to try starting the"
            + " service again, or click Cancel to abort the installation.") {
                @Override
                protected Node onTrue() {
                    // A retry builds a fresh StartServices; creation is skipped because the
                    // service is already in the map.
                    return new StartServices();
                }

                @Override
                protected Node onFalse() {
                    // Restore must run before Terminal, because Terminal's constructor deletes the
                    // backup that restore copies back.
                    Installer.getContext().restore();
                    return new Terminal(ExitStatus.ABORT);
                }
            };
    }
}
