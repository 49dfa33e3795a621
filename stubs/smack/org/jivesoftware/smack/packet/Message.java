// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Message extends Packet {

    public enum Type { normal, chat, error }

    private final Type type;
    private String body;

    public Message(String to, Type type) {
        setTo(to);
        this.type = type;
    }

    public Type getType() { return type; }

    /** The app sends no subject, so its messages never carry one. */
    public String getSubject() { return null; }

    public String getBody() { return body; }

    public void setBody(String body) { this.body = body; }

    @Override
    public String toXML() {
        StringBuilder b = new StringBuilder("<message").append(attributesXML());
        // This stub writes the type attribute even for normal messages, unlike Smack, which omits
        // it then.
        attribute(b, "type", type.name());
        b.append('>');
        if (body != null) { b.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>"); }
        return b.append(extensionsXML()).append("</message>").toString();
    }
}
