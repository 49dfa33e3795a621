package net.jallelio.textone.asmack;

/**
 * Exception happening on account registration when emails already exist for some other account.
 * 
 */
public class AsmackConnectionEmailConflictException extends AsmackConnectionException {

    /**
     * Fixed so that serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = -9197683313963791692L;

    /**
     * Constructs a new AsmackConnectionEmailConflictException.
     */
    public AsmackConnectionEmailConflictException() {
    }

    /**
     * Constructs a new AsmackConnectionEmailConflictException with a specific error
     * message and a cause.
     * 
     * @param detailMessage the error message.
     * @param throwable the cause.
     */
    public AsmackConnectionEmailConflictException(String detailMessage, Throwable throwable) {
        // Callers catch this subtype to tell an email conflict at registration apart from other
        // connection failures.
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new AsmackConnectionEmailConflictException with a specific error
     * message.
     * 
     * @param detailMessage the error message.
     */
    public AsmackConnectionEmailConflictException(String detailMessage) {
        // Keeps only the message; the cause stays unset.
        super(detailMessage);
    }

    /**
     * Constructs a new AsmackConnectionEmailConflictException with a specific cause.
     * 
     * @param throwable the cause.
     */
    public AsmackConnectionEmailConflictException(Throwable throwable) {
        // The base class takes its detail message from the cause.
        super(throwable);
    }

}
