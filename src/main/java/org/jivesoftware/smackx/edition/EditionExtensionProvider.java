/*
 * Reads an edition extension from a parser positioned on its start tag. It returns an
 * EditionExtension whose code stays null when the expected x or code element is not where it
 * looks.
 */
package org.jivesoftware.smackx.edition;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class EditionExtensionProvider implements PacketExtensionProvider {

	

	@Override
	public PacketExtension parseExtension(XmlPullParser parser)
			throws Exception {
		String code = null;
		if (!parser.getName().equals("x")) {
			return new EditionExtension(code);
		}
		// Steps to the first child tag. After the code text is read, nextTag moves onto the
		// closing x tag, so the parser ends on the extension's end.
		parser.nextTag();
		if (!parser.getName().equals("code")) {
			return new EditionExtension(code);
		}
		code = parser.nextText();
		parser.nextTag();
		return new EditionExtension(code);
	}

}
