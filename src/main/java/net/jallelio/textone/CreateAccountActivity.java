/*
 * Collects a username and sends the user on to one of two follow-up screens, then passes their
 * result back to its own caller. Pressing Enter or the Continue button checks the name with
 * TextOneCore.isValidUsername; a bad name shows a toast and a good one calls done(). done() starts
 * PasswordAccountActivity when the checkbox is unchecked and EmailAccountActivity when it is
 * checked. onActivityResult then returns a bundle with "username", "password" and "email" keys,
 * one of the last two being null, or passes a cancel straight through.
 */
package net.jallelio.textone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.jallelio.textone.core.TextOneCore;
import net.jallelio.textone.utils.TextEditTools;

public class CreateAccountActivity extends Activity {

	/**
	 * Request codes given to startActivityForResult, so onActivityResult can tell which follow-up
	 * screen has returned.
	 */
	final static int ACTIVITY_PASSWORD = 0;
	final static int ACTIVITY_EMAIL = 1;
	
	public void onCreate(Bundle savedData) {
		super.onCreate(savedData);

		// requestWindowFeature must run before setContentView, and the custom title is only filled
		// in when the feature was granted.
		boolean custom = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.createaccount);
		if (custom) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title);
			TextView text = (TextView) findViewById(R.id.title);
			text.setText(getString(R.string.createaccountTitle));
		}

		final EditText username = (EditText) findViewById(R.id.EditNickName);
		username.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// IME_NULL is the action reported for a plain Enter key, so other editor actions
				// fall through and return true.
				if (actionId == EditorInfo.IME_NULL) {
					// enter pressed
					if (!TextOneCore.isValidUsername(getUsername())) {
						Toast
								.makeText(getApplicationContext(),
										getString(R.string.createaccountInvalidUsername),
										Toast.LENGTH_SHORT).show();
						return true;
					} else {
						done();
					}
					return false;
				}
				return true;
			}
		});

		Button button = (Button) findViewById(R.id.ButtonContinue);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (!TextOneCore.isValidUsername(getUsername())) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.createaccountInvalidUsername),
							Toast.LENGTH_SHORT).show();
				} else {
					done();
				}

			}

		});
		
		username.requestFocus();
		// TYPE_NULL stops the soft keyboard from opening for the field at first, and the hide call
		// at the end of onCreate backs this up.
		username.setInputType(InputType.TYPE_NULL);
		// The key listener is only attached once the user touches the field
		username.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				// Each touch installs a fresh AlphaNumKeyListener, and the event is then passed to
				// the field's own onTouchEvent so cursor and focus handling still work; returning
				// true marks the touch as handled here.
				username.setKeyListener(new TextEditTools.AlphaNumKeyListener(false));
				username.onTouchEvent(event);
				return true;
			}
		});
		
		 InputMethodManager imm = (InputMethodManager) getSystemService(
				 INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
				   findViewById(R.id.EditNickName).getWindowToken(), 0);

	}

	/**
	 * Reads the field's current text on every call, so onActivityResult returns whatever the field
	 * holds when the result comes back.
	 */
	String getUsername() {
		final EditText edit = (EditText) findViewById(R.id.EditNickName);
		return edit.getText().toString();
	}
	
	boolean isChecked() {
		CheckBox checkbox = (CheckBox) findViewById(R.id.CheckBoxNewAccount);
		return checkbox.isChecked();
	}

	void done() {		
		 InputMethodManager imm = (InputMethodManager) getSystemService(
				 INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
				   findViewById(R.id.EditNickName).getWindowToken(), 0);

		String username = getUsername();
		// An unchecked box means the password route, which is also the only route that passes the
		// username on as an extra.
		if (!isChecked()) {
			Intent i = new Intent(this, PasswordAccountActivity.class);
			i.putExtra("username", username);
			this.startActivityForResult(i, ACTIVITY_PASSWORD);
		} else {
			Intent i = new Intent(this, EmailAccountActivity.class);
			this.startActivityForResult(i, ACTIVITY_EMAIL);
		}		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request codes other than these two are ignored, and the activity then stays open.
		if (requestCode == ACTIVITY_PASSWORD) {
			if (resultCode == RESULT_CANCELED) {
				setResult(RESULT_CANCELED);
				finish();				
			} else {
				Intent oRetData = new Intent();
				Bundle b = new Bundle();
				b.putString("username", getUsername());
				// A result that is not a cancel is expected to carry extras holding a "password"
				// string.
				b.putString("password", data.getExtras().getString("password"));
				// The unused key is put in explicitly as null, so the caller always sees all three
				// keys.
				b.putString("email", null);
				oRetData.putExtras(b);
				setResult(RESULT_OK, oRetData);
				finish();
			}			
		} else if (requestCode == ACTIVITY_EMAIL) {
			if (resultCode == RESULT_CANCELED) {
				setResult(RESULT_CANCELED);
				finish();				
			} else {
				Intent oRetData = new Intent();
				Bundle b = new Bundle();
				b.putString("username", getUsername());
				b.putString("password", null);
				b.putString("email", data.getExtras().getString("email"));
				oRetData.putExtras(b);
				setResult(RESULT_OK, oRetData);
				finish();				
			}
		}
	}
	
}
