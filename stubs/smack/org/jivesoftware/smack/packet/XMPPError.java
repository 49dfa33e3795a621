// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack.packet;

/** A stanza error: its code attribute and its condition (the name of its first child element). */
public class XMPPError {

    private final int code;
    private final String condition;

    public XMPPError(int code, String condition) {
        this.code = code;
        this.condition = condition;
    }

    public int getCode() { return code; }

    public String getCondition() { return condition; }

    public String toXML() {
        return "<error code=\"" + code + "\">"
                + (condition == null ? "" : "<" + condition + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>")
                + "</error>";
    }

    @Override
    public String toString() { return code + " " + condition; }
}
