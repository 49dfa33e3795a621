// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack.util;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Passes each chunk written to its listeners. */
public class ObservableWriter extends Writer {

    private final Writer out;
    private final List<WriterListener> listeners = new CopyOnWriteArrayList<WriterListener>();

    public ObservableWriter(Writer out) { this.out = out; }

    public void addWriterListener(WriterListener l) { listeners.add(l); }

    public void removeWriterListener(WriterListener l) { listeners.remove(l); }

    @Override
    public void write(char[] buf, int off, int len) throws IOException {
        out.write(buf, off, len);
        String s = new String(buf, off, len);
        for (WriterListener l : listeners) { l.write(s); }
    }

    @Override
    public void flush() throws IOException { out.flush(); }

    @Override
    public void close() throws IOException { out.close(); }
}
