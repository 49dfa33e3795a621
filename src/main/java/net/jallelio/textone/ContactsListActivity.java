/*
 * Shows the device contacts in a fast-scrolling list with letter section headers and avatars, and
 * hands back the contact the user confirms to the activity that started it. onCreate loads the
 * contacts cursor once, records in sectionsHeader the first cursor position for each initial
 * letter, and gives the cursor to ContactListItemAdapter. The adapter's bindView reads
 * sectionsHeader, rect and defaultAvatar to decide which rows show headers and what photo size to
 * ask for. A tap opens a confirmation dialog; confirming returns the contact's id and name as
 * result extras and finishes.
 */
package net.jallelio.textone;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Arrays;

import net.jallelio.textone.utils.ContactUtils;

public class ContactsListActivity extends ListActivity {

	/**
	 * Set only when the cursor has rows, so onListItemClick can only read rows through it in that
	 * case.
	 */
	private ContactListItemAdapter adapter;
	/**
	 * Shown in place of a contact photo whenever ContactUtils.getPhoto returns null.
	 */
	private Drawable defaultAvatar;
	private Rect rect;
	/**
	 * Slot 0 holds the first cursor position of names not starting with A to Z, slots 1 to 26
	 * those of A to Z; -1 means no row has that initial.
	 */
	final int[] sectionsHeader = new int[27];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Cursor c = ContactUtils.getContactCursor(getContentResolver());

