/*
 * One chat message with its sender, recipient CID, text, date, optional attachment and a delivery
 * state. The mark methods enforce the state rules: incoming messages go from RECEIVE to READ,
 * outgoing ones from SENDING to SENT, and any outgoing one may go to ERROR_SENDING. Identity rests
 * on the id alone, so a state change never alters equality or the hash.
 */
package net.jallelio.textone.model;

import java.util.Date;

public class ConversationMessage {
    /**
     * Incoming states are RECEIVE and READ; isIncoming treats every other value as outgoing.
     */
    public static int RECEIVE  = 0;
    /**
     * Accepted by the constructor but stored as SENDING, so no constructed message keeps this
     * state.
     */
    public static int TOSEND   = 10;
    public static int SENDING  = 1;
    public static int ERROR_SENDING  = -1;
    public static int READ     = 2;
    public static int SENT     = 3;

    private final String        id;
    private final String        message;
    private final CID           to;
    private final JID           from;

    private final boolean       pink;
    private       int           state;
    private final Date          date;
    
    private final byte          attachment[];
    private final String        attachmentMimeType;

    private byte imagePreview[] = null;
    private String imagePreviewMimeType = null;
    
    public ConversationMessage(
            String id,
            String message,
            boolean isPink,
            int state,           
            Date date,
            CID to,
            JID from,
            byte[] attachment,
            String attachmentMimeType) {
        if (id == null)
            throw new IllegalArgumentException("id");
        if (from == null)
            throw new IllegalArgumentException("from");
        if (to  == null)
            throw new IllegalArgumentException("to");

        // Example: state 10 (TOSEND) becomes 1 (SENDING), so isIncoming is false and markAsSent is
        // allowed.
        if (state == TOSEND)
            state = SENDING;

        
        this.id = id;
        this.message = message;
        this.pink = isPink;
        this.state = state;
        this.date = date;
        
        this.to  = to;
        this.from = from;
        
        this.attachment = attachment;
        this.attachmentMimeType = attachmentMimeType;
    }

    /**
     * Copies field by field; the attachment array, Date and CID are shared with the source, not
     * duplicated.
     */
    public ConversationMessage(ConversationMessage other) {
        if (other == null)
            throw new IllegalArgumentException("other");

        this.id = other.id;
        this.message = other.message;
        this.pink = other.pink;
        this.state = other.state;
        this.date = other.date;
        
        this.to  = other.to;
        this.from = other.from;
        this.attachment = other.attachment;
        this.attachmentMimeType = other.attachmentMimeType;
    }

    public CID getTo() { return to; }
    public String getId() { return id; }
    public String getMessage() { return message; }
    public Date getDate() { return date; }
    public int  getState() { return state; }
    public boolean isPink() { return pink; }
    public JID getFrom() { return from; }
    
    public String toString() {
        // Renders as the sender's unescaped username, a colon, then the text, for example
        // "user:hi".
        return new StringBuffer().append(
                from.getUnescapedUsername()).append(
                ":").append(message).toString();
    }

    public boolean equals(Object object) {
        if (this == object)
            return true;

        if (!(object instanceof ConversationMessage))
            return false;

        ConversationMessage cm = (ConversationMessage) object;
        // Identity is the id alone, and hashCode uses the id alone too.
        return id.equals(cm.id);
    }

    public int hashCode() {
        return id.hashCode();
    }

	public boolean isSent() {
		return (state == SENT);
	}
	
    public boolean isRead() {
        return (state == READ);
    }
    
    public boolean isError() {
        return (state == ERROR_SENDING);
    }
    
    public void markAsSent() {
        // Allowed from SENDING or SENT, so repeating it is accepted; a message in ERROR_SENDING
        // cannot be marked sent.
        if ((state != SENT) && (state != SENDING))
            throw new IllegalStateException("Only outgoing messages can be marked as sent");

        state = SENT;
    }

    public void markAsRead() {
        // Allowed from RECEIVE or READ, so calling it twice is accepted.
        if (state != RECEIVE && state != READ)
            throw new IllegalStateException("Only incoming messages can be marked as read");
        
        state = READ;
    }

    public void markAsError() {
        // Also accepts ERROR_SENDING, so an error may be reported more than once, and even a SENT
        // message can be turned into an error.
        if ((state != SENDING) && (state != SENT) && (state != ERROR_SENDING))
            throw new IllegalStateException("Only outgoing messages can be marked as error");

        state = ERROR_SENDING;
    }

    /**
     * Indicates if the message is an incoming message
     * @return <code>true</code> if the message is incoming, <code>false</code> otherwise.
     */
    public boolean isIncoming() {
        return (state == RECEIVE || state ==READ);
    }

    public byte[] getAttachment() {
        return attachment;
    }
    
    public String getAttachmentMimeType() {
        return attachmentMimeType;
    }
    
    public boolean hasAttachment() {
        // A zero-length array still counts as an attachment; only null means none.
        return (attachment != null ) ? true : false;
    }
    
    /**
     * Stored as given and set on its own, apart from the attachment.
     */
    public void setImagePreview(byte preview[], String mimeType) {
        this.imagePreview = preview;
        this.imagePreviewMimeType = mimeType;
    }
    
    public byte[] getImagePreview() {
        return imagePreview;
    }

    public String getImagePreviewMimeType() {
        return imagePreviewMimeType;
    }

}
