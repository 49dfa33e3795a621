/*
 * Holds one conversation's CID, its participants, its grouped messages and a total message count.
 * The vectors are kept by reference, so changes made through the getters or by the caller are
 * shared.
 */
package net.jallelio.textone.model;

import java.util.Vector;

public class Conversation {
    private final CID cid;
    private final int totalCount;
    private final Vector groupedMessages;
    private final Vector participants;

    public Conversation(
            CID cid,
            Vector participants,
            Vector groupedMessages,
            int totalMessages) {
        this.cid = cid;
        this.groupedMessages = groupedMessages;
        // totalMessages is stored as given and need not match the size of groupedMessages.
        this.totalCount = totalMessages;
        this.participants = participants;
    }

    public CID getCid() {
        return cid;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public Vector getGroupedMessages() {
        return groupedMessages;
    }

    public Vector getParticipants() {
        return participants;
    }
}
