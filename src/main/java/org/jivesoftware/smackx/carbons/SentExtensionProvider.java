/*
 * Reads a carbons "sent" element into a SentExtension. The from and to attributes are taken from
 * the "sent" start tag, and the parser advances until the matching "sent" end tag, with tag names
 * compared case-insensitively.
 */
package org.jivesoftware.smackx.carbons;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class SentExtensionProvider implements PacketExtensionProvider {

    public SentExtensionProvider() {
        super();
    }

    @Override
    public PacketExtension parseExtension(final XmlPullParser parser) throws Exception {
	String name = parser.getName();
	String from = null, to = null;
	// The loop starts as if the parser were on a start tag, so the caller must leave it on the
	// "sent" start tag.
	int eventType = XmlPullParser.START_TAG;
	// read the attributes of the "sent" start tag, then skip to its closing tag
	while (eventType != XmlPullParser.END_TAG || name.equalsIgnoreCase("sent") == false) {
	    if (eventType == XmlPullParser.START_TAG && name.equalsIgnoreCase("sent")) {
		// An absent attribute leaves the value null, which SentExtension then stores as null.
		from = parser.getAttributeValue("", "from");
		to = parser.getAttributeValue("", "to");
	    }
	    eventType = parser.next();
	    name = parser.getName();
	}
        return new SentExtension(from, to);
    }
}
