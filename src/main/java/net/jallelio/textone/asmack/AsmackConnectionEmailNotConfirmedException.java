package net.jallelio.textone.asmack;

/**
 * Exception happening on authentication if the mailbox associated to an account is not confirmed.
 * 
 */
public class AsmackConnectionEmailNotConfirmedException extends AsmackConnectionException {

    /**
     * Fixed so that serialized instances stay compatible across builds.
     */
    private static final long serialVersionUID = -6241097863904566513L;

    /**
     * Constructs a new AsmackConnectionEmailNotConfirmedException.
     */
    public AsmackConnectionEmailNotConfirmedException() {
    }

    /**
     * Constructs a new AsmackConnectionEmailNotConfirmedException with a specific error
     * message and a cause.
     * 
     * @param detailMessage the error message.
     * @param throwable the cause.
     */
    public AsmackConnectionEmailNotConfirmedException(String detailMessage, Throwable throwable) {
        // Callers catch this subtype to tell an unconfirmed mailbox at login apart from a plain
        // authentication failure.
        super(detailMessage, throwable);
    }

    /**
     * Constructs a new AsmackConnectionEmailNotConfirmedException with a specific error
     * message.
     * 
     * @param detailMessage the error message.
     */
    public AsmackConnectionEmailNotConfirmedException(String detailMessage) {
        // Keeps only the message; the cause stays unset.
        super(detailMessage);
    }

    /**
     * Constructs a new AsmackConnectionEmailNotConfirmedException with a specific cause.
     * 
     * @param throwable the cause.
     */
    public AsmackConnectionEmailNotConfirmedException(Throwable throwable) {
        // The base class takes its detail message from the cause.
        super(throwable);
    }

}
