/*
 * Base checked exception of the core package; causes are turned into message text rather than
 * chained, so getCause() returns null.
 */
package net.jallelio.textone.core;

public class TextOneCoreException extends Exception {
    private static final long serialVersionUID = -4251836903213728522L;

    public TextOneCoreException() {
    }

    public TextOneCoreException(String message, Throwable cause) {
        // Example: message "save" with a cause whose message is "disk full" gives "save: disk
        // full".
        super(message + ": " + cause.getMessage());
    }

    public TextOneCoreException(String message) {
        super(message);
    }

    public TextOneCoreException(Throwable cause) {
        super(cause.getMessage());
    }
}
