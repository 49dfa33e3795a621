// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack.util;

public interface WriterListener {

    void write(String str);
}
