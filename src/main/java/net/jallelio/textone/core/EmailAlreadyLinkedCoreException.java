/*
 * Checked exception signalling an email that is already linked; its constructors pass their text
 * to TextOneCoreException.
 */
package net.jallelio.textone.core;

public class EmailAlreadyLinkedCoreException extends TextOneCoreException {

    private static final long serialVersionUID = 6962160598526005560L;
    
    public EmailAlreadyLinkedCoreException() {}

    public EmailAlreadyLinkedCoreException(String message, Throwable cause) {
        // Keeps only the cause's message text, not the cause itself; a null cause throws
        // NullPointerException.
        super(message + ": " + cause.getMessage());
    }

    public EmailAlreadyLinkedCoreException(String message) {
        super(message);
    }

    public EmailAlreadyLinkedCoreException(Throwable cause) {
        super(cause.getMessage());
    }
}
