/*
 * Holds a ConversationMessage with its full and preview bitmaps and an author string, all fixed at
 * construction; getId reads through to the wrapped message while the other getters return the
 * stored values.
 */
package net.jallelio.textone;

import android.graphics.Bitmap;

import net.jallelio.textone.model.ConversationMessage;

/**
 * Wraps a ConversationMessage together with its decoded bitmaps
 * and its author.
 */
public class ConversationMessageWrapper {

    private final ConversationMessage message;
    private final Bitmap bitmap;
    private final Bitmap previewBitmap;
    private final String author;


    /**
     * The preview bitmap comes before the full bitmap in this argument list.
     */
    public ConversationMessageWrapper(ConversationMessage message,
        Bitmap previewBitmap, Bitmap bitmap, String author) {
      this.message = message;
      this.bitmap = bitmap;
      this.previewBitmap = previewBitmap;
      this.author = author;
    }

    public String getId() {
      return message.getId();
    }

    public Bitmap getBitmap() {
      return bitmap;
    }

    public Bitmap getPreviewBitmap() {
      return previewBitmap;
    }

    public String getAuthor() {
      return author;
    }

}
