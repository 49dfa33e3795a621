/*
 * Shows the photos of one conversation, named by the "cid" extra. TextOneApplication.getPhotos
 * supplies the message list, which feeds a Gallery strip of previews through ImageAdapter and an
 * ImageSwitcher that holds the full picture and its author. The uid field tracks the current
 * photo. It comes from the "uid" extra, then the first message, gallery taps or saved state.
 * onResume matches the display and the gallery selection to it and makes a tap open PhotoActivity.
 * The save-photo menu item runs ExportAsyncTask, which stores the current photo in the background
 * and reports the path or an error in a toast.
 */
package net.jallelio.textone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.List;

import net.jallelio.textone.core.TextOneCoreException;
import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.JIDParseException;

public class GalleryActivity extends Activity {

	private TextOneApplication app = null;
	private Gallery gallery = null;
	private ImageSwitcher imageSwitcher = null;
	private List<ConversationMessageWrapper> messages = null;
	private String uid = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (TextOneApplication) this.getApplication();

		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.gallery_view);

		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title_gallery);
		}

		// Gallery
		TypedArray attr = obtainStyledAttributes(R.styleable.Gallery);
		// The theme's gallery item background is read once and used by ImageAdapter as the
		// background of every thumbnail; it is 0 if the theme does not set it, and recycle
		// releases the TypedArray.
		galleryItemBackground = attr.getResourceId(R.styleable.Gallery_android_galleryItemBackground, 0);
		attr.recycle();

		Intent intent = getIntent();
		// The uid here can be null, in which case the first photo is chosen below.
		uid = intent.getExtras().getString("uid");
		
		try {
			messages = app.getPhotos(CID.parse(
					intent.getExtras().getString("cid")));
			if (messages == null) {
				this.finish();
			} else {

				// With no uid given and at least one message, the first message becomes the
				// current photo.
				if ((uid == null) && (messages.size() > 0)) {
					uid = messages.get(0).getId();
				}

				// Image Switcher
				imageSwitcher = (ImageSwitcher) this
						.findViewById(R.id.switcher);

				imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in));
				imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(
						this, android.R.anim.fade_out));
				// The switcher calls this factory for the ImageViews it swaps between, each
				// filling the frame and scaled to fit.
				imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
					public View makeView() {
						ImageView i = new ImageView(GalleryActivity.this);
						i.setScaleType(ImageView.ScaleType.FIT_CENTER);
						i.setLayoutParams(new ImageSwitcher.LayoutParams(
								FrameLayout.LayoutParams.FILL_PARENT,
								FrameLayout.LayoutParams.FILL_PARENT));
						return i;
					}
				});

				// Gallery
				gallery = (Gallery) findViewById(R.id.gallery);
				gallery.setAdapter(new ImageAdapter(this, messages));
				gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						ConversationMessageWrapper item = messages
								.get(position);
						String uidTemp = item.getId();
						// Tapping the photo already shown does nothing. Otherwise the full message
						// is fetched by id; if that lookup returns null, the author text is
						// cleared and the previous image stays.
						if (!uidTemp.equals(uid)) {
							uid = uidTemp;
							item = app.getConversationMessage(uid);
							TextView t = (TextView) findViewById(R.id.author);
							t.setText((item != null) ? item.getAuthor() : "");
							if (item != null)
								imageSwitcher
										.setImageDrawable(new BitmapDrawable(item
												.getBitmap()));
						}
					}
				});
				
			}		
		} catch (JIDParseException e) {
			Log.w("TextOne", "Gallery can't be created since CID is not valid. " + e.getMessage());
			this.finish();
		}

	}

	@Override
	protected void onResume() {

		super.onResume();
		// The counter ends at the index of the matching message, e.g. 2 when uid belongs to the
		// third one, and is passed to setSelection.
		int i = -1;
		for (ConversationMessageWrapper item : messages) {
			i++;
			String id = item.getId();
			// This match ignores case, unlike the equals check in the gallery tap handler.
			if (id.equalsIgnoreCase(uid)) {
				item = app.getConversationMessage(uid);
				TextView t = (TextView) findViewById(R.id.author);
				t.setText((item != null) ? item.getAuthor() : "");
				if (item != null)
					imageSwitcher.setImageDrawable(new BitmapDrawable(item
							.getBitmap()));
				// The tap listener is only installed when uid matches a message; it reads uid when
				// tapped, so a later gallery pick opens the newer photo.
				imageSwitcher.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(GalleryActivity.this,
								PhotoActivity.class);
						intent.putExtra("uid", uid);
						GalleryActivity.this.startActivity(intent);
					}
				});
				gallery.setSelection(i, true);
				break;
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// onRestoreInstanceState runs after onCreate and before onResume, so a saved uid overrides
		// the extra and first-message choice, and onResume then shows it.
		outState.putString("uid", uid);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		uid = savedInstanceState.getString("uid");
	}

	// Menu

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Only the save-photo item is handled here; all other items go to the superclass.
		switch (item.getItemId()) {
		case R.id.item_save_photo:
			this.export();
			return true;
		default:
			return super.onMenuItemSelected(featureId, item);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.gallery_menu, menu);
		return true;
	}

	public void export() {
		ExportAsyncTask poExport = new ExportAsyncTask();
		// The photo exported is the one whose uid is current when the menu item is picked.
		poExport.execute(uid);
	}

	/**
	 * The result is the saved path as a String on success, or the TextOneCoreException that was
	 * caught.
	 */
	private class ExportAsyncTask extends AsyncTask<String, String, Object> {

		@Override
		protected Object doInBackground(String... paoParams) {

			try {
				// Runs on the background thread, so writing the file does not block the UI.
				return ((TextOneApplication) getApplication())
						.saveMessagePhoto(paoParams[0]);
			} catch (TextOneCoreException e) {
				return e;
			}

		}

		@Override
		protected void onPostExecute(Object result) {
			// Any result that is not a String, whether an exception or null, shows the error
			// toast.
			if (result instanceof String) {
				String lsPath = (String) result;
				Toast.makeText(getApplicationContext(),
						getString(R.string.gallerySucessfullySaved, lsPath),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getApplicationContext(),
						getString(R.string.galleryErrorWhileSaving),
						Toast.LENGTH_SHORT).show();
			}

			super.onPostExecute(result);
		}
	}

	// Image Adapter

	private int galleryItemBackground = 0;

	public class ImageAdapter extends BaseAdapter {
		private int width;
		private int height;
		private Context context;
		private List<ConversationMessageWrapper> messages;

		public ImageAdapter(Context context, List<ConversationMessageWrapper> messages) {
			this.context = context;
			this.messages = messages;

			// Scale
			DisplayMetrics displayMetrics = context.getResources()
					.getDisplayMetrics();

			final float scale = displayMetrics.density;
			// Turns 90×105 dp into pixels, with +0.5 rounding to the nearest value; at density 1.5
			// that gives 135 px high and (int)158.0 = 158 px wide.
			this.height = (int) (90 * scale + 0.5f);
			this.width = (int) (105 * scale + 0.5f);
		}

		public int getCount() {
			return messages.size();
		}

		public Object getItem(int position) {
			return messages.get(position);
		}

		public long getItemId(int position) {
			// The list position doubles as the item id.
			return position;
		}

		/**
		 * Builds a new ImageView on every call instead of reusing convertView, and shows the
		 * message's preview bitmap rather than the full one.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(this.context);
			i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			i.setBackgroundResource(galleryItemBackground);
			i.setLayoutParams(new Gallery.LayoutParams(this.width, this.height));
			i.setImageBitmap(messages.get(position).getPreviewBitmap());
			return i;
		}

	}

}
