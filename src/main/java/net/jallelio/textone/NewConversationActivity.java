/*
 * Lets the user pick one or more contacts as recipients and returns the typed recipient text to
 * the caller as a CID. One sorted contact list backs both the list view and the auto-complete box
 * through a single ConversationsAdapter, so filtering from the box also narrows the list. Tapping
 * a row writes that contact's address into the box at the word under the cursor. The OK button and
 * the matching menu item parse the whole box with newCID and finish with RESULT_OK, or with
 * RESULT_CANCELED when parsing throws. The focused conversation is cleared on create, resume and
 * pause.
 */
package net.jallelio.textone;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.jallelio.textone.core.TextOneCoreException;
import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.ContactDigest;
import net.jallelio.textone.model.JID;
import net.jallelio.textone.utils.BitmapUtils;
import net.jallelio.textone.utils.CIDUtils;
import net.jallelio.textone.utils.SpaceTokenizer;

public class NewConversationActivity extends ListActivity {

	private MultiAutoCompleteTextView searchEdit;
	private Button okButton;
	private TextOneApplication app;

	/**
	 * Keeps OK enabled only while the box holds something other than spaces, so "  " disables it
	 * and " bob" enables it.
	 */
	private TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
			okButton.setEnabled(searchEdit.getText().toString().trim().length() > 0);
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (TextOneApplication) getApplication();
		app.setConversationOnFocus(null);

