/*
 * Keeps every conversation message in memory in four structures that insert and remove keep in
 * step: a map from message id to message, a map from conversation CID to its messages in insertion
 * order, a map from CID to its unread incoming messages, and a list of outgoing messages that are
 * not yet sent or failed. Loading from XML or binary streams feeds each parsed record through
 * insert via a callback, so a duplicate or rejected record is logged and skipped rather than
 * ending the load. store gives the binary writer a traversal callback over the per-conversation
 * lists. update replaces a message by removing it and inserting the new one, and several readers
 * return copies rather than the stored instances.
 */
package net.jallelio.textone.storage.fs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.ConversationDigest;
import net.jallelio.textone.model.ConversationMessage;
import net.jallelio.textone.model.JID;
import net.jallelio.textone.model.JIDParseException;
import net.jallelio.textone.platform.Log;
import net.jallelio.textone.platform.Platform;
import net.jallelio.textone.storage.AlreadyExistsException;
import net.jallelio.textone.storage.StorageException;

import org.xmlpull.v1.XmlPullParserException;

class ConversationsManager {
    /**
     * Message id to stored message; insert uses it to reject duplicate ids, and remove and update
     * use it to find the stored instance.
     */
    private final Hashtable byUid = new Hashtable();
    /**
     * CID to a Vector of that conversation's messages in insertion order; remove drops the entry
     * once its Vector is empty.
     */
    private final Hashtable byConversation = new Hashtable();
    /**
     * CID to the incoming messages not yet read; remove drops an entry once it is empty, and
     * markConversationRead drops a whole entry at once.
     */
    private final Hashtable unreadByConversation = new Hashtable();
    /**
     * Outgoing messages that are neither sent nor in error, in insertion order; getUnsentMessages
     * reads from its front.
     */
    private final Vector unsent = new Vector();
    /**
     * Parsed XML messages go through insert so they land in every index; a StorageException such
     * as a duplicate id only logs a warning and loading goes on.
     */
    private final ConversationsXmlStorage.AddCallback xmlAddCallback = new ConversationsXmlStorage.AddCallback() {
        public void add(ConversationMessage cm) {
            try {
                insert(cm);
            } catch(StorageException e) {
                log.warn("Unable to load message: "+cm.getId(), e);
            }
        }
    };
    /**
     * Same handling as the XML callback, for records read from the binary format.
     */
    private final ConversationsBinaryStorage.AddCallback binAddCallback = new ConversationsBinaryStorage.AddCallback() {
        public void add(ConversationMessage cm) {
            try {
                insert(cm);
            } catch(StorageException e) {
                log.warn("Unable to load message: "+cm.getId(), e);
            }
        }
    };
    /**
     * Read access for the binary writer: getMessages returns the stored Vector itself rather than
     * a copy, while getCIDs snapshots the current keys into a new Vector.
     */
    private final ConversationsBinaryStorage.TraverseCallback binTraverseCallback = new ConversationsBinaryStorage.TraverseCallback() {
        public Vector getMessages(CID cid) {
            return (Vector) byConversation.get(cid);
        }
        
        public Vector getCIDs() {
            Vector keys = new Vector();
            for(Enumeration e = byConversation.keys(); e.hasMoreElements(); ) {
                keys.addElement(e.nextElement());
            }
            return keys;
        }
    };
    private final Platform platform;
    private final Log log;

    public ConversationsManager(Platform platform, Log log) {
        this.platform = platform;
        this.log = log;
    }

    /**
     * Parser and JID errors are rethrown as IOException carrying only their message text, so
     * callers handle one exception type for a bad file.
     */
    void loadFromXML(InputStream xml, JID ownerJID) throws IOException {
        if (xml == null) {
            throw new IllegalArgumentException("xml");
        }
        try {
            ConversationsXmlStorage.load(platform, log, xmlAddCallback, xml, ownerJID);
        } catch (XmlPullParserException e) {
            throw new IOException("Bad file format: "+e.getMessage());
        } catch (JIDParseException e) {
            throw new IOException("Bad file format: "+e.getMessage());
        }
    }

    /**
     * As with XML, a JID parse failure becomes an IOException.
     */
    void loadFromBinary(InputStream bin, JID ownerJID) throws IOException {
        if (bin == null) {
            throw new IllegalArgumentException("bin");
        }
        try {
            ConversationsBinaryStorage.load(platform, bin, binAddCallback, ownerJID);
        } catch (JIDParseException e) {
            throw new IOException("Bad file format: "+e.getMessage());
        }
    }

    void store(OutputStream os) throws IOException {
        if (os == null) {
            throw new IllegalArgumentException("os");
        }
        ConversationsBinaryStorage.store(os, binTraverseCallback);
    }

