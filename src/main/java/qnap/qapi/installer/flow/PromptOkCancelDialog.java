/*
 * Decision that asks the user a question in a modal OK/Cancel dialog and branches on the answer.
 */
package qnap.qapi.installer.flow;

import javax.swing.JOptionPane;

abstract class PromptOkCancelDialog extends Decision {

    private String message;
    
    PromptOkCancelDialog(String message) {
        this.message = message;
    }

    @Override
    protected boolean execute() {
        int choice = JOptionPane.showOptionDialog(
            null, 
            this.message,
            "Question", 
            JOptionPane.OK_CANCEL_OPTION, 
            JOptionPane.QUESTION_MESSAGE, 
            null, 
            null, 
            null);
        // Pressing Cancel and closing the dialog both count as false.
        return choice == JOptionPane.OK_OPTION;
    }
}
