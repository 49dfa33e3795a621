/*
 * Represents a lowercase username with an optional domain, read from text such as
 * "user@domain/resource" or built directly. Every parse overload reaches the four-argument form,
 * which scans the text and then builds the value through the constructor. The constructor
 * validates the parts again and caches the hash. Any resource is checked but dropped, so equality,
 * ordering and toString cover only username and domain. escape and unescape convert a raw node to
 * and from backslash-hex sequences such as \40 for '@'.
 */
package net.jallelio.textone.model;

public class JID implements java.lang.Comparable {

    /**
     * A null argument raises IllegalArgumentException rather than JIDParseException.
     */
    public static JID parse(String jid) throws JIDParseException {
        if (jid == null)
            throw new IllegalArgumentException("jid");
        return parse(jid, 0, jid.length());
    }

    /**
     * A JID without an '@' part gets defaultDomain, which the constructor must accept as a valid
     * domain or it throws IllegalArgumentException.
     */
    public static JID parse(String jid, String defaultDomain) throws JIDParseException {
        if (jid == null)
            throw new IllegalArgumentException("jid");
        return parse(jid, 0, jid.length(), defaultDomain);
    }

    /**
     * Reads only the range from start (inclusive) to end (exclusive), with no default domain.
     */
    public static JID parse(String cid, int start, int end) throws JIDParseException {
        return parse(cid, start, end, null);
    }

    public static JID parse(String jid, int start, int end, String defaultDomain)
            throws JIDParseException {
        if (jid == null)
            throw new IllegalArgumentException("jid");
        int i = start;
        for (; i < end; i++) {
            if (jid.charAt(i) != ' ')
                break;
        }
        // An empty range, or one holding only spaces, fails here.
        if (i == end)
            throw new JIDParseException("Empty string");
        StringBuffer username = new StringBuffer();
        for (; i < end; i++) {
            if (!isValidUsernameChar(jid.charAt(i)))
                break;
            username.append(Character.toLowerCase(jid.charAt(i)));
        }
        // The username is required, so text starting with '@' or any other disallowed character
        // fails.
        if (username.length() == 0)
            throw new JIDParseException("Couldn't parse node");
        StringBuffer domain = null;
        // The '@' is consumed only when it directly follows the username. An '@' with no valid
        // domain characters after it leaves an empty domain, not a null one.
        if (i < end && jid.charAt(i) == '@') {
            i++;
            domain = new StringBuffer();
            for (; i < end; i++) {
                if (!isValidDomainChar(jid.charAt(i)))
                    break;
                domain.append(Character.toLowerCase(jid.charAt(i)));
            }
        }
        // The resource accepts any non-space character, including '@' and '/', so it runs up to
        // the first space.
        if (i < end && jid.charAt(i) == '/') {
            i++;
            for (; i < end; i++) {
                if (!isValidResourceChar(jid.charAt(i)))
                    break;
            }
        }
        for (; i < end; i++) {
            if (jid.charAt(i) != ' ')
                break;
        }
        // Whatever stopped a scan, other than trailing spaces, lands here; e.g. "bob#x" stops at
        // '#' and fails.
        if (i != end)
            throw new JIDParseException("Extra characters in JID");
        // Without '@', the default domain is used, and it may be null.
        if (domain == null)
            return new JID(username.toString(), defaultDomain);
        else
            return new JID(username.toString(), domain.toString());
    }

    /**
     * Also allows backslash, which lets escaped sequences such as \40 appear in a username.
     */
    private static boolean isValidUsernameChar(char c) {
        return isLetterOrDigit(c) || c == '\\' || c == '.' || c == '_' || c == '-'
                || isExtendedLetter(c);
    }

    private static boolean isValidResourceChar(char c) {
        return c != ' ';
    }

    private static boolean isValidDomainChar(char c) {
        return isLetterOrDigit(c) || c == '.' || c == '-';
    }

    private static boolean isLetterOrDigit(char c) {
        return ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || ('0' <= c && c <= '9');
    }

    /**
     * Accepts code points 0xC0 to 0xFF except 0xD7, 0xD8, 0xF7 and 0xF8. Domains do not accept
     * these.
     */
    private static boolean isExtendedLetter(char c) {
        return 0xc0 <= c && c <= 0xff && c != 0xd7 && c != 0xd8 && c != 0xf7 && c != 0xf8;
    }

    public JID(String username) {
        this(username, null);
    }

    /**
     * Both parts are lowercased, so inputs differing only in case become equal objects, and the
     * hash is computed once from the lowercased values.
     */
    public JID(String username, String domain) {
        if (!isValidUsername(username))
            throw new IllegalArgumentException("username");
        this.username = username.toLowerCase();
        if (!isValidDomain(domain))
            throw new IllegalArgumentException("domain");
        this.domain = domain == null ? null : domain.toLowerCase();
        // The XOR of both hashes keeps hashCode consistent with equals, which compares the same
        // lowercased fields.
        if (this.domain == null)
            this.hash = this.username.hashCode();
        else
            this.hash = this.username.hashCode() ^ this.domain.hashCode();
    }

    /**
     * Null, or any disallowed character, is invalid. The empty string passes here, unlike in
     * parse.
     */
    private static boolean isValidUsername(String username) {
        if (username == null)
            return false;
        int i = 0;
        int length = username.length();
        for (; i < length; i++)
            if (!isValidUsernameChar(username.charAt(i)))
                break;
        return i == length;
    }

