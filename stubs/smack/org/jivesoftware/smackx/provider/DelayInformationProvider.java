// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smackx.provider;

import java.text.ParseException;
import java.util.Date;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.xmlpull.v1.XmlPullParser;

/** Parses <x xmlns='jabber:x:delay' stamp='20261212T10:15:30'/>; an unreadable stamp reads as now. */
public class DelayInformationProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        String stamp = parser.getAttributeValue(null, "stamp");
        Date date;
        try {
            date = stamp == null ? new Date() : DelayInformation.stampFormat().parse(stamp);
        } catch (ParseException e) {
            date = new Date();
        }
        int depth = parser.getDepth();
        while (!(parser.getEventType() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            parser.next();
        }
        return new DelayInformation(date);
    }
}
