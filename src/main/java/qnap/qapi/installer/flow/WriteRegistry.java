package qnap.qapi.installer.flow;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import qnap.qapi.installer.Config;
import qnap.qapi.installer.ExitStatus;
import qnap.qapi.installer.Installer;

/**
 * The last step. Writes the install path and the version to the registry.
 */
public class WriteRegistry extends Process {
    
    private static final Log LOG = LogFactory.getLog(WriteRegistry.class);

    /**
     * Both registry writes ignore their results, so the install is still reported as a success if
     * they fail.
     */
    @Override
    protected Node execute() {
    	LOG.info("Write registry ...");
        // Write InstallPath registry. The result is ignored.
        Config.registry.add("InstallPath", Config.installDir.toString());

        // Write version
        Config.registry.add("Version", Installer.getContext().getVersion());
        return new Terminal(ExitStatus.SUCCESS);
    }
}
