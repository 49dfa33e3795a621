// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack.packet;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.jivesoftware.smack.util.StringUtils;

/** A stanza: id, to, from, extensions and an optional error. New packets get a fresh id. */
public abstract class Packet {

    private static final String PREFIX = UUID.randomUUID().toString().substring(0, 8) + "-";
    private static final AtomicLong COUNTER = new AtomicLong();

    private String packetID = nextID();
    private String to;
    private String from;
    private XMPPError error;
    private final List<PacketExtension> extensions = new CopyOnWriteArrayList<PacketExtension>();

    /** Unique per run (random prefix) and per packet (counter). */
    public static String nextID() { return PREFIX + COUNTER.incrementAndGet(); }

    public abstract String toXML();

    public String getPacketID() { return packetID; }

    public void setPacketID(String packetID) { this.packetID = packetID; }

    public String getTo() { return to; }

    public void setTo(String to) { this.to = to; }

    public String getFrom() { return from; }

    public void setFrom(String from) { this.from = from; }

    public XMPPError getError() { return error; }

    public void setError(XMPPError error) { this.error = error; }

    public void addExtension(PacketExtension extension) { extensions.add(extension); }

    /** Matches the extension object's own element name and namespace. */
    public PacketExtension getExtension(String elementName, String namespace) {
        for (PacketExtension e : extensions) {
            if (elementName.equals(e.getElementName()) && namespace.equals(e.getNamespace())) {
                return e;
            }
        }
        return null;
    }

    /** The id, to and from attributes, each with a leading space, when set. */
    protected String attributesXML() {
        StringBuilder b = new StringBuilder();
        attribute(b, "id", packetID);
        attribute(b, "to", to);
        attribute(b, "from", from);
        return b.toString();
    }

    protected static void attribute(StringBuilder b, String name, String value) {
        if (value != null) {
            b.append(' ').append(name).append("=\"").append(StringUtils.escapeForXML(value)).append('"');
        }
    }

    /** The extensions, then the error, as XML. */
    protected String extensionsXML() {
        StringBuilder b = new StringBuilder();
        for (PacketExtension e : extensions) { b.append(e.toXML()); }
        if (error != null) { b.append(error.toXML()); }
        return b.toString();
    }
}