		final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.new_conversation);

		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title);
		}

		final TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.newconversationTitle));

		List<ContactDigest> contacts = app.getContacts();
		// Sorting comes before the adapter is built because the adapter's letter index stores
		// positions in this order.
		Collections.sort(contacts, new ContactComparator());
		final ArrayAdapter<ContactDigest> adapter = new ConversationsAdapter(
				this, android.R.layout.simple_dropdown_item_1line,
				contacts);

		ListView lv = getListView();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String t;
				String domain = getResources().getString(R.string.domain);
				JID jid = adapter.getItem(position).getJID();
				// Contacts in the app's own domain are written as the bare username; all others
				// are written as the full JID string.
				if (domain.equals(jid.getDomain())) // Get only username
					t = jid.getUsername();
				else
					t = jid.toString();

				String f = searchEdit.getText().toString();
				int s = searchEdit.getSelectionStart();
				// i walks back from the cursor to the character after the nearest space, so
				// f.substring(i, s) is the word being typed.
				int i = s;
				while (i > 0 && f.charAt(i - 1) != ' ')
					--i;

				// When the address is shorter than the typed word, it is inserted at the cursor
				// and the word is kept; otherwise it replaces the word. For "alice bo" with the
				// cursor at 8, i is 6, and "bob" (3 characters, not shorter than 2) replaces "bo",
				// giving "alice bob ".
				if (t.length() < (s - i)) {
					searchEdit.getText().insert(s, String.format("%s ", t));
				} else
					searchEdit.getText().replace(i, s, String.format("%s ", t));
			}

		});

		setListAdapter(adapter);

		searchEdit = (MultiAutoCompleteTextView) findViewById(R.id.search_box);
		searchEdit.addTextChangedListener(filterTextWatcher);

		// The space tokenizer completes each space-separated word on its own, so several
		// recipients can be typed one after another.
		searchEdit.setTokenizer(new SpaceTokenizer());
		searchEdit.setAdapter(adapter);
		searchEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// v is the box itself, so t and f hold the same text. The word ending at the
				// selection end becomes the filter: "alice bo" with the cursor at 8 filters by
				// "bo".
				String t = ((TextView) v).getText().toString();
				String f = searchEdit.getText().toString();
				int s = searchEdit.getSelectionEnd();
				int i = s;
				while (i > 0 && f.charAt(i - 1) != ' ')
					--i;
				adapter.getFilter().filter(t.substring(i, s));
			}
		});

		searchEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Arrow keys change no text, so the filter is rerun for the word before the
				// current selection start. Returning false lets the box still handle the key.
				if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
						|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
						|| keyCode == KeyEvent.KEYCODE_DPAD_UP
						|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
					String t = ((TextView) v).getText().toString();
					String f = searchEdit.getText().toString();
					int s = searchEdit.getSelectionStart();
					int i = s;
					while (i > 0 && f.charAt(i - 1) != ' ')
						--i;
					adapter.getFilter().filter(t.substring(i, s));
				}
				return false;
			}
		});

		okButton = (Button) findViewById(R.id.ok);
		okButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent i = new Intent();
				String text = searchEdit.getText().toString();
				try {
					// newCID parses the whole box text. Either exception leaves the result
					// canceled, only the IllegalArgumentException path logs, and the screen
					// finishes in every case.
					CIDUtils.put(i, app.newCID(text));
					setResult(RESULT_OK, i);
				} catch (IllegalArgumentException exc) {
					Log.w("TextOne", String.format(
							"Illegal argument %s", text));
					setResult(RESULT_CANCELED, i);
				} catch (TextOneCoreException exc) {
					setResult(RESULT_CANCELED, i);
				}
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		searchEdit.removeTextChangedListener(filterTextWatcher);
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.setConversationOnFocus(null);

		ListView lv = getListView();
		lv.setFastScrollEnabled(false);
		lv.setFastScrollEnabled(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		app.setConversationOnFocus(null);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// The menu path does the same as the OK button.
		case R.id.ok:
			Intent i = new Intent();
			try {
				String text = searchEdit.getText().toString();
				CID cid = app.newCID(text);
				CIDUtils.put(i, cid);
				setResult(RESULT_OK, i);
			} catch (IllegalArgumentException exc) {
				setResult(RESULT_CANCELED, i);
			} catch (TextOneCoreException exc) {
				setResult(RESULT_CANCELED, i);
			}
			finish();
			return false;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * A per-row view holder stored as the row's tag, so recycled rows skip the findViewById
	 * lookups. d only seeds rect, which then holds the photo size.
	 */
	static final class ContactLinkItemCache {
		public TextView userName;
		public TextView accountName;
		public TextView section;
		public ImageView photo;

		public Drawable d;
		public Rect rect;
	}

	class ConversationsAdapter extends ArrayAdapter<ContactDigest> implements SectionIndexer {

		/**
		 * Maps each upper-cased first letter to the position of its first contact. sections holds
		 * those letters sorted, so section i in getSections pairs with getPositionForSection(i).
		 */
		private HashMap<String, Integer> alphaIndexer;
		private String[] sections;

		public ConversationsAdapter(Context context, int textViewResourceId,
				List<ContactDigest> contacts) {
			super(context, textViewResourceId, contacts);

			alphaIndexer = new HashMap<String, Integer>();
			int size = contacts.size();

			// Walking from the end means the last put for a letter wins, and that is its lowest
			// position: with "Bea" at 4 and "Bob" at 5, "B" is put as 5 and then as 4. Each
			// username needs at least one character for substring(0, 1).
			for (int i = size - 1; i >= 0; i--) {
				ContactDigest c = contacts.get(i);
				alphaIndexer.put(c.getUsername().substring(0, 1).toUpperCase(), i);
			}

			// now that the alphabet index is created,
			// create a String[] of all its keys
			Set<String> keys = alphaIndexer.keySet();
			Iterator<String> it = keys.iterator();

			ArrayList<String> keyList = new ArrayList<String>();

			while (it.hasNext()) {
				String key = it.next();
				keyList.add(key);
			}

			// The HashMap key set has no useful order, so the letters are sorted here.
			Collections.sort(keyList);

			sections = new String[keyList.size()];
			keyList.toArray(sections);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactLinkItemCache cache = null;

			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = li.inflate(R.layout.row_contact, null);
				cache = new ContactLinkItemCache();
				cache.userName = (TextView) convertView
						.findViewById(R.id.user_name);
				cache.accountName = (TextView) convertView
						.findViewById(R.id.account_name);
				cache.photo = (ImageView) convertView.findViewById(R.id.photo);

				cache.d = getContext().getResources().getDrawable(
						R.drawable.droid_small);
				cache.section = (TextView) convertView.findViewById(R.id.section_header);

				cache.rect = cache.d.copyBounds();
				float scale = getContext().getResources().getDisplayMetrics().density;
				// The photo box is a square 48 density-independent pixels wide; at density 1.5, w
				// is 72, so photos are scaled to 72 by 72.
				int w = (int) (48 * scale);
				cache.rect.set(0, 0, w, w);

				convertView.setTag(cache);
			} else {
				cache = (ContactLinkItemCache) convertView.getTag();
			}
			ContactDigest c = getItem(position);

			String fl = c.getUsername().substring(0, 1).toUpperCase();

			// The header shows only on the first row of its letter among the rows shown, filtered
			// or not.
			if (position == 0 || !fl.equals(getItem(position - 1).getUsername()
					.substring(0, 1).toUpperCase())) {
				cache.section.setVisibility(View.VISIBLE);
				cache.section.setText(fl);
			} else {
				cache.section.setVisibility(View.GONE);
			}

			cache.userName.setText(c.getUsername());
			cache.accountName.setText(c.getAccount());

			// A contact with no stored photo for its system id gets the placeholder; otherwise the
			// bitmap is scaled to the cached square on every bind.
			Bitmap b = ((TextOneApplication)getApplication()).getContactPhoto(c.getSystemId());
			if (b == null) {
				cache.photo.setImageDrawable(getContext().getResources().getDrawable(R.drawable.listcellnoavatarsmall));
			} else {
				cache.photo.setImageBitmap(BitmapUtils.scale(b, cache.rect.width(), cache.rect.height()));
			}

			return convertView;
		}

		/**
		 * section must be in 0..sections.length-1, and its letter is always a key because sections
		 * came from alphaIndexer's keys. Positions come from the full list as it was when the
		 * adapter was built.
		 */
		public int getPositionForSection(int section) {
			String letter = sections[section];

			return alphaIndexer.get(letter);
		}

		public int getSectionForPosition(int position) {
			return 0;
		}

		public String[] getSections() {
			return sections;

		}

	}

}
