// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

/** Queues the incoming packets its filter accepts until cancel(). */
public class PacketCollector {

    private final XMPPConnection connection;
    private final PacketFilter filter;
    /**
     * Unbounded, unlike Smack, whose collector drops its oldest packet once it is full.
     */
    private final BlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();

    PacketCollector(XMPPConnection connection, PacketFilter filter) {
        this.connection = connection;
        this.filter = filter;
    }

    void offer(Packet packet) {
        if (filter.accept(packet)) {
            queue.add(packet);
        }
    }

    /** The next packet, or null when none came within timeout milliseconds. */
    public Packet nextResult(long timeout) {
        try {
            return queue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public void cancel() { connection.removeCollector(this); }
}
