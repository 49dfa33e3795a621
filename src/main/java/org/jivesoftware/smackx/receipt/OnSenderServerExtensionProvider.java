/*
 * Reads the server attribute of an on-sender-server element and advances the parser to its closing
 * tag. It returns an OnSenderServerExtension with an empty server when no value was found.
 */
package org.jivesoftware.smackx.receipt;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class OnSenderServerExtensionProvider implements
		PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		int eventType = XmlPullParser.START_TAG;
		String name = parser.getName();
		String host = null;
		while (!(eventType == XmlPullParser.END_TAG && name.equalsIgnoreCase(OnSenderServerExtension.ELEMENT_NAME))) {
			// Read before each step; for a self-closing element the loop runs once, taking the
			// attribute from the start tag before the end event stops it.
			host = parser.getAttributeValue("", "server");
			eventType = parser.next();
			name = parser.getName();
		}
		return new OnSenderServerExtension(host != null ? host : "");
	}

}
