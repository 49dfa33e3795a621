// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack.packet;

/** A child element of a stanza, written with toXML() and found again by name and namespace. */
public interface PacketExtension {

    String getElementName();

    String getNamespace();

    String toXML();
}
