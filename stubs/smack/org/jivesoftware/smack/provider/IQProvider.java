// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack.provider;

import org.jivesoftware.smack.packet.IQ;
import org.xmlpull.v1.XmlPullParser;

/** Called on the iq child's start tag; the connection then moves the parser on to its end tag. */
public interface IQProvider {

    IQ parseIQ(XmlPullParser parser) throws Exception;
}
