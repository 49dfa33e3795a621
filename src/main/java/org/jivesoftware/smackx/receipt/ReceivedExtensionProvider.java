/*
 * Reads the id attribute of a received element and advances to its closing tag. It returns a
 * ReceivedExtension whose id is empty when no value was found.
 */
package org.jivesoftware.smackx.receipt;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class ReceivedExtensionProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		int eventType = XmlPullParser.START_TAG;
		String name = parser.getName();
		String id = null;
		while (!(eventType == XmlPullParser.END_TAG && name.equalsIgnoreCase(ReceivedExtension.ELEMENT_NAME))) {
			// Read before each step; for a self-closing element this happens once, on the start
			// tag.
			id = parser.getAttributeValue("", "id");
			eventType = parser.next();
			name = parser.getName();
		}
		return new ReceivedExtension(id != null ? id : "");
	}

}