    /**
     * Clears all four indexes together so none is left holding messages the others no longer know.
     */
    public void cleanup() {
            byUid.clear();
            byConversation.clear();
            unreadByConversation.clear();
            unsent.removeAllElements();
    }

    /**
     * Indexing follows the message's flags at insert time: it is queued as unsent only if outgoing
     * and neither sent nor in error, and listed as unread only if incoming and not read. Messages
     * are grouped under getTo(), the key of their conversation.
     */
    public void insert(ConversationMessage cm) throws StorageException {
        if (cm == null) {
            throw new IllegalArgumentException("cm");
        }
            // The duplicate check runs before any index is touched, so a rejected message leaves
            // all four structures unchanged.
            if (byUid.containsKey(cm.getId())) {
                throw new AlreadyExistsException("Message already exists: "+cm.getId());
            }
            byUid.put(cm.getId(), cm);
            Vector messages = (Vector) byConversation.get(cm.getTo());
            if (messages == null) {
                messages = new Vector();
                byConversation.put(cm.getTo(), messages);
            }
            messages.addElement(cm);
            if (!cm.isIncoming() && !cm.isSent() && !cm.isError()) {
                unsent.addElement(cm);
            }
            if (cm.isIncoming() && !cm.isRead()) {
                Vector unreads = (Vector) unreadByConversation.get(cm.getTo());
                if (unreads == null) {
                    unreads = new Vector();
                    unreadByConversation.put(cm.getTo(), unreads);
                }
                unreads.addElement(cm);
            }
    }

    /**
     * Removing then inserting re-derives the unread and unsent entries from the new flags; for
     * example, an outgoing message whose new copy is marked sent leaves the unsent list. The
     * message moves to the end of its conversation's Vector. A missing id fails before anything is
     * removed.
     */
    public void update(ConversationMessage cm) throws StorageException {
        if (cm == null) {
            throw new IllegalArgumentException("cm");
        }
            ConversationMessage stored = (ConversationMessage) byUid.get(cm.getId());
            if (stored == null) {
                throw new StorageException("Message doesn't exist: "+cm.getId());
            }
            remove(stored.getId());
            insert(cm);
    }

    public void remove(String id) throws StorageException {
        if (id == null) {
            throw new IllegalArgumentException("id");
        }
            ConversationMessage stored = (ConversationMessage) byUid.get(id);
            if (stored == null) {
                throw new StorageException("Message doesn't exist: "+id);
            }
            byUid.remove(stored.getId());
            Vector messages = (Vector) byConversation.get(stored.getTo());
            messages.removeElement(stored);
            // Dropping the empty Vector keeps the keys of byConversation limited to conversations
            // that still have messages.
            if (messages.size() == 0) {
                byConversation.remove(stored.getTo());
            }
            Vector unreads = (Vector) unreadByConversation.get(stored.getTo());
            if (unreads != null && unreads.contains(stored)) {
                unreads.removeElement(stored);
                if (unreads.size() == 0) {
                    unreadByConversation.remove(stored.getTo());
                }
            }
            if (unsent.contains(stored)) {
                unsent.removeElement(stored);
            }
    }

    /**
     * Two passes over the keys: the first only counts them to size the array, the second fills it
     * in the Hashtable's enumeration order, which has no defined ordering.
     */
    public CID[] getConversations() throws StorageException {
            int count = 0;
            for(Enumeration keys = byConversation.keys(); keys.hasMoreElements(); ) {
                keys.nextElement();
                count++;
            }
            CID[] conversations = new CID[count];
            int index = 0;
            for(Enumeration keys = byConversation.keys(); keys.hasMoreElements(); ) {
                conversations[index++] = (CID) keys.nextElement();
            }
            return conversations;
    }

    /**
     * Works on a copied list of all the messages (the limit equals the count), so removing each
     * one by id does not disturb the list being iterated. An unknown CID makes countMessages throw
     * before anything changes.
     */
    public void delete(CID cid) throws StorageException {
        if (cid == null) {
            throw new IllegalArgumentException("cid");
        }
            Vector messages = getMessages(cid, countMessages(cid));
            for(int i=0; i<messages.size(); i++) {
                ConversationMessage m = (ConversationMessage) messages.elementAt(i);
                remove(m.getId());
            }
            byConversation.remove(cid);
            unreadByConversation.remove(cid);
    }

    public int countMessages(CID cid) throws StorageException {
            Vector messages = (Vector) byConversation.get(cid);
            if (messages == null) {
                throw new StorageException("Conversation doesn't exist");
            }
            return messages.size();
    }

