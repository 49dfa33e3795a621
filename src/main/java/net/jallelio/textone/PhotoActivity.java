package net.jallelio.textone;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one received photo at full size, the one of the message given by the "uid" extra.
 */
public class PhotoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, and Android throws otherwise.
		// The title layout itself can only be set after it.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.photo);

		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title);
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(getString(R.string.photoTitle));
		}

		// A missing "uid" extra is handled like a missing message, without asking the application.
		String uid = getIntent().getStringExtra("uid");
		ConversationMessageWrapper item = (uid == null) ? null
				: ((TextOneApplication) getApplication()).getConversationMessage(uid);
		// Without the message or its picture there is nothing to show, so the screen closes.
		if (item == null || item.getBitmap() == null) {
			finish();
			return;
		}

		ImageView photo = (ImageView) findViewById(R.id.photo);
		photo.setImageBitmap(item.getBitmap());
	}

}
