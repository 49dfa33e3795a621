// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack.packet;

import java.util.Locale;

/** An iq stanza. Subclasses give their child element; a plain IQ (e.g. a result) has none. */
public class IQ extends Packet {

    public enum Type { GET, SET, RESULT, ERROR }

    private Type type = Type.GET;

    public Type getType() { return type; }

    public void setType(Type type) { this.type = type; }

    public String getChildElementXML() { return null; }

    @Override
    public String toXML() {
        String child = getChildElementXML();
        return "<iq" + attributesXML() + " type=\"" + type.name().toLowerCase(Locale.ROOT) + "\">"
                + (child == null ? "" : child) + extensionsXML() + "</iq>";
    }
}
