/*
 * Holds an array of recipient JIDs and writes each as an address element of type to inside an
 * addresses element. AddressesExtensionProvider produces it from incoming XML, and setTos can
 * replace the array after construction.
 */
package org.jivesoftware.smackx.receipt;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Addresses element listing the "to" recipients of a message.
 */
public class AddressesPacketExtension implements PacketExtension {

	public static final String ELEMENT_NAME = "addresses";
	public static final String NAMESPACE = "http://process-one.net/multicast";

	/**
	 * Stored and returned as-is, so later changes a caller makes to the array appear in later
	 * toXML output.
	 */
	private String[] tos;

	public AddressesPacketExtension(String[] tos) {
		this.tos = tos;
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
		StringBuilder tmp = new StringBuilder();
		tmp.append("<addresses xmlns=\"http://jabber.org/protocol/address\">");
		// An empty array gives an addresses element with no children. Each JID is escaped before
		// going into the jid attribute.
		for (String to : tos) {
			tmp.append("<address type=\"to\" jid=\"");
			tmp.append(StringUtils.escapeForXML(to));
			tmp.append("\"/>");
		}
		tmp.append("</addresses>\n");
		return tmp.toString();
	}

	public String[] getTos() {
		return tos;
	}

	public void setTos(String[] tos) {
		this.tos = tos;
	}

}
