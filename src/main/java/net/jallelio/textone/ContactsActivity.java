/*
 * Shows the user's contacts as a sorted list with letter sections and lets the user pick, add or
 * delete a contact. UpdateTask loads app.getContacts() in the background and sorts it with
 * ContactComparator. On the UI thread it then refills the shared contacts list, rebuilds the
 * letter index that ContactAdapter reads, and notifies the adapter. Adding and removing run in
 * background tasks, and the listener registered with the application calls update() on
 * contactAdded and contactRemoved so the list refreshes after either. A tap returns a new CID for
 * the chosen contact, a long press asks before deleting, and the new-contact icon starts
 * AddContactActivity for a JID.
 */
package net.jallelio.textone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.jallelio.textone.core.TextOneCoreException;
import net.jallelio.textone.core.TextOneCoreListener;
import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.ContactDigest;
import net.jallelio.textone.model.JID;
import net.jallelio.textone.utils.BitmapUtils;
import net.jallelio.textone.utils.CIDUtils;
import net.jallelio.textone.utils.JIDUtils;

public class ContactsActivity extends Activity implements OnItemClickListener {

	/**
	 * Registered in onCreate and removed in onDestroy, so refreshes stop once the activity is
	 * gone.
	 */
	private TextOneCoreListener listener = new TextOneCoreListener() {
		
		@Override
		public void contactAdded(JID jid) {
			update();
		}
		
		@Override
		public void contactRemoved(JID jid) {
			update();
		}

	};

	private TextOneApplication app;

	/**
	 * Backing list shared with ContactAdapter. It is replaced only in UpdateTask.onPostExecute,
	 * followed by notifyDataSetChanged.
	 */
	private final List<ContactDigest> contacts = new ArrayList<ContactDigest>();
	
