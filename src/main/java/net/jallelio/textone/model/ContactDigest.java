/*
 * Immutable summary of a contact: JID, username, account, system id and the mail and linked flags,
 * all fixed at construction. The linked flag is stored as passed and is not derived from systemId.
 */
package net.jallelio.textone.model;

public class ContactDigest {
    private final JID jid;
    
    private final String account;
    private final String username;
    private final String systemId;
    private final boolean mail;
    private final boolean linked;
    
    
    /**
     * The argument order puts username before account, unlike the field order; swapping them would
     * go unnoticed because both are strings.
     */
    public ContactDigest(
            JID jid,
            String username,
            String account,
            String systemId,
            boolean isMail,
            boolean isLinked) {
        this.jid = jid;
        this.username = username;
        this.account = account;
        this.mail = isMail;
        this.systemId = systemId;
        this.linked = isLinked;
    }

    public JID getJID() {
        return jid;
    }

    public String getUsername() {
        return username;
    }

    public String getAccount() {
        return account;
    }

    public boolean isMail() {
        return mail;
    }

    public String getSystemId() {
        return systemId;
    }
    

    public boolean isLinked() {
        return this.linked;
    }
    
    public String toString() {
        // Prints the username, a space, then the account; a null part prints as "null".
        return new StringBuffer().append(username).append(
                " ").append(account).toString();
    }
}
