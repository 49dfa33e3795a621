/*
 * Carries an attachment payload as text inside a data element of an "x" extension, with an
 * optional type attribute holding a MIME type. The one-argument constructor leaves the MIME type
 * null, which drops the attribute. AttachmentExtensionProvider rebuilds instances from incoming
 * XML.
 */
package org.jivesoftware.smackx.receipt;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class AttachmentExtension implements PacketExtension {

	public static final String ELEMENT_NAME = "x";
	public static final String NAMESPACE = "http://process-one.net/attachement";

	private final String data;
	private final String mime;
	public AttachmentExtension(String data) {
		this(null, data);
	}

	public AttachmentExtension(String mime, String data) {
		this.data=data;
		this.mime=mime;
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
		StringBuilder b = new StringBuilder();
		b.append("<x xmlns=\"http://process-one.net/attachement\">");
		// Example: mime "image/png" and data "abc" give <data type="image/png">abc</data> inside
		// the x element. A null mime gives <data>abc</data>.
		if (mime == null) {
			b.append("<data>");			
		} else {
			b.append("<data type=\"").append(StringUtils.escapeForXML(mime)).append("\">");
		}
		b.append(StringUtils.escapeForXML(data));
		b.append("</data></x>");
		return b.toString();
	}

	public String getData() {
		return data;
	}

	public String getMime() {
		return mime;
	}

}
