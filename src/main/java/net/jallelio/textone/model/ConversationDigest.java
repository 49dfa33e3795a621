/*
 * Summary of one conversation for a listing. Its CID, latest message and unread count are fixed,
 * while realname and systemId can be replaced later through the setters.
 */
package net.jallelio.textone.model;

public class ConversationDigest {
    private final CID cid;
    private final ConversationMessage lastMessage;
    private String realname;    
    private final int unreadCount;
    private String systemId;
    
    public ConversationDigest(
            CID cid,
            String realname,
            ConversationMessage lastMessage,
            int unreadCount,
            String systemId) {
        this.cid = cid;
        this.realname = realname;
        this.lastMessage = lastMessage;
        // Stored as given; nothing here recounts it from the messages.
        this.unreadCount = unreadCount;
        this.systemId = systemId;
    }

    public String getRealname() {
        return realname;
    }

    public void setRealname(String realname) {
        this.realname = realname;
    }

    /**
     * May be null, since the constructor does not check it.
     */
    public ConversationMessage getConversationLastMessage() {
        return lastMessage;
    }

    public int countUnreadMessages() {
        return unreadCount;
    }

    public CID getCID() {
        return cid;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }
}
