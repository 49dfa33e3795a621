// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Message extends Packet {

    public enum Type {
        normal, chat, error;

        /** Unknown or missing types read as normal. */
        public static Type fromString(String s) {
            for (Type t : values()) {
                if (t.name().equals(s)) {
                    return t;
                }
            }
            return normal;
        }
    }

    private Type type = Type.normal;
    private String subject;
    private String body;

    public Message() { }

    public Message(String to, Type type) {
        setTo(to);
        this.type = type;
    }

    public Type getType() { return type; }

    public void setType(Type type) { this.type = type; }

    public String getSubject() { return subject; }

    public void setSubject(String subject) { this.subject = subject; }

    public String getBody() { return body; }

    public void setBody(String body) { this.body = body; }

    @Override
    public String toXML() {
        StringBuilder b = new StringBuilder("<message").append(attributesXML());
        attribute(b, "type", type.name());
        b.append('>');
        if (subject != null) { b.append("<subject>").append(StringUtils.escapeForXML(subject)).append("</subject>"); }
        if (body != null) { b.append("<body>").append(StringUtils.escapeForXML(body)).append("</body>"); }
        return b.append(extensionsXML()).append("</message>").toString();
    }
}
