/*
 * Builds an EmailQuery from a query element. Attributes are read while the parser still sits on
 * the start tag. The loop then walks forward, collecting the text of every email element until the
 * closing query tag.
 */
package org.jivesoftware.smackx.email;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class EmailQueryProvider implements IQProvider {

	public static final String ELEMENT_NAME = "query";
	public static final String NAMESPACE = "p1:text-one:people";

	@Override
	public IQ parseIQ(XmlPullParser parser) throws Exception {
		EmailQuery emailIQ = new EmailQuery();

		// Seeded as START_TAG because the parser is already on the query start tag. The attribute
		// reads below depend on that position, so they must come before any call to next.
		int eventType = XmlPullParser.START_TAG;
		String name = parser.getName();
		
		emailIQ.setEmail(parser.getAttributeValue("", "email"));
		emailIQ.setOption(parser.getAttributeValue("","op"));
		emailIQ.setErrorAttr(parser.getAttributeValue("", "error"));

		// The end test ignores case when comparing names, and the parser is left on that closing
		// tag.
		while (!(eventType == XmlPullParser.END_TAG && name
				.equalsIgnoreCase(ELEMENT_NAME))) {
			if (eventType == XmlPullParser.START_TAG
					&& parser.getName().equals("email")) {
				emailIQ.addEmail(parser.nextText());
			}
			eventType = parser.next();
			name = parser.getName();
		}

		return emailIQ;
	}

}
