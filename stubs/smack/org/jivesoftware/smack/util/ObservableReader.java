// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack.util;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Passes each chunk read to its listeners. */
public class ObservableReader extends Reader {

    private final Reader in;
    private final List<ReaderListener> listeners = new CopyOnWriteArrayList<ReaderListener>();

    public ObservableReader(Reader in) { this.in = in; }

    public void addReaderListener(ReaderListener l) { listeners.add(l); }

    public void removeReaderListener(ReaderListener l) { listeners.remove(l); }

    @Override
    public int read(char[] buf, int off, int len) throws IOException {
        int n = in.read(buf, off, len);
        if (n > 0) {
            String s = new String(buf, off, n);
            for (ReaderListener l : listeners) { l.read(s); }
        }
        return n;
    }

    @Override
    public void close() throws IOException { in.close(); }
}
