/*
 * Pairs one GroupedMessages with the values used to draw it: a color, an author color, an optional
 * attachment bitmap and the author's ContactDigest. All fields are final and set only in the
 * constructor. Most getters pass straight through to the grouped messages, and the indexed ones
 * take the index of a message within the group.
 */
package net.jallelio.textone;

import android.graphics.Bitmap;

import java.util.Date;

import net.jallelio.textone.model.ContactDigest;
import net.jallelio.textone.model.GroupedMessages;

public class GroupedMessagesWrapper { 

	private final GroupedMessages gm;
	private final int color;
	private final int authorColor;
	private final Bitmap bitmap;
	private final ContactDigest author;

	public GroupedMessagesWrapper(GroupedMessages item, int color, int authorColor, Bitmap bitmap, ContactDigest author) {
		this.gm = item;
		this.color = color;
		this.authorColor = authorColor;
		this.author = author;
		this.bitmap = bitmap;
	}
	
	public boolean isIncoming() {
		return gm.isIncoming();
	}
	
	public boolean hasAttachment() {
		// Whether there is an attachment depends only on a bitmap having been supplied, not on
		// getAttachmentID.
		return bitmap != null ? true : false;
	}
	
	public boolean hasEmptyText() {
		return gm.hasEmptyText();
	}
	
	public boolean isPink() {
		return gm.isPink();
	}
	
	public String getMessage(int i) {
		return gm.getMessage(i);
	}
	
	public int getMessageCount() {
		return gm.getMessageCount();
	}
	
	public boolean isSending(int i) {
		return gm.isSending(i);
	}
	
	public boolean isError(int i) {
		return gm.isError(i);
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getAttachmentID() {
		return gm.getAttachmentID();
	}

	public boolean isShowTime() {
		return gm.isShowTime();
	}

	public Date getDate() {
		return gm.getDate();
	}
	
	public int getColor() {
		return color;
	}
	
	/**
	 * Returns the author digest's username, so author must be non-null when this is called.
	 */
	public String getRealname() {
		return this.author.getUsername();
	}

	public int getAuthorColor() {
		return this.authorColor;
	}
	
}
