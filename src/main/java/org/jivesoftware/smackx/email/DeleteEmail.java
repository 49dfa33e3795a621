/*
 * An IQ asking for one email address to be deleted. It is written as a self-closing query element
 * in the p1:text-one:people namespace with op fixed to delete.
 */
package org.jivesoftware.smackx.email;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class DeleteEmail extends IQ {

	public static final String ELEMENT_NAME = "query";
	public static final String NAMESPACE = "p1:text-one:people";
	
	private final String email;
	
	public DeleteEmail(String email) {
		this.email = email;
	}
	
	
	public String getElementName() {
		return ELEMENT_NAME;
	}

	public String getNamespace() {
		return NAMESPACE;
	}
	
	public String getEmail() {
		return email;
	}

	@Override
	public String getChildElementXML() {
		// The address is escaped so markup characters in it cannot break the email attribute.
		return "" + String.format("<%s xmlns=\"%s\" email=\"%s\" op=\"delete\"/>\n", ELEMENT_NAME, NAMESPACE, StringUtils.escapeForXML(email));
	}

}
