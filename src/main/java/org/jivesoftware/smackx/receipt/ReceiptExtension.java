package org.jivesoftware.smackx.receipt;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Receipt request carried by every outgoing message; the recipient answers with a
 * ReceivedExtension holding the message's id.
 */
public class ReceiptExtension implements PacketExtension {

	/**
	 * toXML builds the element from these same constants, so it always agrees with getElementName
	 * and getNamespace.
	 */
	public static final String ELEMENT_NAME = "request";
	public static final String NAMESPACE = "urn:xmpp:receipts";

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
		// No attributes and no content: a single self-closing element.
		return "<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\"/>";
	}

}
