/*
 * Logs one Smack connection's XMPP traffic and connection events through java.util.logging. The
 * constructor wraps the given reader and writer in observable wrappers whose listeners log every
 * chunk read or written at FINE, tagged with the connection's hash code. Smack gets these wrappers
 * from getReader and getWriter, and newConnectionReader and newConnectionWriter move the same
 * listeners onto wrappers around replacement streams. A packet listener logs parsed incoming
 * packets only while printInterpreted is set. userHasLogged adds a connection listener that logs
 * closes, errors and reconnection steps.
 */
package net.jallelio.textone.utils;

import java.io.Reader;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.debugger.SmackDebugger;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.ObservableReader;
import org.jivesoftware.smack.util.ObservableWriter;
import org.jivesoftware.smack.util.ReaderListener;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.WriterListener;

public class JULSmackDebugger
  implements SmackDebugger
{
  private Connection connection = null;

  private Writer writer;
  private Reader reader;

  private ReaderListener readerListener;
  private WriterListener writerListener;
  private PacketListener listener = null;
  private ConnectionListener connListener = null;

  /**
   * Shared by every instance, so the level set in createDebug applies to all of them; handlers
   * attached elsewhere can still filter FINE output.
   */
  private static final Logger logger = Logger.getLogger("LogOneXMPP");
  /**
   * Static, so it switches packet logging for all instances at once; it is read on each packet
   * rather than captured at construction.
   */
  public static boolean printInterpreted = false;

  public JULSmackDebugger(Connection connection, Writer writer, Reader reader) {
    this.connection = connection;
    this.writer = writer;
    this.reader = reader;
    createDebug();
  }

  private void createDebug()
  {
    logger.setLevel(Level.ALL);

    ObservableReader debugReader = new ObservableReader(this.reader);
    this.readerListener = new ReaderListener() {
      public void read(String str) {
        JULSmackDebugger.logger.fine(String.format("Received (%s): %s", new Object[]{Integer.valueOf(JULSmackDebugger.this.connection.hashCode()), str}));
      }
    };
    debugReader.addReaderListener(this.readerListener);

    ObservableWriter debugWriter = new ObservableWriter(this.writer);
    this.writerListener = new WriterListener() {
      public void write(String str) {
        JULSmackDebugger.logger.fine(String.format("Sent (%s): %s", new Object[]{Integer.valueOf(JULSmackDebugger.this.connection.hashCode()), str}));
      }
    };
    debugWriter.addWriterListener(this.writerListener);

    // After this the fields hold only the observable wrappers. getReader and getWriter hand these
    // out, and the casts in newConnectionReader and newConnectionWriter rely on it.
    this.reader = debugReader;
    this.writer = debugWriter;

    // Returned by getReaderListener; it does nothing unless printInterpreted is true, because the
    // raw text is already logged by the reader wrapper.
    this.listener = new PacketListener() {
      public void processPacket(Packet packet) {
        if (printInterpreted) JULSmackDebugger.logger.fine(String.format("Received packet (%s): %s", new Object[]{Integer.valueOf(JULSmackDebugger.this.connection.hashCode()), packet.toXML()})); 
      } };

    // Created here but attached to the connection only in userHasLogged, so events before login
    // are not logged by it.
    this.connListener = new ConnectionListener()
    {
      public void connectionClosed() {
        JULSmackDebugger.logger.info(String.format("Connection closed (%s)", new Object[]{Integer.valueOf(JULSmackDebugger.this.connection.hashCode())}));
      }
      public void connectionClosedOnError(Exception e) {
        JULSmackDebugger.logger.log(Level.WARNING, String.format("Connection closed due to an exception (%s)", new Object[]{Integer.valueOf(JULSmackDebugger.this.connection.hashCode())}), e);
      }
      public void reconnectionFailed(Exception e) {
        JULSmackDebugger.logger.log(Level.WARNING, String.format("Reconnection failed due to an exception (%s)", new Object[]{Integer.valueOf(JULSmackDebugger.this.connection.hashCode())}), e);
      }
      public void reconnectionSuccessful() {
        JULSmackDebugger.logger.info(String.format("Connection reconnected (%s)", new Object[]{Integer.valueOf(JULSmackDebugger.this.connection.hashCode())}));
      }
      public void reconnectingIn(int seconds) {
        JULSmackDebugger.logger.info(String.format("Connection (%s) will reconnect in %d seconds", new Object[]{Integer.valueOf(JULSmackDebugger.this.connection.hashCode()), Integer.valueOf(seconds)}));
      }
    };
  }

  /**
   * Detaches the shared listener from the old wrapper so the abandoned stream stops logging, then
   * wraps the new stream with that same listener and returns the wrapper for Smack to use.
   */
  public Reader newConnectionReader(Reader newReader)
  {
    ((ObservableReader)this.reader).removeReaderListener(this.readerListener);
    ObservableReader debugReader = new ObservableReader(newReader);
    debugReader.addReaderListener(this.readerListener);
    this.reader = debugReader;
    return this.reader;
  }

  /**
   * Mirrors newConnectionReader for the outgoing side: the old wrapper loses the listener and the
   * new stream gets a fresh wrapper carrying it.
   */
  public Writer newConnectionWriter(Writer newWriter)
  {
    ((ObservableWriter)this.writer).removeWriterListener(this.writerListener);
    ObservableWriter debugWriter = new ObservableWriter(newWriter);
    debugWriter.addWriterListener(this.writerListener);
    this.writer = debugWriter;
    return this.writer;
  }

  public void userHasLogged(String user)
  {
    // A user whose name part parses as empty counts as anonymous, and then only "@", the service
    // name and the port follow the hash code in the title.
    boolean isAnonymous = "".equals(StringUtils.parseName(user));
    String title = "User logged (" + this.connection.hashCode() + "): " + ((isAnonymous) ? "" : StringUtils.parseBareAddress(user)) + "@" + this.connection.getServiceName() + ":" + this.connection.getPort();

    title = title + "/" + StringUtils.parseResource(user);
    logger.fine(title);

    this.connection.addConnectionListener(this.connListener);
  }

  public Reader getReader()
  {
    return this.reader;
  }

  public Writer getWriter()
  {
    return this.writer;
  }

  public PacketListener getReaderListener()
  {
    return this.listener;
  }

  public PacketListener getWriterListener()
  {
    // No listener is supplied for outgoing packets; sent text is logged only through the writer
    // wrapper.
    return null;
  }
}
