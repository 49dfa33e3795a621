/*
 * Pairs a JID with an optional link to a real name and a system id. Identity, hash and string form
 * come from the JID alone, so linking or unlinking never changes equality.
 */
package net.jallelio.textone.model;

public class Contact {
    private final JID jid;
    
    private String realname;    
    private String systemId;
    
    public Contact(JID jid) {
        this(jid, null, null);
    }
    
    public Contact(JID jid, String realname, String systemId) {
        this.jid = jid;
        this.realname = realname;
        this.systemId = systemId;
    }

    public String getRealName() {
        return realname;
    }
    
    public String getSystemId() {
        return systemId;
    }

    public JID getJID() {
        return jid;
    }

    /**
     * Overwrites both link fields; passing null for either leaves the contact reported as
     * unlinked.
     */
    public void link(String realname, String id) {
        this.realname = realname;
        this.systemId = id;
    }

    public boolean isLinked() {
        // A contact counts as linked only when both fields are set.
        return this.systemId != null && this.realname != null;
    }
    
    public void unLink() {
        this.systemId = null;
        this.realname = null;
    }
    
    public String toString() {
        return jid.toString();
    }

    public int hashCode() {        
        return jid.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        
        if (! (obj instanceof Contact))
            return false;
        
        Contact other = (Contact) obj;
        // Matches on the whole JID, as hashCode does.
        return jid.equals(other.jid);
    }
    
}
