package net.jallelio.textone.asmack;

/**
 * Exception happening on authentication.
 * 
 */
public class AsmackConnectionAuthException extends
        AsmackConnectionException {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -5766728318611062778L;

    /**
     * Constructs a new AsmackConnectionAuthException.
     */
    public AsmackConnectionAuthException() {
    }

    /**
     * Constructs a new AsmackConnectionAuthException with a specific error
     * message and a cause.
     * 
     * @param detailMessage the error message.
     * @param throwable the cause.
     */
    public AsmackConnectionAuthException(String detailMessage,
            Throwable throwable) {
        // Passes both values through unchanged to the base connection exception.
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new AsmackConnectionAuthException with a specific error
     * message.
     * 
     * @param detailMessage the error message.
     */
    public AsmackConnectionAuthException(String detailMessage) {
        // Keeps only the message; the cause stays unset.
        super(detailMessage);
    }

    /**
     * Constructs a new AsmackConnectionAuthException with a specific cause.
     * 
     * @param throwable the cause.
     */
    public AsmackConnectionAuthException(Throwable throwable) {
        // The base class takes its detail message from the cause.
        super(throwable);
    }

}
