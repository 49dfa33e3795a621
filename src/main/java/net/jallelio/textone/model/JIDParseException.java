/*
 * Checked exception that JID.parse throws, with a short reason, when text is not a valid JID.
 */
package net.jallelio.textone.model;

public class JIDParseException extends Exception {

    public JIDParseException() {
    }

    public JIDParseException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 56833639941593348L;

}
