// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack;

public class SmackConfiguration {

    private static volatile int packetReplyTimeout = 5000;

    private SmackConfiguration() { }

    /** How long, in milliseconds, a request waits for its answer. */
    public static int getPacketReplyTimeout() { return packetReplyTimeout; }

    public static void setPacketReplyTimeout(int timeout) { packetReplyTimeout = timeout; }

    /** Ignored: this stand-in sends no keep-alives of its own. */
    public static void setKeepAliveInterval(int interval) { }
}