    /**
     * Returns a copy of the newest message, which is the last one appended to the conversation's
     * Vector.
     */
    public ConversationMessage getConversationLastMessage(CID cid) throws StorageException {
        if (cid == null) {
            throw new IllegalArgumentException("cid");
        }
            Vector messages = (Vector) byConversation.get(cid);
            if (messages == null) {
                throw new StorageException("Conversation doesn't exist");
            }
            return messages.size() == 0 ? null : clone((ConversationMessage) messages.elementAt(messages.size()-1));
    }

    private ConversationMessage clone(ConversationMessage message) {
        return new ConversationMessage(message);
    }

    /**
     * An unknown CID gives 0 rather than an exception, unlike countMessages.
     */
    public int countUnreadMessages(CID cid) throws StorageException {
        if (cid == null) {
            throw new IllegalArgumentException("cid");
        }
            Vector unreads = (Vector) unreadByConversation.get(cid);
            return unreads == null ? 0 : unreads.size();
    }

    /**
     * Sums the sizes of the unread Vectors across all conversations.
     */
    public int countUnreadMessages() {
            int unreads = 0;
            for(Enumeration elements = unreadByConversation.elements(); elements.hasMoreElements(); ) {
                Vector unread = (Vector) elements.nextElement();
                unreads += unread.size();
            }
            return unreads;
    }

    /**
     * Copies at most limit messages from the front of the unsent list, oldest inserted first. With
     * 5 unsent and a limit of 3, elements 0 to 2 are copied, and a limit of 0 gives an empty
     * Vector.
     */
    public Vector getUnsentMessages(int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("limit");
        }
            Vector result = new Vector();
            for(int count=0; count < unsent.size() && count < limit; count++) {
                result.addElement(clone((ConversationMessage) unsent.elementAt(count)));
            }
            return result;
    }

    /**
     * Unlike most readers here, this returns the stored instance itself rather than a copy, or
     * null for an unknown id.
     */
    public ConversationMessage getMessage(String id) {
        if (id == null) {
            throw new IllegalArgumentException("id");
        }
            return (ConversationMessage) byUid.get(id);
    }

    /**
     * Copies the newest limit messages in stored order: with 10 messages and a limit of 3 the loop
     * starts at index 7, and a limit above the size starts at 0 and copies them all.
     */
    public Vector getMessages(CID cid, int limit) throws StorageException {
        if (cid == null) {
            throw new IllegalArgumentException("cid");
        }
            Vector messages = (Vector) byConversation.get(cid);
            if (messages == null) {
                throw new StorageException("Conversation doesn't exist");
            }
            Vector result = new Vector();
            for(int i=Math.max(messages.size() - limit, 0); i<messages.size(); i++) {
                result.addElement(clone((ConversationMessage)messages.elementAt(i)));
            }
            return result;
    }

    /**
     * Copies, in stored order, each message of the conversation that has an attachment.
     */
    public Vector getMessagesWithPhoto(CID cid) throws StorageException {
        if (cid == null) {
            throw new IllegalArgumentException("cid");
        }
        Vector messages = (Vector) byConversation.get(cid);
        if (messages == null) {
            throw new StorageException("Conversation doesn't exist");
        }
        Vector result = new Vector();
        for(int i=0; i<messages.size(); i++) {
            ConversationMessage m = (ConversationMessage)messages.elementAt(i);
            if (m.hasAttachment()) {
                result.addElement(clone(m));
            }
        }
        return result;
    }

    /**
     * Marks the stored unread instances read in place, then drops the conversation's unread entry
     * so its unread count becomes 0.
     */
    public void markConversationRead(CID cid) throws StorageException {
        if (cid == null) {
            throw new IllegalArgumentException("cid");
        }
            Vector unreads = (Vector) unreadByConversation.get(cid);
            if (unreads != null) {
                for(int i=0; i<unreads.size(); i++) {
                    ConversationMessage m = (ConversationMessage) unreads.elementAt(i);
                    m.markAsRead();
                }
                unreadByConversation.remove(cid);
            }
    }

    /**
     * Builds one digest per conversation from the stored last message, not a copy, and its unread
     * count; taking the last element needs each listed conversation to hold at least one message,
     * which remove upholds by dropping empty Vectors.
     */
    public Vector getConversationDigests() {
            Vector digests = new Vector();
            for(Enumeration keys = byConversation.keys(); keys.hasMoreElements(); ) {
                CID cid = (CID) keys.nextElement();
                Vector messages = (Vector)byConversation.get(cid);
                Vector unread = (Vector) unreadByConversation.get(cid);
                ConversationMessage lastMessage = (ConversationMessage) messages.elementAt(messages.size()-1);
                ConversationDigest digest = new ConversationDigest(cid, null, lastMessage, unread == null ? 0 : unread.size(), null);
                digests.addElement(digest);
            }
            return digests;
    }

}
