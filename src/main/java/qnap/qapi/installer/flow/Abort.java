/*
 * Terminal step that records ABORT, discards any backup through Terminal, then shows the message
 * in an error dialog.
 */
package qnap.qapi.installer.flow;

import javax.swing.JOptionPane;

import qnap.qapi.installer.ExitStatus;

class Abort extends Terminal {

    Abort(String message) {
        super(ExitStatus.ABORT);
        this.show(message);
    }

    private void show(String message) {
        JOptionPane.showMessageDialog(
            null, message, "Abort", JOptionPane.ERROR_MESSAGE);
    }
}
