/*
 * Consumes a request element by skipping any content up to its closing tag, then returns a new
 * ReceiptExtension. Nothing from the element is kept.
 */
package org.jivesoftware.smackx.receipt;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class ReceiptExtensionProvider implements PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		int eventType = XmlPullParser.START_TAG;
		String name = parser.getName();
		// The loop ends with the parser on the closing tag named request, compared ignoring case.
		while (!(eventType == XmlPullParser.END_TAG && name.equalsIgnoreCase("request"))) {
			eventType = parser.next();
			name = parser.getName();
		}
		return new ReceiptExtension();
	}

}
