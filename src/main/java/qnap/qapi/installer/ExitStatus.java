/*
 * Exit codes passed to System.exit: 0 for success, -1 for abort, and Integer.MIN_VALUE for errors.
 */
package qnap.qapi.installer;

public enum ExitStatus {
    
    SUCCESS(0),
    
    // Installation aborted.
    ABORT(-1),
    
    // Unexpected error occurs.
    ERROR(Integer.MIN_VALUE);

    private int value;
    
    ExitStatus(int value) {
        this.value = value;
    }
    
    public int value() {
        return value;
    }
}
