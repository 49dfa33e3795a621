/*
 * A self-closing received element in the receipts namespace with an id attribute. toXML writes it,
 * and ReceivedExtensionProvider rebuilds it from parsed XML.
 */
package org.jivesoftware.smackx.receipt;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class ReceivedExtension implements PacketExtension {

	public static final String ELEMENT_NAME = "received";
	public static final String NAMESPACE = "urn:xmpp:receipts";

	private final String id;

	public ReceivedExtension(String id) {
		this.id = id;
	}
	
	@Override
	public String getElementName() {
		return ELEMENT_NAME;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
		// Only the id goes through the placeholder and is escaped, so an id like a"1 is written as
		// a&quot;1.
		return String.format("<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\" id=\"%s\"/>\n", StringUtils.escapeForXML(id));
	}
	
	public String getId() {
		return id;
	}

}
