/*
 * Helpers over the Android contacts provider: a contact list sorted by name, a scaled contact
 * photo, and insertion or deletion of IM data rows whose custom protocol and label are
 * TEXT_ONE_TAG. Each write is a single-operation applyBatch whose failure is only logged, so
 * callers get no error signal.
 */
package net.jallelio.textone.utils;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;

public class ContactUtils {

	/**
	 * Used both as the log tag and as the IM custom protocol and label, so deleteAllIMContactField
	 * matches exactly the rows that updateIMContactField inserts.
	 */
	private static final String TEXT_ONE_TAG = "TextOne";
	
	private static final String TEXT_ONE = "TextOne";
	
	/**
	 * Queries all contacts with their id and display name, sorted by name.
	 */
	public static Cursor getContactCursor(final ContentResolver contentResolver) {
		// Each row holds the contact id and display name, ordered with locale-aware collation; the
		// caller owns the returned Cursor and must close it.
		return contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Data.DISPLAY_NAME }, null, null,
				ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}
	
	/**
	 * Uses a default size of 64 by 64 pixels.
	 */
	public static Bitmap getPhoto(final ContentResolver cr, final String uid) {
		return getPhoto(cr, uid, 64, 64);
	}
	
	public static Bitmap getPhoto(final ContentResolver cr, final String uid, final int width, final int height) {
		// The uid is appended to the Contacts content URI. The method returns null when the
		// contact has no photo stream or when the stream does not decode.
		final InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(cr,
				Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, uid));
		if (is == null) {
			return null;
		}
		final Bitmap temp = BitmapFactory.decodeStream(is);
		if (temp == null) {
			return null;
		}
		try {
			// Any Throwable during scaling, including out-of-memory errors, yields null. The image
			// is stretched to exactly width by height, without keeping its aspect ratio.
			return Bitmap.createScaledBitmap(temp, width, height, true);
		} catch (final Throwable e) {
			return null;
		}
	}
	
	public static void updateIMContactField(final ContentResolver cr, 
			final String uid,
			final String account) {
		final ContentValues values = new ContentValues();
		// The uid is used as a raw contact id and must be numeric: parseInt runs outside the try,
		// so a non-numeric uid throws NumberFormatException to the caller.
		values.put(ContactsContract.Data.RAW_CONTACT_ID, 
				Integer.parseInt(uid));
		values.put(ContactsContract.Data.MIMETYPE, 
				ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);							
		values.put(ContactsContract.CommonDataKinds.Im.PROTOCOL, 
				ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);
		values.put(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL, 
				TEXT_ONE_TAG);
		values.put(ContactsContract.CommonDataKinds.Im.TYPE,
				ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM);
		values.put(ContactsContract.CommonDataKinds.Im.LABEL,
				TEXT_ONE_TAG);
		values.put(ContactsContract.CommonDataKinds.Im.DATA, account);
		final ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();
		op_list.add(ContentProviderOperation.newInsert(
				ContactsContract.Data.CONTENT_URI).withValues(values).build());
		
		try {
			cr.applyBatch(ContactsContract.AUTHORITY, op_list);
		} catch (Exception e) {
			Log.d(TEXT_ONE_TAG, "Can't update Contact's IM field.");
		}
	}
	
	public static void removeIMContactField(final ContentResolver cr, final String uid, 
			final String account) {
		final ArrayList<ContentProviderOperation> op_list = 
				new ArrayList<ContentProviderOperation>();
		// Deletes only the IM rows for this raw contact whose data equals the account value,
		// leaving its other IM entries untouched.
		op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
			.withSelection(
				ContactsContract.Data.RAW_CONTACT_ID +"=? and "+
				ContactsContract.Data.MIMETYPE + "=? and "+
				ContactsContract.CommonDataKinds.Im.DATA+ " = ?",
				new String[] {String.valueOf(uid), 
						ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE, account})
					.build());
		try {
			cr.applyBatch(ContactsContract.AUTHORITY, op_list);
		} catch (Exception e) {
			Log.d(TEXT_ONE_TAG, "Can't delete Contact's IM field.");
		}
	}
	
	public static void deleteAllIMContactField(final ContentResolver cr) {
		final ArrayList<ContentProviderOperation> op_list = 
			new ArrayList<ContentProviderOperation>();
		// Matches IM rows carrying the custom protocol tag across every contact, not just one.
		op_list.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
			.withSelection(
				ContactsContract.Data.MIMETYPE + "= ? and "+
				ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL + "= ?",
					new String[] {ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
						TEXT_ONE_TAG})
					.build());
		try {
			cr.applyBatch(ContactsContract.AUTHORITY, op_list);
		} catch (Exception e) {
			Log.d(TEXT_ONE_TAG, "An exception occurred when deleting all IM field of Contact.");
		}		
		
	}
}
