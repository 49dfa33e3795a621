/*
 * Turns a Conversation into display-ready data: one GroupedMessagesWrapper per message group
 * carrying its bubble color, author color, decoded attachment bitmap and author digest, plus
 * sorted participants, a comma-joined name and the total count. The constructor does all the work
 * once. Participants are sorted and indexed by JID first, so each group's author lookup and the
 * name both follow that sorted order. Getters return the built lists themselves.
 */
package net.jallelio.textone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import net.jallelio.textone.model.ContactDigest;
import net.jallelio.textone.model.Conversation;
import net.jallelio.textone.model.GroupedMessages;
import net.jallelio.textone.model.JID;

/**
 * Arranges a conversation's data into wrapped "grouped messages",
 * together with its sorted participants and display name.
 */
public class ConversationWrapper {

    private final List<GroupedMessagesWrapper> groups;
    private final List<ContactDigest> participants;
    private final String name;
    private final int totalCount;


    public ConversationWrapper(Conversation conv, Context context) {
      this.groups = new LinkedList<GroupedMessagesWrapper>();
      // Collections.sort works in place, so the conversation's own participant vector is left
      // reordered after this call.
      LinkedHashMap<JID,ContactDigest> participantsIndex =
          indexParticipants(conv.getParticipants());
      int[] colors =
          context.getResources().getIntArray(R.array.conversationColors);
      for (GroupedMessages gm : (Vector<GroupedMessages>) conv.getGroupedMessages()) {
        int color =
            determineColor(gm, colors, conv.getCid().isGroup(), context);
        int authorColor = gm.isPink() ?
            context.getResources().getColor(R.color.bubble_author_pink) :
            context.getResources().getColor(R.color.bubble_author);
        Bitmap bitmap = loadBitmap(gm);
        // Null when the group's author JID is not among the participants.
        ContactDigest authorDigest = participantsIndex.get(gm.getAuthor());
        groups.add(new GroupedMessagesWrapper(gm, color, authorColor, bitmap,
                authorDigest));
      }
      // Copied in the map's sorted order; buildName needs at least one participant, otherwise
      // get(0) throws IndexOutOfBoundsException.
      this.participants = new LinkedList<ContactDigest>(participantsIndex.values());
      this.name = buildName(participants);
      this.totalCount = conv.getTotalCount();
    }

    public List<GroupedMessagesWrapper> getGroupedMessages() {
      return groups;
    }

    public int getTotalCount() {
      return totalCount;
    }

    public List<ContactDigest> getParticipants() {
      return participants;
    }

    public String getName() {
      return name;
    }

    /**
     * Outgoing groups get defaultPink or defaultBlue, incoming one-to-one groups defaultPink or
     * defaultIncomingBlue, and incoming group-chat groups a palette entry regardless of isPink: a
     * hash of -7 with 5 colors gives abs(-7) % 5 = 2.
     */
    private static int determineColor(GroupedMessages gm,
        int[] conversationColors, boolean isGroup, Context context) {
      return gm.isIncoming() ?
          isGroup ?
              /*
               * In group conversations, pick the color from the palette by
               * the author's hashCode, so each author keeps the same color.
               */
              conversationColors[Math.abs(gm.getAuthor().hashCode())
                                 %conversationColors.length] :
              context.getResources().getColor(
                  gm.isPink() ? R.color.defaultPink :
                    R.color.defaultIncomingBlue)
              :
              context.getResources().getColor(
                  gm.isPink() ? R.color.defaultPink :
                    R.color.defaultBlue);
    }

    /*
     * Try to create a bitmap instance from message's data (attachment).
     * 
     * Returns null if the message has no attachment or the decoding runs
     * out of memory.
     */
    private static Bitmap loadBitmap(GroupedMessages gm) {
      if (gm.hasAttachment()) {
        byte[] rawPreview = gm.getAttachment();
        try {
          // decodeByteArray also returns null when the bytes do not form a decodable image.
          return BitmapFactory.decodeByteArray(rawPreview, 0,
              rawPreview.length);
        }
        catch (OutOfMemoryError e) {
          Log.w("TextOne", "Out of memory decoding preview image.");
        }
      }
      return null;
    }

    private static LinkedHashMap<JID,ContactDigest> indexParticipants(
        Vector<? extends ContactDigest> participants) {
      // The LinkedHashMap keeps the comparator's order; a repeated JID keeps its first slot but
      // takes the later contact as value.
      Collections.sort(participants, new ContactComparator());

      LinkedHashMap<JID,ContactDigest> map
          = new LinkedHashMap<JID,ContactDigest>();
      for (ContactDigest contact : participants) {
        map.put(contact.getJID(), contact);
      }
      return map;
    }

    /**
     * Builds the list of names concatenating every contact username 
     */
    private static String buildName(List<ContactDigest> participants) {
        // Usernames "ann" and "bob" give "ann, bob".
        StringBuilder b = new StringBuilder();
        b.append(participants.get(0).getUsername());
        for (int i = 1; i < participants.size(); i++) {
          b.append(", ");
          b.append(participants.get(i).getUsername());
        }
        return b.toString();
    }
}
