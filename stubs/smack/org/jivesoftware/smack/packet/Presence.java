// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack.packet;

public class Presence extends Packet {

    public enum Type { available, unsubscribe }

    private final Type type;

    public Presence(Type type) { this.type = type; }

    public Type getType() { return type; }

    @Override
    public String toXML() {
        StringBuilder b = new StringBuilder("<presence").append(attributesXML());
        if (type != Type.available) { attribute(b, "type", type.name()); }
        return b.append('>').append(extensionsXML()).append("</presence>").toString();
    }
}
