/*
 * Serializes one self-closing on-sender-server element in the receipts namespace, with the escaped
 * server string in its server attribute. OnSenderServerExtensionProvider creates it from parsed
 * XML and substitutes an empty string when the attribute is absent.
 */
package org.jivesoftware.smackx.receipt;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Receipt extension carrying a server name in its server attribute.
 */
public class OnSenderServerExtension implements PacketExtension {

	public static final String ELEMENT_NAME = "on-sender-server";
	public static final String NAMESPACE = "urn:xmpp:receipts";
	
	private final String server;
	
	public OnSenderServerExtension(String server) {
		this.server = server;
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
		// The element name and namespace are concatenated into the format string, so only the
		// server value passes through %s. Escaping that value keeps a quote in it from ending the
		// attribute early.
		return String.format("<" + ELEMENT_NAME + " xmlns=\"" + NAMESPACE + "\" server=\"%s\"/>\n", StringUtils.escapeForXML(server));
	}
	
	public String getServer() {
		return server;
	}

}
