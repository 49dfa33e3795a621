// Stand-in for the TextOne chat server, which can't be had here: a tiny XML element and an
// incremental reader for the subset of XML the client writes (tags, attributes, text, entities).
package net.jallelio.textone.server;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One XML element: name, attributes in order, children (Element or String text). */
final class Element {
    final String name;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Object> children = new ArrayList<>();

    Element(String name) {
        this.name = name;
    }

    String attr(String key) {
        return attrs.get(key);
    }

    /** First child element with this name (any child when childName is null), or null. */
    Element child(String childName) {
        for (Object o : children) {
            if (o instanceof Element e && (childName == null || e.name.equals(childName))) {
                return e;
            }
        }
        return null;
    }

    /** Text of the named child, or null when there is no such child. */
    String childText(String childName) {
        Element e = child(childName);
        if (e == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (Object o : e.children) {
            if (o instanceof String s) {
                b.append(s);
            }
        }
        return b.toString().trim();
    }

    /** A copy with one attribute set; the children are shared. */
    Element with(String key, String value) {
        Element e = new Element(name);
        e.attrs.putAll(attrs);
        e.attrs.put(key, value);
        e.children.addAll(children);
        return e;
    }

    String toXML() {
        return toXML("");
    }

    /** Serializes the element with the raw XML extra appended as its last child. */
    String toXML(String extra) {
        StringBuilder b = new StringBuilder("<").append(name);
        attrs.forEach((k, v) -> b.append(' ').append(k).append("='").append(escape(v)).append('\''));
        if (children.isEmpty() && extra.isEmpty()) {
            return b.append("/>").toString();
        }
        b.append('>');
        for (Object o : children) {
            b.append(o instanceof Element e ? e.toXML() : escape((String) o));
        }
        return b.append(extra).append("</").append(name).append('>').toString();
    }

    static String escape(String s) {
        StringBuilder b = new StringBuilder();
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

    /** Undoes the client's escaping: the five predefined entities (&amp; last). */
    static String unescape(String s) {
        // Only the five predefined entities are decoded here; numeric character references such as
        // &#38; stay as they are, whereas an XML parser decodes them.
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /** Reads the top-level children of an XMPP stream one at a time, without reading ahead. */
    static final class Parser {
        private final Reader in;
        private final char[] buf = new char[4096];
        private int pos;
        private int len;

        Parser(Reader in) {
            this.in = in;
        }

        /**
         * The next top-level element; the stream:stream start tag comes as an empty element.
         * Null once </stream:stream> is read; EOFException when the socket closes first.
         */
        Element next() throws IOException {
            while (true) {
                text();
                Object o = tag();
                if (o instanceof Element e) {
                    return e;
                }
                if ("/stream:stream".equals(o)) {
                    return null;
                }
            }
        }

        private int read() throws IOException {
            if (pos == len) {
                len = in.read(buf, 0, buf.length);
                pos = 0;
                if (len <= 0) {
                    len = 0;
                    throw new EOFException();
                }
            }
            return buf[pos++];
        }

        /** Reads text up to and including the next '<'; returns it unescaped. */
        private String text() throws IOException {
            StringBuilder b = new StringBuilder();
            for (int c = read(); c != '<'; c = read()) {
                b.append((char) c);
            }
            return unescape(b.toString());
        }

        /**
         * Reads a tag whose '<' was just read (the client escapes '>' in attribute values): a start
         * tag gives its Element (with its children read, except for stream:stream), an end tag
         * gives "/name", the <?xml ...?> declaration gives null.
         */
        private Object tag() throws IOException {
            // Comments and CDATA sections are not recognized; they are read as if they were start
            // tags, whereas XML treats them as non-element content.
            StringBuilder raw = new StringBuilder();
            for (int c = read(); c != '>'; c = read()) {
                raw.append((char) c);
            }
            String s = raw.toString();
            if (s.startsWith("?")) {
                return null;
            }
            if (s.startsWith("/")) {
                return s;
            }
            boolean empty = s.endsWith("/");
            if (empty) {
                s = s.substring(0, s.length() - 1);
            }
            int i = 0;
            while (i < s.length() && !Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            Element e = new Element(s.substring(0, i));
            while (true) {
                int eq = s.indexOf('=', i);
                if (eq < 0) {
                    break;
                }
                String key = s.substring(i, eq).trim();
                int open = eq + 1;
                int close = s.indexOf(s.charAt(open), open + 1);
                e.attrs.put(key, unescape(s.substring(open + 1, close)));
                i = close + 1;
            }
            if (empty || e.name.equals("stream:stream")) {
                return e;
            }
            while (true) {
                String t = text();
                if (!t.isEmpty()) {
                    e.children.add(t);
                }
                if (!(tag() instanceof Element child)) {
                    return e; // its end tag
                }
                e.children.add(child);
            }
        }
    }
}
