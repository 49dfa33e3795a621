/*
 * Signals a rejected authentication; AsmackClientConnection raises it for
 * AsmackConnectionAuthException. As a ClientConnectionException subtype, it is caught by handlers
 * of the general type.
 */
package net.jallelio.textone.connection;

public class AuthenticationFailedException extends ClientConnectionException {
    private static final long serialVersionUID = -5032148394419505361L;

    public AuthenticationFailedException() {
        super();
    }

    /**
     * Builds "message: causeMessage"; for example, "login" with a cause saying "denied" gives
     * "login: denied". The cause must be non-null, since its message is read directly.
     */
    public AuthenticationFailedException(String message, Throwable cause) {
        super(new StringBuffer().append(message).append(": ").append(cause.getMessage()).toString());
    }

    public AuthenticationFailedException(String s) {
        super(s);
    }

    public AuthenticationFailedException(Throwable cause) {
        super(cause.getMessage());
    }
}
