/*
 * Two-way branch step: next runs execute once and returns the onTrue or onFalse node depending on
 * the result.
 */
package qnap.qapi.installer.flow;

abstract class Decision implements Node {

    @Override
    public final Node next() {
        if (execute()) {
            return onTrue();
        } else {
            return onFalse();
        }
    }

    protected abstract boolean execute();
    
    protected abstract Node onTrue();
    
    protected abstract Node onFalse();
}
