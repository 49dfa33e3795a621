/*
 * Shows a preview of an image given as the intent's data Uri and lets the user add a message, with
 * smileys, before sending. A background task compresses the image into previewBytes using the
 * requested turn and the display size, then draws it. The rotate menu items change the turn and
 * run the task again. Send returns the message text, those bytes and the mime type with RESULT_OK.
 * The bytes, Uri, mime and turn survive recreation through the saved bundle. The smiley popup
 * closes on a focus change, a click, an editor action, a scroll, a chosen smiley, Back, or a
 * finished load.
 */
package net.jallelio.textone;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import net.jallelio.textone.utils.BitmapUtils;
import net.jallelio.textone.utils.SmileyPopupWindow;
import net.jallelio.textone.utils.Smileys;
import net.jallelio.textone.view.ObservableScrollView;
import net.jallelio.textone.view.ScrollViewListener;

public class PhotoPreviewActivity extends Activity {

	/**
	 * Null until the first background load finishes; redraw and the send button both depend on it
	 * being set.
	 */
	private byte[] previewBytes = null;
	private String mime = null;
	private Uri uri = null;
	private int orientation = 0;

	private SmileyPopupWindow smileysPopup = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.photo_preview);

		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title_preview);
		}
		
		TextView msg = (TextView) findViewById(R.id.message);
		msg.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			public void onFocusChange(View v, boolean hasFocus) {
				hideSmileysPopup();
			}
		});

		msg.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				hideSmileysPopup();
			}
		});

		msg.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				hideSmileysPopup();
				return false;
			}
		});
		
		smiley();
		
		ObservableScrollView sv = (ObservableScrollView) findViewById(R.id.scrollview);
		sv.setScrollViewListener( new ScrollViewListener() {
			public void onScrollChanged(ObservableScrollView scrollView, int x,
					int y, int oldx, int oldy) {
				hideSmileysPopup();
			}
		});

		// After recreation, the compressed bytes saved in the bundle are reused, so the image is
		// not reloaded or recompressed; its source, mime type and turn come back with them.
		if (savedInstanceState != null) {
			previewBytes = savedInstanceState.getByteArray("previewBytes");
			uri = savedInstanceState.getParcelable("uri");
			mime = savedInstanceState.getString("mime");
			orientation = savedInstanceState.getInt("orientation");
		}

		if (previewBytes == null) {
			Intent intent = getIntent();
			// Without an intent or data Uri there is nothing to preview, so the screen cancels and
			// finishes. orientation and mime are optional extras and keep 0 and null when absent.
			if ( intent != null && (uri = intent.getData()) != null ) { 
				if (intent.hasExtra("orientation"))
					orientation = intent.getExtras().getInt("orientation");
				if (intent.hasExtra("mime"))
					mime = intent.getExtras().getString("mime");
				update();
			} else {
				setResult(RESULT_CANCELED);
				finish();
			}
		} else {
			redraw();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putByteArray("previewBytes", previewBytes);
		outState.putParcelable("uri", uri);
		outState.putString("mime", mime);
		outState.putInt("orientation", orientation);
		super.onSaveInstanceState(outState);
	}
	
	private void smiley() {
		ImageButton emo = (ImageButton) findViewById(R.id.ImageButtonEmo);
		emo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (isSmileysPopupShowing()) {
					hideSmileysPopup();
				} else {
					showSmileysPopup();
				}
			}

		});
	}

	/**
	 * Nulling the field means the next show builds a new popup window.
	 */
	private void hideSmileysPopup() {
		if ( isSmileysPopupShowing() ) {
			smileysPopup.dismiss();
			smileysPopup = null;
		}
	}

	private boolean isSmileysPopupShowing() {
		return smileysPopup != null && smileysPopup.isShowing();
	}

	/**
	 * The tapped view's tag string is turned into smiley spans. An empty message gets them
	 * appended; otherwise they go in at the cursor. Focus then returns to the message.
	 */
	public void smileyHandler( View target) {
		EditText msg = (EditText) findViewById(R.id.message);
		Editable text = msg.getText();
		if ( text.length() == 0 ) {
			text.append( Smileys.spanSmileys((String)target.getTag(), getResources(), ImageSpan.ALIGN_BOTTOM));
		} else {
			text.insert( msg.getSelectionStart(), Smileys.spanSmileys((String)target.getTag(), getResources(), ImageSpan.ALIGN_BOTTOM));
		}
		hideSmileysPopup();
		msg.requestFocus();
	}

	private void showSmileysPopup() {
		if (!isSmileysPopupShowing()) {
			// The popup is anchored to the smiley button, with BUBBLE_TOP placement.
			smileysPopup = new SmileyPopupWindow(this, findViewById(R.id.ImageButtonEmo), SmileyPopupWindow.BUBBLE_TOP);
			smileysPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
			smileysPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			smileysPopup.show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.preview_menu, menu);			
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch ( item.getItemId() ) {
		case R.id.rotate_left:
			// Java's % keeps the sign, so turning left from 0 gives -90 and turning right from 270
			// gives 0. The value stays within -270..270 and is passed to the task as is.
			orientation = (orientation - 90) % 360; 
			update();
			return true;
		case R.id.rotate_right:
			orientation = (orientation + 90) % 360; 
			update();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A first Back press while the popup is showing only closes the popup. Repeats and later
		// presses get the default handling.
		if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 ) {
			if ( isSmileysPopupShowing() ) {
				hideSmileysPopup();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	private final class LoadImageTask extends AsyncTask<Object, String, Void>  {

		@Override
		protected Void doInBackground(Object... args) {
			// The turn comes from the arguments captured when update() started the task, not from
			// the field, so a later rotation does not change a load already running. args[0] is
			// the source Uri.
			int orientation = ((Integer)args[1]).intValue(); 
			Display display = getWindowManager().getDefaultDisplay();
			// previewBytes is written here on the background thread and read by redraw in
			// onPostExecute on the UI thread.
			previewBytes = BitmapUtils.compressToSize(PhotoPreviewActivity.this, (Uri)args[0],
					64512, orientation, display.getWidth(), display.getHeight());
			return null;
	    }

	    @Override
	    protected void onPostExecute(Void arg) {
	    	hideSmileysPopup();
			redraw();
	    }
	}

	private void update() {
		new LoadImageTask().execute(uri, orientation);
	}

	/**
	 * The send listener is attached only once bytes exist, so until the first load ends Send has
	 * no listener set by this code. Each redraw replaces the listener, and a click reads
	 * previewBytes at that moment.
	 */
	private void redraw() {
		if (previewBytes != null) {
			Bitmap previewBitmap = BitmapUtils.toBitmap(previewBytes);

			ImageView image = (ImageView) findViewById(R.id.image);
			image.setScaleType( ImageView.ScaleType.CENTER_CROP );
			image.setImageBitmap(previewBitmap);

			ImageButton sendButton = (ImageButton) findViewById(R.id.send_button);
			sendButton.setOnClickListener( new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					i.putExtra("message", ((TextView)findViewById(R.id.message)).getText().toString());
        	        i.putExtra("image", previewBytes);
        	        i.putExtra("mime", mime);
        	        setResult(RESULT_OK, i);
        	        finish();
				}
			});
		}
	}
}
