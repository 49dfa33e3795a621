// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack;

import java.util.Collection;

import org.jivesoftware.smack.packet.Presence;

/** Roster changes, by bare JID. Presence is not tracked by this stand-in. */
public interface RosterListener {

    void entriesAdded(Collection<String> addresses);

    void entriesUpdated(Collection<String> addresses);

    void entriesDeleted(Collection<String> addresses);

    void presenceChanged(Presence presence);
}