		// With no contact cursor or an empty one, the empty-contacts screen is shown and this
		// activity closes without setting a list adapter.
		if (c == null || c.getCount() == 0) {
			Intent i = new Intent(this, EmptyPhoneContactsActivity.class);
			startActivity(i);
			finish();
		} else {
			updateSectionsHeader(sectionsHeader, c);

			defaultAvatar = getResources().getDrawable(R.drawable.droid_small);
			rect = defaultAvatar.copyBounds();
			// 72 density-independent pixels converted to pixels, e.g. 144 at a density of 2.0, so
			// the photo bounds become 144 by 144.
			final int w = (int) (72 * getResources().getDisplayMetrics().density);
			rect.set(0, 0, w, w);

			// Ties the cursor to the activity's lifecycle so the activity deactivates and closes
			// it.
			startManagingCursor(c);

			getListView().setFastScrollEnabled(true);

			adapter = new ContactListItemAdapter(this,
					R.layout.phone_contact_row, c);
			setListAdapter(adapter);
		}

	}

	/**
	 * Maps a name to its sectionsHeader slot by its upper-cased first character: "bob" gives 'B' -
	 * 'A' + 1 = 2, "Zoe" gives 26, and "3D", null or "" give 0.
	 */
	private int getIndexForName(String _name) {
		int index = 0;
		if ((_name != null) && (_name.length() != 0)) {
			// take the first character and check that it is a letter
			int firstChar = Character.toUpperCase(_name.charAt(0));

			if (firstChar >= 'A' && firstChar <= 'Z') {
				index = (firstChar - 'A') + 1;
			} else {
				index = 0; // '#' index
			}
		}
		return index;
	}

	/**
	 * Update the sections header array by walking through the contacts
	 * cursor.
	 */
	private void updateSectionsHeader(int[] _sectionsHeader, Cursor _c) {
		// update the sections header with the known starting index of each
		// character.
		Arrays.fill(_sectionsHeader, -1);
		// Every row is visited from the start and only the first hit per slot is kept; for names
		// "anna", "Alex", "Bo" slot 1 gets 0 and slot 2 gets 2.
		_c.moveToFirst();
		while (!_c.isAfterLast()) {
			String name = _c.getString(_c
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
			int index = this.getIndexForName(name);
			if ((index < 0) || (index >= _sectionsHeader.length))
				index = 0; // default to "#"
			// mark this position, if we don't already have a marker
			if (_sectionsHeader[index] == -1) {
				_sectionsHeader[index] = _c.getPosition();
			}
			_c.moveToNext();
		}
		// Puts the cursor back on its first row before the adapter takes it over.
		_c.moveToFirst();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter returns its cursor moved to this position, so the reads below come from the
		// tapped row.
		Cursor cursor = (Cursor) adapter.getItem(position);
		final String name = cursor
				.getString((cursor
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
		final String uid = cursor.getString((cursor
				.getColumnIndex(ContactsContract.Contacts._ID)));

		displayLinkUser(uid, name);
	}

	private void displayLinkUser(final String _id, final String name) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(
				getString(R.string.contactsListTitleConfirm, name)).setTitle(
				getString(R.string.contactsListTitleConfirmTitle)).setCancelable(
				false).setPositiveButton(getString(R.string.contactsListTitleConfirmOk),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						Bundle stats = new Bundle();

						stats.putString("linkUID", _id);
						stats.putString("linkName", name);

						Intent mIntent = new Intent();
						mIntent.putExtras(stats);

						// Confirming ends the activity with RESULT_OK and the two extras; Cancel
						// only closes the dialog and keeps the list open.
						setResult(RESULT_OK, mIntent);
						finish();
						dialog.cancel();
					}
				}).setNegativeButton(getString(R.string.contactsListTitleConfirmCancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();

		alert.show();

	}

	/**
	 * This is used to fast-scroll through the contacts list. It does so by
	 * "indexing" the keys so that they fall into "groups". For instance,
	 * instead of seeing 'abandon', 'add', ..., 'bad', 'bat', ..., etc, you
	 * only see 'A', 'B', ...
	 */
	private final class ContactListItemAdapter extends ResourceCursorAdapter
			implements SectionIndexer {
		final AlphabetIndexer alphaIndexer;

		public ContactListItemAdapter(Context context, int layout, Cursor c) {
			this(context, layout, c, true);
		}

		public ContactListItemAdapter(Context context, int layout, Cursor c,
				boolean autoRequery) {
			super(context, layout, c, autoRequery);
			// Fast-scroll sections come from AlphabetIndexer over the display-name column, with a
			// space as the first of its 27 section letters ahead of A to Z.
			alphaIndexer = new AlphabetIndexer(
					c,
					c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME),
					" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The holder is attached in newView, so every view bound here must have come from
			// newView.
			ContactListItemCache cache = (ContactListItemCache) view.getTag();

			String name = (cursor.getString((cursor
					.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME))));
			int pos = cursor.getPosition();
			int index = getIndexForName(name);

			cache.nameView
					.setText(((name != null) && (name.length() > 0)) ? name
							: getString(R.string.nameUnknown));

			// A header shows only on the row whose position was recorded first for its letter;
			// other rows hide it with GONE so it takes no space.
			if (sectionsHeader[index] == pos) {
				cache.section.setVisibility(View.VISIBLE);
				// Names in slot 0, and null or empty names, get a visible header with empty text.
				String section = ((name != null) && (name.length() > 0) && (index > 0)) ? Character
						.toString(Character.toUpperCase(name.charAt(0))) : "";
				cache.section.setText(section);
			} else { // don't show the "section header"
				cache.section.setVisibility(View.GONE);
			}

			String id = (cursor.getString((cursor
					.getColumnIndex(ContactsContract.Contacts._ID))));

			// The photo is fetched at the rect size on every bind.
			Bitmap b = ContactUtils.getPhoto(getContentResolver(), id,
					rect.width(), rect.height());

			cache.nameView.setCompoundDrawablesWithIntrinsicBounds(
					(b == null) ? defaultAvatar : new BitmapDrawable(b), null,
					null, null);

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = super.newView(context, cursor, parent);

			final ContactListItemCache cache = new ContactListItemCache();

			cache.nameView = (TextView) view
					.findViewById(R.id.TextViewThreadContact);
			cache.section = (TextView) view.findViewById(R.id.section_header);

			view.setTag(cache);
			return view;
		}

		public int getPositionForSection(int section) {
			return alphaIndexer.getPositionForSection(section);
		}

		public int getSectionForPosition(int position) {
			return alphaIndexer.getSectionForPosition(position);
		}

		public Object[] getSections() {
			return alphaIndexer.getSections();
		}

	}

	/**
	 * Holds the row's two TextViews so bindView avoids repeated findViewById calls.
	 */
	static final class ContactListItemCache {
		public TextView nameView;
		public TextView section;
	}

}
