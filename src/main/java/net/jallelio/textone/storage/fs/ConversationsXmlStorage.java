/*
 * Reads the XML conversation format with a pull parser and hands each message it rebuilds to a
 * callback. read walks the parser events and passes each conversation start tag to
 * parseConversation, which consumes events up to the matching end tag and builds a message from
 * the attributes and text of each message element. The conversation CID comes from the username
 * attribute joined with the owner JID, with missing domains filled in by fixMailContacts. Image
 * and preview bytes are looked up in platform files named after the message uid.
 */
package net.jallelio.textone.storage.fs;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;

import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.ConversationMessage;
import net.jallelio.textone.model.JID;
import net.jallelio.textone.model.JIDParseException;
import net.jallelio.textone.platform.Log;
import net.jallelio.textone.platform.Platform;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConversationsXmlStorage {
    /**
     * Upper bound for reading one attachment: 50*1024 = 51200 bytes.
     */
    private static final int MAX_IMAGE_SIZE = 50*1024;

    public static interface AddCallback {
        void add(ConversationMessage cm);
    }

    /**
     * The reader decodes the stream with the platform default charset, since no charset is passed
     * to InputStreamReader.
     */
    public static void load(Platform platform, Log log, AddCallback addCallback, InputStream is, JID ownerJID) throws IOException, XmlPullParserException, JIDParseException {
        log.info("Loading conversations...");
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xml = factory.newPullParser();
        xml.setInput(new InputStreamReader(is));
        read(platform, addCallback, xml, ownerJID);
        log.info("Conversations successfully loaded");
    }

    private static void read(Platform platform, AddCallback addCallback, XmlPullParser xml, JID ownerJID) throws XmlPullParserException, IOException, JIDParseException {
        int eventType = xml.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && xml.getName().equals("conversation")) {
                parseConversation(platform, addCallback, xml, ownerJID);
            }
            eventType = xml.next();
        }
    }

    /**
     * If building the CID throws any exception, cid stays null; the loop still consumes the
     * conversation's events up to its end tag but adds none of its messages.
     */
    private static void parseConversation(Platform platform, AddCallback addCallback, XmlPullParser xpp, JID ownerJID) throws JIDParseException, XmlPullParserException, IOException {
        CID cid = null;
        try {
            cid = fixMailContacts(CID.parse(xpp.getAttributeValue("", "username")+" "+ownerJID), ownerJID.getDomain());
        } catch (Exception ignored) {
        }
        int eventType = xpp.next();
        while (eventType != XmlPullParser.END_TAG || !xpp.getName().equals("conversation")) {
            if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("message")) {
                String from = xpp.getAttributeValue("", "from");
                String d = xpp.getAttributeValue("", "date");
                Date date = platform.parseDate(d);
                String id = xpp.getAttributeValue("", "uid");
                // A missing or non-numeric state attribute throws NumberFormatException, which
                // nothing here catches, so it ends the load.
                int state = Integer.parseInt(xpp.getAttributeValue("", "state"));
                boolean pink = parseBoolean(xpp.getAttributeValue("", "pink"));
                // nextText returns the element's text and leaves the parser on the message end
                // tag, so the next call to next moves past it.
                String message = xpp.nextText();
                if (cid != null) {
                    // Either attachment is null when its file is missing or cannot be read.
                    byte[] imagePreviewAttachent = readFileAsByteArray(platform, "textone-image-preview-"+id);
                    byte[] imageAttachent = readFileAsByteArray(platform, "textone-image-"+id);
                    ConversationMessage msg = new ConversationMessage(id, message, pink, state, date, cid, JID.parse(from), imageAttachent, "image/jpeg");
                    msg.setImagePreview(imagePreviewAttachent, "image/jpeg");
                    addCallback.add(msg);
                }
            }
            eventType = xpp.next();
        }
    }

    /**
     * Makes a single read call into a 51200-byte buffer and copies out only the bytes that call
     * returned. Any exception, such as a missing file or a read of -1 at end of stream making the
     * array length negative, gives null. The stream is closed whenever it was opened.
     */
    private static byte[] readFileAsByteArray(Platform platform, String filename) {
            InputStream file = null;
            byte[] result = null;
            try {
                file = platform.openFileInput(filename);
                byte[] temp = new byte[MAX_IMAGE_SIZE];
                int count = file.read(temp);
                result = new byte[count];
                System.arraycopy(temp, 0, result, 0, count);
            } catch (Exception ignored) {
            } finally {
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return result;
    }

    /**
     * Fills in domains for the owner domain d: a domainless username containing the escaped '@'
     * gets mail.d, any other domainless JID gets d, and JIDs that already have a domain are kept
     * unchanged.
     */
    private static CID fixMailContacts(CID cid, String domain) {
        JID[] jids = cid.getJIDs();
        JID[] newJids = new JID[jids.length];
        for(int i=0; i<jids.length; i++) {
            JID jid = jids[i];
            JID newJid;
            // usernames containing an escaped '@' (\40) are mail contacts
            if (jid.getUsername().indexOf("\\40") >= 0 && jid.getDomain() == null) {
                newJid = new JID(jid.getUsername(), "mail."+domain);
            } else if (jid.getDomain() == null) {
                newJid = new JID(jid.getUsername(), domain);
            } else {
                newJid = jid;
            }
            newJids[i] = newJid;
        }
        return new CID(newJids);
    }

    private static boolean parseBoolean(String value) {
        // Null or empty gives false. Otherwise "true" in any letter case gives true, and so does
        // the exact string "1".
        return value == null || value.length() == 0 ? false : value.toLowerCase().equals("true") || value.equals("1");
    }
}
