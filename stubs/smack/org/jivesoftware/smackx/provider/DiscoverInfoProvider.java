// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/** For a disco#info query; nothing in the app looks into it, so it gives a plain IQ. */
public class DiscoverInfoProvider implements IQProvider {

    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        return new IQ();
    }
}
