/*
 * Collects a run of messages shown together under one author and start date. The text, the sending
 * flag and the error flag sit in three parallel vectors that addMessage appends to together, so
 * one index addresses the same message in each. The attachment and the last date describe only the
 * most recently added message.
 */
package net.jallelio.textone.model;

import java.util.Date;
import java.util.Vector;

public class GroupedMessages {

    /**
     * Overwritten on every addMessage, so they hold the last message's attachment, which may be
     * null.
     */
    private byte attachment[] = null;
    private String attachmentMimeType = null;
    private String attachemntID = null;
    private Date lastDate = null;
    
    private final Date date;
    private final boolean showtime;
    private final JID author;
    private final Vector messages;
    private final Vector sending;
    private final Vector error;
    private final boolean incoming;
    private final boolean pink;

    
    public GroupedMessages(Date date, JID author, boolean showtime, boolean incoming, boolean pink) {
        this.messages = new Vector();
        this.sending  = new Vector();
        this.error    = new Vector();
        // lastDate starts as the group's date and moves to each added message's date; date itself
        // never changes.
        this.lastDate = date;
        this.date = date;
        this.showtime = showtime;
        this.author = author;
        this.incoming = incoming;
        this.pink = pink;
    }

    public void addMessage(String message, Date lastDate, boolean sending, boolean error, byte data[], String mime, String attachmentID) {
        messages.addElement(message);
        this.sending.addElement(new Boolean(sending));
        this.error.addElement(new Boolean(error));
        // Replaces any earlier attachment instead of adding to it; adding a text-only message with
        // null data clears it.
        this.attachment = data;
        this.attachemntID = attachmentID;
        this.lastDate = lastDate;
        this.attachmentMimeType = mime;
    }

    public int getMessageCount() {
        return messages.size();
    }

    public String getMessage(int index) {
        return (String) messages.elementAt(index);
    }

    public boolean isSending(int index) {
        // An index out of range makes Vector.elementAt throw ArrayIndexOutOfBoundsException.
        return ((Boolean)sending.elementAt(index)).booleanValue();
    }

    public boolean isError(int index) {
        return ((Boolean)error.elementAt(index)).booleanValue();
    }
    
    public Date getDate() {
        return date;
    }
    
    public boolean hasEmptyText() {
        // Only a group with no messages, or with a single null or blank one, counts as empty; two
        // messages do not, even if both are blank. Example: one message "  " trims to length 0 and
        // returns true.
        if (messages.size() == 0)
            return true;
        
        if (messages.size() > 1)
            return false;
        
        String message = (String) messages.elementAt(0);
        return (message == null || message.trim().length() == 0);
    }
    
    public boolean hasAttachment() {
        return (attachment != null) ? true:false;
    }

    public byte[] getAttachment() {
        return attachment;
    }
    
    public String getAttachmentMimeType() {
        return this.attachmentMimeType;
    }

    public String getAttachmentID() {
        return this.attachemntID;
    }

    public JID getAuthor() {
        return author;
    }

    public boolean isShowTime() {
        return showtime;
    }

    public Date getLastDate() {
        return this.lastDate;
    }
    
    public boolean isIncoming() {
        return this.incoming;
    }

    public boolean isPink() {
        return pink;
    }

}
