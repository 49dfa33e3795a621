/*
 * Walks an addresses element and collects the jid attribute of every address child with any
 * resource part removed. It returns these as the to list of an AddressesPacketExtension, stopping
 * on the closing addresses tag.
 */
package org.jivesoftware.smackx.receipt;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses an addresses element, keeping the bare JID of each address.
 */
public class AddressesExtensionProvider implements PacketExtensionProvider {

	public static final String ELEMENT_NAME = "addresses";
	public static final String NAMESPACE = "http://jabber.org/protocol/address";

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		// The first call to next moves past the addresses start tag itself.
		int eventType = parser.next();
		String name = parser.getName();
		List<String> tmp = new ArrayList<String>();
		while (!(eventType == XmlPullParser.END_TAG && name.equalsIgnoreCase(ELEMENT_NAME))) {

			// The type attribute is not checked, so every address child counts. The name null
			// check covers text events, which have no name.
			if (eventType == XmlPullParser.START_TAG && name != null && name.equals("address")) {
				String jid = parser.getAttributeValue("", "jid");
				if (jid != null) {
					// Example: "user@host/phone" has its slash at index 9, so "user@host" is kept.
					// A JID with no slash is kept whole, and address elements without a jid
					// attribute are skipped.
					int i = jid.indexOf('/');
					tmp.add(i > -1 ? jid.substring(0, i) : jid);
				}
			}
			eventType = parser.next();
			name = parser.getName();
		}
		String[] tos = tmp.toArray(new String[tmp.size()]);
		return new AddressesPacketExtension(tos);
	}

}
