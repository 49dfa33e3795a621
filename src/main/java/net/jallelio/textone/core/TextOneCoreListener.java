package net.jallelio.textone.core;

import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.ConversationMessage;
import net.jallelio.textone.model.JID;

/**
 * Every callback is an empty no-op, so subclasses override only the events they care about.
 */
public class TextOneCoreListener   {
    /**
     * Notifies that a new contact is successfully added
     * @param jid
     */
    public void contactAdded(JID jid) {}
    
    /**
     * Notifies that a contact is successfully removed
     * @param jid
     */
    public void contactRemoved(JID jid) {}

    /**
     * Notifies that a message is sent
     * @param message message sent
     */
    public void messageSent(ConversationMessage message) {}
    
    /**
     * Notifies that an error occurs while sending a message
     * @param message
     */
    public void messageError(ConversationMessage message) {}
    
    /**
     * Notifies that a message is enqueued
     */
    public void messageEnqueued(ConversationMessage message) {}
    
    /**
     * Notifies that a new message is received
     * @param message received message
     */
    public void messageReceived(ConversationMessage message) {}
    
    /**
     * Notifies that a new message is received using carbon
     * @param message received message
     */
    public void messageReceivedByCarbon(ConversationMessage message) {}
    
    /**
     * Notifies that a new message is sent using carbon
     * @param message sent message
     */
    public void messageSentByCarbon(ConversationMessage message) {}
    
    /**
     * Notifies that a conversation is removed
     * @param cid
     */
    public void conversationRemoved(CID cid) {}
    
    
    /**
     * Notifies that a packet is received
     * @param packet
     */
    public void packetReceived(String packet) {}

    /**
     * Notifies that a packet is sent
     * @param packet
     */
    public void packetSent(String packet) {}
    
    
    /**
     * Logs an information message
     * @param message the message 
     */
    public void info(String message) {}

    /**
     * Logs an error message
     * @param message the message
     */
    public void error(String message) {}

    /**
     * Logs a warning message
     * @param message the message
     */
    public void warn(String message) {}

	/**
	 * Called when the account's email address has not been confirmed. The default does nothing.
	 */
	public void emailNotConfirmed() {}
}
