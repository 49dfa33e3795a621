/*
 * Storage contract for the app's contacts, conversations, messages and account settings. A caller
 * gets a Transaction from startTransaction, passes that same handle to every data call, and then
 * gives it back to endTransaction. Lists come back as raw Vectors or a CID array, so their element
 * types are fixed by each implementation rather than by this interface. Every call after
 * startTransaction declares StorageException except endTransaction and getInstallationID.
 */
package net.jallelio.textone.storage;

import java.util.Vector;

import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.Contact;
import net.jallelio.textone.model.ConversationMessage;
import net.jallelio.textone.model.JID;

public interface Storage {
  /**
   * Abstract handle whose concrete type belongs to the implementation; success() is the only
   * operation it offers callers.
   */
  abstract class Transaction {
    /**
     * Called on the handle by the caller; what ending a transaction with or without this call does
     * is up to the implementation.
     */
    public abstract void success();
  }

  /**
   * readonly tells the implementation whether the transaction will modify data or only read.
   */
  Transaction startTransaction(boolean readonly);

  /**
   * Expects the handle that startTransaction returned; it declares no exception, so it cannot
   * report checked failures.
   */
  void endTransaction(Transaction transaction);

  /**
   * Returns a raw Vector, so callers must cast the elements to whatever type the implementation
   * puts in.
   */
  Vector getContacts(Transaction transaction) throws StorageException;

  Contact getContact(Transaction transaction, JID jid) throws StorageException;

  void insert(Transaction transaction, Contact contact) throws StorageException;

  void update(Transaction transaction, Contact contact) throws StorageException;

  void deleteAccount(Transaction transaction) throws StorageException;

  void deleteContact(Transaction transaction, JID contactJID) throws StorageException;

  CID[] getConversations(Transaction transaction) throws StorageException;

  Vector getConversationDigests(Transaction transaction) throws StorageException;

  ConversationMessage getConversationLastMessage(Transaction transaction, CID cid)
      throws StorageException;

  Vector getMessages(Transaction transaction, CID cid, int limit) throws StorageException;

  /**
   * limit caps how many unsent messages are returned.
   */
  Vector getUnsentMessages(Transaction transaction, int limit) throws StorageException;

  void insert(Transaction transaction, ConversationMessage cm) throws StorageException;

  void update(Transaction transaction, ConversationMessage cm) throws StorageException;

  ConversationMessage getMessage(Transaction transaction, String id) throws StorageException;

  int countMessages(Transaction transaction, CID cid) throws StorageException;

  int countUnreadMessages(Transaction transaction, CID cid) throws StorageException;

  int countTotalUnreadMessages(Transaction transaction) throws StorageException;

  void deleteConversation(Transaction transaction, CID cid) throws StorageException;

  void markConversationRead(Transaction transaction, CID cid) throws StorageException;

  Vector getPhotos(Transaction transaction, CID cid) throws StorageException;

  /**
   * Unlike the other account getters, this one declares no StorageException.
   */
  String getInstallationID(Transaction transaction);

  String getUsername(Transaction transaction) throws StorageException;

  String getPassword(Transaction transaction) throws StorageException;

  String getEmail(Transaction transaction) throws StorageException;

  void setUsername(Transaction transaction, String username) throws StorageException;

  void setPassword(Transaction transaction, String password) throws StorageException;

  void setEmail(Transaction transaction, String email) throws StorageException;

  boolean isEmailConfirmed(Transaction transaction) throws StorageException;

  void setConfirmEmail(Transaction transaction, boolean confirmed) throws StorageException;
}
