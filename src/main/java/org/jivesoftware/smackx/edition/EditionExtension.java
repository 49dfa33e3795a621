/*
 * Wraps a single code string as an "x" packet extension in the edition namespace.
 * EditionExtensionProvider builds it from incoming XML, and toXML writes it back out with the code
 * as the only child element.
 */
package org.jivesoftware.smackx.edition;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class EditionExtension implements PacketExtension {

	public static final String ELEMENT_NAME = "x";
	public static final String NAMESPACE = "http://process-one.net/edition";

	/**
	 * May be null, for example when the provider finds no code element; toXML then writes an empty
	 * code element.
	 */
	private final String code;

	public EditionExtension(String code) {
		this.code = code;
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
		return String.format("<x xmlns=\"http://process-one.net/edition\"><code>%s</code></x>", code != null ? StringUtils.escapeForXML(code) : "");
	}

	public String getCode() {
		return code;
	}

}