    /**
     * Null is allowed and means no domain. An empty string also passes.
     */
    private static boolean isValidDomain(String domain) {
        if (domain == null)
            return true;
        int i = 0;
        int length = domain.length();
        for (; i < length; i++)
            if (!isValidDomainChar(domain.charAt(i)))
                break;
        return i == length;
    }

    /**
     * Orders by username, then by domain, with a missing domain before any present one: "bob" <
     * "bob@a" < "bob@b". A non-JID argument raises IllegalArgumentException.
     */
    public int compareTo(Object obj) {
        if (!(obj instanceof JID))
            throw new IllegalArgumentException("obj");
        JID other = (JID) obj;
        int result = username.compareTo(other.username);
        if (result != 0)
            return result;
        if (domain == null)
            return other.domain != null ? -1 : 0;
        return other.domain == null ? 1 : domain.compareTo(other.domain);
    }

    /**
     * Equality goes through compareTo, so it agrees with the ordering and with hashCode.
     */
    public boolean equals(Object obj) {
        return !(obj instanceof JID) ? false : compareTo(obj) == 0;
    }

    public int hashCode() {
        return hash;
    }

    /**
     * Gives "username@domain", or the bare username when there is no domain.
     */
    public String toString() {
        return domain != null ? (new StringBuffer()).append(username).append("@").append(domain)
                .toString() : username;
    }

    public String getUsername() {
        return username;
    }

    /**
     * For example, a stored "a\20b" comes back as "a b".
     */
    public String getUnescapedUsername() {
        return unescape(username);
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Replaces each of " & ' / : < > @ \ and space with a backslash plus two lowercase hex digits,
     * so "a b@c" becomes "a\20b\40c". Other characters pass unchanged, and null returns null.
     */
    public static String escape(String node) {
        if (node == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer(node.length() + 8);
        for (int i = 0, n = node.length(); i < n; i++) {
            char c = node.charAt(i);
            switch (c) {
                case 34: // '"'
                    buf.append("\\22");
                    break;

                case 38: // '&'
                    buf.append("\\26");
                    break;

                case 39: // '\''
                    buf.append("\\27");
                    break;

                case 47: // '/'
                    buf.append("\\2f");
                    break;

                case 58: // ':'
                    buf.append("\\3a");
                    break;

                case 60: // '<'
                    buf.append("\\3c");
                    break;

                case 62: // '>'
                    buf.append("\\3e");
                    break;

                case 64: // '@'
                    buf.append("\\40");
                    break;

                case 92: // '\\'
                    buf.append("\\5c");
                    break;

                default:
                    if (c == ' ')
                        buf.append("\\20");
                    else
                        buf.append(c);
                    break;
            }
        }
        return buf.toString();
    }

    /**
     * A backslash followed by one of the ten known codes becomes the original character, and the
     * loop skips the two code characters. Any other backslash, including one too near the end, is
     * copied as is, so "a\99" stays "a\99". Uppercase codes such as \2F are not recognised.
     */
    public static String unescape(String node) {
        if (node == null)
            return null;
        char nodeChars[] = node.toCharArray();
        StringBuffer buf = new StringBuffer(nodeChars.length);
        for (int i = 0, n = nodeChars.length; i < n; i++) {
            char c = node.charAt(i);
            // i + 2 < n ensures both code characters exist before they are read.
            if (c == '\\' && i + 2 < n) {
                char c2 = nodeChars[i + 1];
                char c3 = nodeChars[i + 2];
                if (c2 == '2') {
                    switch (c3) {
                        case 48: // '0'
                            buf.append(' ');
                            i += 2;
                            continue;

                        case 50: // '2'
                            buf.append('"');
                            i += 2;
                            continue;

                        case 54: // '6'
                            buf.append('&');
                            i += 2;
                            continue;

                        case 55: // '7'
                            buf.append('\'');
                            i += 2;
                            continue;

                        case 102: // 'f'
                            buf.append('/');
                            i += 2;
                            continue;
                    }
                } else if (c2 == '3') {
                    switch (c3) {
                        case 97: // 'a'
                            buf.append(':');
                            i += 2;
                            continue;

                        case 99: // 'c'
                            buf.append('<');
                            i += 2;
                            continue;

                        case 101: // 'e'
                            buf.append('>');
                            i += 2;
                            continue;
                    }
                } else if (c2 == '4') {
                    if (c3 == '0') {
                        buf.append("@");
                        i += 2;
                        continue;
                    }
                } else if (c2 == '5' && c3 == 'c') {
                    buf.append("\\");
                    i += 2;
                    continue;
                }
            }
            // not a known escape sequence: keep the character as is
            buf.append(c);
        }

        return buf.toString();
    }

    /**
     * Keeps the input order. A null array or element throws NullPointerException.
     */
    public static String[] toStringArray(JID[] jids) {
        String[] strings = new String[jids.length];
        for (int i = 0; i < jids.length; i++)
            strings[i] = jids[i].toString();
        return strings;
    }

    private final String username;
    private final String domain;
    /**
     * Computed once in the constructor from the final username and domain.
     */
    private final transient int hash;

}
