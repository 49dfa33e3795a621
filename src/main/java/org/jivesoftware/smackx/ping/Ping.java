package org.jivesoftware.smackx.ping;

import org.jivesoftware.smack.packet.IQ;

/**
 * IQ get request that pings the server (urn:xmpp:ping); the server answers with an empty result.
 */
public class Ping extends IQ {

    public Ping() {
        super();
        // A ping is always a get request; the server answers with an empty result.
        setType(Type.GET);
    }

    @Override
    public String getChildElementXML() {
        // Fixed payload with no attributes besides the namespace.
        return "<ping xmlns=\"urn:xmpp:ping\"/>";
    }
}
