/*
 * Shows a screen where the user types an address, checks it as a JID, and hands it back to the
 * calling activity. A text watcher enables the add button only while the text passes
 * TextOneCore.isValidUsername and JID.parse does not throw. A click parses the text again and, on
 * success, stores the JID in a result Intent through JIDUtils.put, sets RESULT_OK and finishes. A
 * second button asks the application to send an email invitation instead.
 */
package net.jallelio.textone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.jallelio.textone.core.TextOneCore;
import net.jallelio.textone.model.JID;
import net.jallelio.textone.model.JIDParseException;
import net.jallelio.textone.utils.JIDUtils;

public class AddContactActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, and its result decides
		// whether the custom title layout is installed afterwards.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.addcontact);

		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		}
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.addContactTitle));
		
		final Button addFriend = (Button) findViewById(R.id.ButtonAddFriend);
		addFriend.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText addressEditText = (EditText) findViewById(R.id.EditTextNickName);
				String username = addressEditText.getText().toString();
				JID jid;
				// The click parses again rather than relying on the button state. On any failure
				// it logs and returns, so the activity stays open and sets no result.
				try {
					jid = JID.parse(username);
				}
				catch (JIDParseException e) {
					Log.e("TextOne", String.format("Can't parse %s to a JID.", username), e);
					return;
				}
				catch (Exception e) {
					Log.e("TextOne", String.format("Can't add contact %s.", username), e);
					return;
				}
				Intent i = new Intent();
				// The caller reads this back with JIDUtils.get, as
				// ContactsActivity.onActivityResult does.
				JIDUtils.put(i, jid);
				setResult(Activity.RESULT_OK, i);
				finish();
			}
		});
		
		EditText editText = (EditText) findViewById(R.id.EditTextNickName);
		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				final String username = s.toString();
				// A username that fails the core check disables the button straight away and skips
				// the parse.
				if (!TextOneCore.isValidUsername(username)) {
					addFriend.setEnabled(false);
					return;
				}
				// error stays false only when JID.parse completes, so the button is enabled
				// exactly when a later click would succeed in parsing.
				boolean error = false;
				try {
					JID.parse(username);
				}
				catch (JIDParseException e) {
					error = true;
				}
				catch (Exception e) {
					error = true;
				}
				addFriend.setEnabled(!error);
			}
		});
		
		
		Button invite = (Button) findViewById(R.id.buttonInvite);
		invite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Invitations are delegated to the application object; this screen sets no result
				// for them.
				TextOneApplication app = (TextOneApplication) getApplication();
				app.sendEmailInvitation();
			}
		});
	}
	
}
