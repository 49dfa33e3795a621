// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.packet.DelayInformation;
import org.xmlpull.v1.XmlPullParser;

/** Parses <x xmlns='jabber:x:delay' stamp='20261212T10:15:30'/>. */
public class DelayInformationProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        return new DelayInformation(DelayInformation.stampFormat().parse(parser.getAttributeValue(null, "stamp")));
    }
}
