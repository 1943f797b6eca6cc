/*
 * Step whose next returns whatever node execute builds.
 */
package qnap.qapi.installer.flow;

abstract class Process implements Node {

    @Override
    public final Node next() {
        return execute();
    }

    protected abstract Node execute();
}
