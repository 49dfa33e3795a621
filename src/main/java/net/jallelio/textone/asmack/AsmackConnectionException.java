package net.jallelio.textone.asmack;

/**
 * General exception related to connection. More specific exceptions, carrying more details
 * about the error are:
 * <ul>
 *   <li>{@link AsmackConnectionAuthException}</li>
 * </ul>
 * 
 */
public class AsmackConnectionException extends Exception {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -2055465443166378947L;

    /**
     * Constructs a new AsmackConnectionException.
     */
    public AsmackConnectionException() {
    }

    /**
     * Constructs a new AsmackConnectionException with a specific error
     * message and a cause.
     * 
     * @param detailMessage the error message.
     * @param throwable the cause.
     */
    public AsmackConnectionException(String detailMessage, Throwable throwable) {
        // Checked exception at the top of the connection hierarchy; the auth and email subtypes
        // extend it, so one catch covers them all.
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new AsmackConnectionException with a specific error
     * message.
     * 
     * @param detailMessage the error message.
     */
    public AsmackConnectionException(String detailMessage) {
        // Keeps only the message; the cause stays unset.
        super(detailMessage);
    }

    /**
     * Constructs a new AsmackConnectionException with a specific cause.
     * 
     * @param throwable the cause.
     */
    public AsmackConnectionException(Throwable throwable) {
        // Exception derives its detail message from the cause's toString.
        super(throwable);
    }
}
