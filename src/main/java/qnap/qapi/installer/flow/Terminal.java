/*
 * End of the flow: records the exit status, discards any backup, and returns null so the main loop
 * stops.
 */
package qnap.qapi.installer.flow;

import qnap.qapi.installer.ExitStatus;
import qnap.qapi.installer.Installer;

class Terminal implements Node {
    Terminal(ExitStatus status) {
        Installer.setExitStatus(status);
        Installer.getContext().deleteBackup();
    }
    
    @Override
    public final Node next() {
        return null;
    }
}
