// Part of the stand-in for the patched XMPP client library (smack), which no registry serves.
package org.jivesoftware.smack.packet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A jabber:iq:roster query: get (no items), set, push or result. */
public class RosterPacket extends IQ {

    private final List<Item> items = new CopyOnWriteArrayList<Item>();

    public void addItem(Item item) { items.add(item); }

    public List<Item> getItems() { return items; }

    @Override
    public String getChildElementXML() {
        if (items.isEmpty()) {
            return "<query xmlns=\"jabber:iq:roster\"/>";
        }
        StringBuilder b = new StringBuilder("<query xmlns=\"jabber:iq:roster\">");
        for (Item item : items) {
            b.append("<item");
            attribute(b, "jid", item.user);
            attribute(b, "name", item.name);
            attribute(b, "subscription", item.subscription);
            b.append("></item>");
        }
        return b.append("</query>").toString();
    }

    /** One contact; subscription "remove" asks for (or reports) its removal. */
    public static class Item {

        private final String user;
        private final String name;
        private final String subscription;

        public Item(String user, String name, String subscription) {
            this.user = user;
            this.name = name;
            this.subscription = subscription;
        }

        public String getUser() { return user; }

        public String getSubscription() { return subscription; }
    }
}