	private ContactAdapter contactAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.contacts);
		
		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_contacts);
		}
		final TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.contactsTitle));
		
		ImageView nc = (ImageView) findViewById(R.id.new_contact);
		nc.setClickable(true);
		nc.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent i = new Intent(ContactsActivity.this, AddContactActivity.class);
				// Request code 0 is not checked later; onActivityResult acts on any RESULT_OK.
				startActivityForResult(i, 0);
			}
		});
		
		contactAdapter = new ContactAdapter(this, R.layout.row_contact, contacts);
		final ListView list = (ListView) findViewById(R.id.LVContacts);
		list.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
				// Returning true consumes the long press so it does not also fire onItemClick.
				displayDeleteUser(contactAdapter.getItem(pos));
				return true;
			}
			
		});
		list.setOnItemClickListener(this);
		list.setFastScrollEnabled(true);
		list.setAdapter(contactAdapter);

		app = (TextOneApplication) getApplication();
		app.addListener(listener);
		
		// Hidden until the first UpdateTask result decides whether the empty-list message is
		// needed.
		findViewById(R.id.LinearLayoutNoContact).setVisibility(View.GONE);
		update();
	}

	private void update() {
		new UpdateTask().execute();
	}

	@Override
	protected void onDestroy() {
		app.removeListener(listener);
		super.onDestroy();
	}

	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		final JID jid = contactAdapter.getItem(pos).getJID();
		final Intent i = new Intent();
		try {
			// If the application cannot create a CID, the caller gets RESULT_CANCELED with an
			// empty Intent. The activity finishes in both cases.
			final CID cid = app.newCID(jid);
			CIDUtils.put(i, cid);
			setResult(Activity.RESULT_OK, i);
		}
		catch (TextOneCoreException e) {
			setResult(Activity.RESULT_CANCELED, i);
		}
		finish();
	}

	/**
	 * Builds a map from each upper-cased first letter to the first list position that starts with
	 * it. Walking from the last index down means the lowest index is written last and wins. For
	 * example, "al", "Bo", "bz" give A→0 and B→1, because B→2 is overwritten by B→1. Upper-casing
	 * keeps "Bo" and "bz" in one section, which matches the case-insensitive sort.
	 */
	private void alphaIndexer() {
		alphaIndexer = new HashMap<String, Integer>();
		final int size = contacts.size();
		for (int i = size - 1; i >= 0; i--) {
			final String element = contacts.get(i).getUsername();
			alphaIndexer.put(element.substring(0, 1).toUpperCase(), i);
		}
		// HashMap key order is unspecified, so the letters are copied and sorted to give sections
		// a stable alphabetical order. getPositionForSection looks up its index in that order.
		final Set<String> keys = alphaIndexer.keySet();
		final Iterator<String> it = keys.iterator();
		final ArrayList<String> keyList = new ArrayList<String>();
		String key = "";
		while (it.hasNext()) {
			key = it.next();
			keyList.add(key);
		}
		Collections.sort(keyList);
		sections = new String[keyList.size()];
		keyList.toArray(sections);
	}

	private void displayDeleteUser(final ContactDigest contact) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final JID jid = contact.getJID();
		builder.setTitle(getString(R.string.contactsDeleteContactConfirmTitle));
		builder.setMessage(getString(R.string.contactsDeleteContactConfirm, contact.getUsername()))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.contactsDeleteContactConfirmOk), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				// Removal runs in the background, and the list refreshes only through the
				// contactRemoved callback.
				removeContact(jid);
				dialog.cancel();
			}
		})
		.setNegativeButton(getString(R.string.contactsDeleteContactConfirmCancel), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	private void removeContact(final JID jid) {
		new RemoveContactTask().execute(jid);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// The JID comes from the Intent that AddContactActivity filled with JIDUtils.put.
			JID jid = JIDUtils.get(data);
			addContact(jid);
		}
	}

	private void addContact(final JID jid) {
		new AddContactTask().execute(jid);
	}

	class ContactAdapter extends ArrayAdapter<ContactDigest> implements SectionIndexer  {
		/**
		 * Target avatar size, computed once on first use. A width of 0 means it has not been set
		 * yet.
		 */
		private Rect rect = new Rect();
		public ContactAdapter(Context context, int textViewResourceId, List<ContactDigest> contacts) {
			super(context, textViewResourceId, contacts);
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ContactItemCache cache;
			if (view == null) {
				final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.row_contact, null);

				cache = new ContactItemCache();
				cache.nameView = (TextView) view.findViewById(R.id.user_name);
				cache.accountName = (TextView) view.findViewById(R.id.account_name);
				cache.imageView = (ImageView) view.findViewById(R.id.photo);
				cache.imageType = (ImageView) view.findViewById(R.id.type);
				cache.section = (TextView) view.findViewById(R.id.section_header);
				view.setTag(cache);
			}
			else {
				cache = (ContactItemCache) view.getTag();
			}

			final ContactDigest c = getItem(position);
			final String fl = c.getUsername().substring(0, 1).toUpperCase();

			// The header letter appears only on the row whose position equals the letter's first
			// index. With B→1, row 1 shows "B" and row 2 hides it.
			if (alphaIndexer.get(fl) == position) {
				cache.section.setVisibility(View.VISIBLE);
				cache.section.setText(fl);
			}
			else {
				cache.section.setVisibility(View.GONE);
			}

			cache.nameView.setText(c.getUsername());
			cache.accountName.setText(c.getAccount());
			cache.imageType.setImageResource(c.isMail() ? R.drawable.contact_icon_mail : R.drawable.contact_icon_textone);
			Bitmap b = ((TextOneApplication)getApplication()).getContactPhoto(c.getSystemId());

			if (rect.width() == 0) {
				cache.imageView.invalidate();
				// Converts 48 dp to pixels; at a density of 2.0 this gives a 96×96 box.
				final int w = (int) (48 * getContext().getResources().getDisplayMetrics().density);
				rect.set(0, 0, w, w);
			}

			// Contacts without a system photo get the application's small default avatar.
			if (b == null) {
				cache.imageView.setImageDrawable(app.getDefaultAvatarSmall());
			}
			else {
				try {
					cache.imageView.setImageBitmap(BitmapUtils.scale(b, rect.width(), rect.height()));
				}
				catch (Exception e) {}
			}

			return view;
		}
		/**
		 * Maps a section index to the first row of that letter through the sorted sections array
		 * and alphaIndexer.
		 */
		public int getPositionForSection(int section) {
			final String letter = sections[section];
			return alphaIndexer.get(letter);
		}
		public int getSectionForPosition(int position) { return 0; }
		public String[] getSections() { return sections; }
	}

	/**
	 * Per-row view holder stored as the row's tag, so recycled rows skip the findViewById lookups.
	 */
	static final class ContactItemCache {
		public TextView accountName;
		public TextView nameView;
		public ImageView imageView;
		public ImageView imageType;
		public TextView section;
		public Drawable drawable;
	}

	/**
	 * Both fields are rebuilt together by alphaIndexer() after each update, and ContactAdapter
	 * reads them while binding rows and answering section queries.
	 */
	private HashMap<String, Integer> alphaIndexer;
	private String[] sections;

	private final class RemoveContactTask extends AsyncTask<JID, String, Void> {

		@Override
		protected Void doInBackground(JID... jids) {
			// Only the first JID passed to execute is removed.
			app.removeContact(jids[0]);
			return null;
		}

	}


	private final class UpdateTask extends AsyncTask<String, String, List<ContactDigest>> {

		@Override
		protected List<ContactDigest> doInBackground(String... params) {
			List<ContactDigest> cs = app.getContacts();
			// Sorting happens in place on the list from app.getContacts(), off the UI thread,
			// before it is handed to onPostExecute.
			Collections.sort(cs, new ContactComparator());
			return cs;
		}

		@Override
		protected void onPostExecute(List<ContactDigest> result) {
			contacts.clear();
			contacts.addAll(result);
			// The index is rebuilt after the list is filled and before the adapter is notified, so
			// getView never sees positions from the old list.
			alphaIndexer();
			// The empty-list message shows only when zero contacts came back.
			findViewById(R.id.LinearLayoutNoContact).setVisibility(contacts.size() > 0 ? View.GONE : View.VISIBLE);
			contactAdapter.notifyDataSetChanged();
		}

	}

	private class AddContactTask extends AsyncTask<JID, Void, Void> {

		@Override
		protected Void doInBackground(JID... jids) {
			try {
				app.addContact(jids[0]);
			}
			catch (TextOneCoreException e) {
				Log.e("TextOne", String.format("Can't add contact %s.", jids[0]), e);
			}
			return null;
		}

	}

}
