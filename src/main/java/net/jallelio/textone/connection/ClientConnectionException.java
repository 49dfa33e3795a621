/*
 * Checked exception declared by every ClientConnection operation. AsmackClientConnection converts
 * Asmack failures into it or its subtypes.
 */
package net.jallelio.textone.connection;

public class ClientConnectionException extends Exception {
    private static final long serialVersionUID = -8677921157217544520L;

    public ClientConnectionException() {
        super();
    }

    /**
     * Joins both messages as "message: causeMessage" rather than chaining the cause.
     */
    public ClientConnectionException(String message, Throwable cause) {
        super(new StringBuffer().append(message).append(": ").append(cause.getMessage()).toString());
    }

    public ClientConnectionException(String s) {
        super(s);
    }

    public ClientConnectionException(Throwable cause) {
        super(cause.getMessage());
    }
}
