// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack.util;

public class StringUtils {

    private StringUtils() { }

    /** Escapes the five XML special characters; null stays null. */
    public static String escapeForXML(String s) {
        if (s == null) { return null; }
        StringBuilder b = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    /** "user" of "user@host/resource"; "" when there is no '@'. */
    public static String parseName(String jid) {
        int at = jid.indexOf('@');
        return at < 0 ? "" : jid.substring(0, at);
    }

    /** "user@host" of "user@host/resource". */
    public static String parseBareAddress(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }

    /** "resource" of "user@host/resource"; "" when there is none. */
    public static String parseResource(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? "" : jid.substring(slash + 1);
    }
}
