/*
 * Lists the other running services in an OK/Cancel prompt. OK continues to StopServices; Cancel
 * ends the run with ABORT and discards any backup.
 */
package qnap.qapi.installer.flow;

import java.util.List;
import java.util.function.Supplier;

import qnap.qapi.installer.ExitStatus;

/**
 * Show the running service names and prompt user whether to stop them.
 * 
 * If user chooses OK, then go to StopService process. Otherwise, abort.
 */
public class PromptStopServiceDialog extends PromptOkCancelDialog {

    public PromptStopServiceDialog(List<String> runningServiceNames) {
        super(new Message(runningServiceNames).get());
    }

    @Override
    protected Node onTrue() {
        return new StopServices();
    }

    @Override
    protected Node onFalse() {
        // At this point no service has been stopped and no install file deleted.
        return new Terminal(ExitStatus.ABORT);
    }
    
    private static class Message implements Supplier<String> {
        private List<String> runningServiceNames;

        public Message(List<String> runningServiceNames) {
            this.runningServiceNames = runningServiceNames;
        }

        @Override
        public String get() {
            StringBuilder message = new StringBuilder();
            message.append("The following services will be stopped during the installation:\n");
            // For names A and B, the text is the heading line, then "    - A" and "    - B" on
            // separate lines, then "Continue?".
            runningServiceNames.forEach(
                s -> message.append("    - ").append(s).append("\n"));
            return message.append("Continue?").toString();
        }
    }
}
