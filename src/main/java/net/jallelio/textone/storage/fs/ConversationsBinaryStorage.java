/*
 * Reads and writes conversations as a binary stream. The stream holds a version byte, a sequence
 * string and a conversation count; each conversation has its name and a message count, and each
 * message has sender, date millis, pink flag, id, one state byte and text. load rebuilds each
 * message with a CID and image data read from separate per-id files, then hands it to an
 * AddCallback. store walks the conversations and messages supplied by a TraverseCallback.
 */
package net.jallelio.textone.storage.fs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.ConversationMessage;
import net.jallelio.textone.model.JID;
import net.jallelio.textone.model.JIDParseException;
import net.jallelio.textone.platform.Platform;

public class ConversationsBinaryStorage {
	/**
	 * Largest attachment read per file: 1024*50 = 51200 bytes.
	 */
	private static final int MAX_IMAGE_SIZE = 1024*50;
	
	public interface AddCallback {
		
		public void add(ConversationMessage cm);
	}
	
	public interface TraverseCallback {
		public Vector getCIDs();
		
		public Vector getMessages(CID conversation);
	}
	
	public static void load(Platform platform, InputStream is,
			AddCallback addCallback, JID ownerJID) throws IOException,
	JIDParseException {
		DataInputStream reader = new DataInputStream(is);
		String conversationName; /* binary stored conversation name */
		CID cid = null; /* CID built from the conversation name and the owner */
		String from; /* binary stored message sender */
		String message; /* binary stored message text */
		String id; /* binary stored unique message id */
		Date date; /* binary stored date */
		boolean pink; /* binary stored pink status */
		int state;
		// skip version
		reader.read();
		// skip seqnumber
		reader.readUTF();
		// read conversation
		int c = reader.readInt();
		for (int i_c = 0; i_c < c; i_c++) {
			conversationName = reader.readUTF();
			cid = null;
			// The owner's JID is appended after a space to the stored name before parsing, and
			// domainless participants then get the owner's domain. If this fails, cid stays null.
			try {
				cid = fixMailContacts(CID.parse(conversationName + " "+ownerJID),
				ownerJID.getDomain());
			} catch (Exception ex) {
				// if we can't convert to a cid skip its messages
			}
			// read ConversationItems
			int mc = reader.readInt();
			// The message fields are read even when cid is null, so the stream stays aligned for
			// the next conversation; those messages are simply not added.
			for (int i_mc = 0; i_mc < mc; i_mc++) {
				from = reader.readUTF();
				date = new Date(reader.readLong());
				pink = reader.readBoolean();
				id = reader.readUTF();
				// read() returns one unsigned byte, so state ranges from 0 to 255, matching the
				// single byte that store writes.
				state = reader.read();
				message = reader.readUTF();
				// all values have been read
				// now create and add the conversation message if conversation was not null
				if (cid != null) {
					// Attachments come from files named after the message id; a missing file gives
					// null.
					byte[] imagePreviewAttachent = readFileAsByteArray(platform,"textone-image-preview-"+id);
					byte[] imageAttachent = readFileAsByteArray(platform,"textone-image-"+id);
					ConversationMessage msg =	new ConversationMessage(id, message, pink, state, date, cid,
							JID.parse(from), imageAttachent, "image/jpeg");
					msg.setImagePreview(imagePreviewAttachent, "image/jpeg");
					addCallback.add(msg);
				}
			}
		}
	}
	
	/**
	 * For example, with domain chatserver.example, a domainless JID whose username contains \40
	 * gets mail.chatserver.example, any other domainless JID gets chatserver.example, and JIDs
	 * that already have a domain are kept as they are.
	 */
	private static CID fixMailContacts(CID cid, String domain) {
		JID[] jids = cid.getJIDs();
		JID[] newJids = new JID[jids.length];
		for (int i = 0; i < jids.length; i++) {
			JID newJid;
			JID jid = jids[i];
			if (jid.getUsername().indexOf("\\40") >= 0 && jid.getDomain() == null) {
				newJid = new JID(jid.getUsername(), "mail." + domain);
			} else if (jid.getDomain() == null) {
				newJid = new JID(jid.getUsername(), domain);
			} else {
				newJid = jid;
			}
			newJids[i] = newJid;
		}
		return new CID(newJids);
	}
	
	/**
	 * Any failure returns null, including a missing file, or an empty file where read returns -1
	 * and the negative array size throws. Otherwise the bytes from a single read call, at most
	 * 51200, are copied into an array of exactly that length.
	 */
	private static byte[] readFileAsByteArray(Platform platform,String filename) {
		byte[] result = null;
		InputStream file = null;
		try {	
			file =  platform.openFileInput(filename);
			byte[] temp = new byte[MAX_IMAGE_SIZE];
			int r = file.read(temp);
			result = new byte[r];
			System.arraycopy(temp, 0, result, 0, r);
		} catch (Exception e) {
		} finally {
			if (file!=null)
				try { file.close(); } catch (IOException ex2) {}
		}
		return result;
	}
	
	/**
	 * Writes the layout that load reads, with version 0 and an empty sequence string. The message
	 * text must remain the last field of each message because load reads the fields in this fixed
	 * order.
	 */
	public static void store(OutputStream os, TraverseCallback traverseCallback)
	throws IOException {
		CID conversation; /* one conversation item (ArrayElement) */
		ConversationMessage message;
		DataOutputStream writer = new DataOutputStream(os);
		// store version
		writer.write(0);
		// store seqNumber
		String seqNumber = "";
		writer.writeUTF(seqNumber);
		// conversations
		Vector keys = traverseCallback.getCIDs();
		int s = keys.size();
		writer.writeInt(s);
		for (int i = 0; i < s; i++) {
			conversation = (CID) keys.elementAt(i);
			writer.writeUTF(conversation.toString());
			// messages
			Vector messages = traverseCallback.getMessages(conversation);
			int mc = messages.size();
			writer.writeInt(mc);
			for (int j = 0; j < mc; j++) {
				message = (ConversationMessage) messages.elementAt(j);
				writer.writeUTF(message.getFrom().toString());
				writer.writeLong(message.getDate().getTime());
				writer.writeBoolean(message.isPink());
				// A null id is replaced by the current time in millis, written as a decimal
				// string.
				writer
				.writeUTF((message.getId() == null) ? Long
						.toString(System.currentTimeMillis())
						: message.getId());
				writer.write(message.getState());
				// value must be last
				writer.writeUTF(message.getMessage());
			}
		}
	}
}
