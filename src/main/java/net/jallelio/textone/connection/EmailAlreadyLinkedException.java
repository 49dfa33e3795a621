/*
 * A ClientConnectionException for an email that is already linked; constructors given a cause keep
 * only the cause's message in the text.
 */
package net.jallelio.textone.connection;

public class EmailAlreadyLinkedException extends ClientConnectionException
{
	private static final long serialVersionUID = 3717122478957107231L;

	public EmailAlreadyLinkedException() { super(); }
	public EmailAlreadyLinkedException(String message,Throwable cause) { super(message+": "+cause.getMessage()); }
	public EmailAlreadyLinkedException(String message) { super(message); }
	public EmailAlreadyLinkedException(Throwable cause) { super(cause.getMessage()); }
}
