// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smackx.packet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.PacketExtension;

/** The jabber:x:delay stamp of a message the server had queued: when it was first sent. */
public class DelayInformation implements PacketExtension {

    private final Date stamp;

    public DelayInformation(Date stamp) { this.stamp = stamp; }

    /** yyyyMMdd'T'HH:mm:ss in UTC. */
    public static SimpleDateFormat stampFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    public Date getStamp() { return stamp; }

    @Override
    public String getElementName() { return "x"; }

    @Override
    public String getNamespace() { return "jabber:x:delay"; }

    @Override
    public String toXML() { return "<x xmlns=\"jabber:x:delay\" stamp=\"" + stampFormat().format(stamp) + "\"/>"; }
}
