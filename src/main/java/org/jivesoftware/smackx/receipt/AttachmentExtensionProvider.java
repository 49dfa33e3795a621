/*
 * Reads an attachment extension. It steps to the data element, takes its type attribute, joins all
 * consecutive text events as the payload, and returns an AttachmentExtension with that MIME type.
 */
package org.jivesoftware.smackx.receipt;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class AttachmentExtensionProvider implements PacketExtensionProvider {

	

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		int next;
		StringBuilder b = new StringBuilder();
		parser.nextTag();
		String mime = parser.getAttributeValue(null, "type");
		next = parser.next();
		// Skip until the data content or an empty data element is reached.
		while(next != XmlPullParser.TEXT && next != XmlPullParser.END_TAG) {
			next = parser.next();
		}
		if (next != XmlPullParser.END_TAG) {
			int[] holderForStartAndLength = new int[2];

			// Text can arrive as several TEXT events, so chunks are appended until another event
			// type appears. getTextCharacters puts the offset and length of each chunk into the
			// holder array.
			while (next == XmlPullParser.TEXT) {

				char[] text = parser.getTextCharacters(holderForStartAndLength);

				if (text == null) {
					break;
				}

				b.append(text, holderForStartAndLength[0],
						holderForStartAndLength[1]);

				next = parser.next();
			}
			// Moves from the data end tag onto the closing x tag.
			parser.nextTag();
			return new AttachmentExtension(mime, b.toString());
		} else {
			// An empty data element yields empty data with a null MIME type, even if a type
			// attribute was read.
			return new AttachmentExtension("");
		}
	}

}
