/*
 * Install flow step; next performs it and returns the following step, or null to end the run.
 */
package qnap.qapi.installer.flow;

public interface Node {

    Node next();
}
