package org.jivesoftware.smackx.carbons;

import org.jivesoftware.smack.packet.PacketExtension;

/**
 * Extension for the carbons "sent" element, holding the from and to of a message this account sent
 * elsewhere.
 */
public class SentExtension implements PacketExtension {

    /**
     * XML sub-document root element name.
     */
    public static final String ELEMENT_NAME = "sent";

    /**
     * Carbons namespace constant.
     */
    public static final String NAMESPACE = "urn:xmpp:carbons:0";

	private final String from;
	private final String to;

    /**
     * @param from value of the from attribute
     * @param to value of the to attribute
     */
    public SentExtension(final String from, final String to) {
        this.from = from;
        this.to = to;
    }


    /* (non-Javadoc)
     * @see org.jivesoftware.smack.packet.PacketExtension#getElementName()
     */
    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    /* (non-Javadoc)
     * @see org.jivesoftware.smack.packet.PacketExtension#getNamespace()
     */
    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /* (non-Javadoc)
     * @see org.jivesoftware.smack.packet.PacketExtension#toXML()
     */
    @Override
    public String toXML() {
        // Values are written without escaping, so quotes or ampersands in from or to would make
        // the XML invalid.
        final StringBuilder b = new StringBuilder();
        b.append("<");
        b.append(ELEMENT_NAME);
        b.append(" xmlns=\"");
        b.append(NAMESPACE);
        b.append("\"");
        b.append(" from=\"");
        b.append(from);
        b.append("\"");
        b.append(" to=\"");
        b.append(to);
        b.append("\"");
        b.append("/>");
        return b.toString();
    }

    public String getFrom() {
		return from;
	}

    public String getTo() {
		return to;
	}

}
