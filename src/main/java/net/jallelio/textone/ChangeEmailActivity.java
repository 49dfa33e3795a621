/*
 * Edits an email address that arrives as the "email" extra of the launching Intent and returns it
 * under the same key with RESULT_OK. The keyboard Enter action and the finish button both validate
 * with TextEditTools.checkEmail. On failure they show a short toast and leave the screen open.
 * Both paths end in done(), which hides the soft keyboard, sets the result and finishes.
 */
package net.jallelio.textone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import net.jallelio.textone.utils.TextEditTools;

public class ChangeEmailActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.change_email);

		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(getString(R.string.changeEmailTitle));
		}

		EditText editEmail = (EditText) findViewById(R.id.EditEmail);
		editEmail.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only IME_NULL submits, and every other action id is consumed by returning true.
				// A rejected address also returns true so the field keeps focus, while a
				// successful submit returns false after done().
				if (actionId == EditorInfo.IME_NULL) {
					if (!TextEditTools.checkEmail(getEmail())) {
						Toast.makeText(getApplicationContext(), getString(R.string.changeEmailInvalidEmail), Toast.LENGTH_SHORT).show();
						return true;
					}
					done();
					return false;
				}
				return true;
			}
		});
		// getExtras() must be non-null, so the launcher has to supply extras. The "email" key is
		// the same one done() writes.
		editEmail.setText(getIntent().getExtras().getString("email"));
		editEmail.requestFocus();
		
		Button finish = (Button) findViewById(R.id.buttonChangeEmailFinish);
		finish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextEditTools.checkEmail(getEmail())) {
					Toast.makeText(getApplicationContext(), getString(R.string.changeEmailInvalidEmail), Toast.LENGTH_SHORT).show();
					return;
				}
				done();
			}
		});
	}

	/**
	 * Reads the field afresh on each call, so validation and the returned value both see the text
	 * as it is at that moment.
	 */
	private String getEmail() {
		final EditText editEmail = (EditText) findViewById(R.id.EditEmail);
		return editEmail.getText().toString();
	}
	
	private void done() {
		// The keyboard is hidden before finish() while the field's window token is still valid.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.EditEmail).getWindowToken(), 0);

		Bundle b = new Bundle();
		b.putString("email", getEmail());
		Intent i = new Intent();
		i.putExtras(b);
		setResult(Activity.RESULT_OK, i);
		finish();
	}
	
}
