// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack;

import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/** In-band registration (jabber:iq:register); each attribute is sent as an extra child element. */
public class AccountManager {

    private final XMPPConnection connection;

    AccountManager(XMPPConnection connection) { this.connection = connection; }

    /** On a stream that is not authenticated; it stays so (log in afterwards). */
    public void createAccount(String username, String password, Map<String, String> attributes) throws XMPPException {
        register(XMPPConnection.credentials(username, password), attributes);
    }

    public void changePassword(String newPassword, Map<String, String> attributes) throws XMPPException {
        register(XMPPConnection.credentials(StringUtils.parseName(connection.getUser()), newPassword), attributes);
    }

    public void deleteAccount(Map<String, String> attributes) throws XMPPException {
        register("<remove/>", attributes);
    }

    private void register(String fields, Map<String, String> attributes) throws XMPPException {
        StringBuilder b = new StringBuilder("<query xmlns=\"jabber:iq:register\">").append(fields);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            b.append('<').append(a.getKey()).append('>').append(StringUtils.escapeForXML(a.getValue()))
                    .append("</").append(a.getKey()).append('>');
        }
        b.append("</query>");
        connection.request(XMPPConnection.iq(IQ.Type.SET, connection.getServiceName(), b.toString()));
    }
}
