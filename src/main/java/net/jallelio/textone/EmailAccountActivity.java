/*
 * Asks for an email address and returns it to the activity that started this one. Enter or the
 * Continue button checks the text with TextEditTools.checkEmail and shows a toast if it fails.
 * Otherwise done() returns the address under the "email" key with RESULT_OK. Leaving by Back gives
 * the Activity default of RESULT_CANCELED.
 */
package net.jallelio.textone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.jallelio.textone.utils.TextEditTools;

public class EmailAccountActivity extends Activity {
	
	public void onCreate(Bundle savedData) {
		super.onCreate(savedData);		

		boolean custom = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.emailaccount);
		if (custom) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title);
			TextView text = (TextView) findViewById(R.id.title);
			text.setText(getString(R.string.emailaccountTitle));
		}

		final EditText editemail = (EditText) findViewById(R.id.EditKey);
		editemail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only a plain Enter key triggers the check; every other editor action returns
				// true.
				if (actionId == EditorInfo.IME_NULL) {
					// enter pressed
					if (!TextEditTools.checkEmail(getEmail())) {
						Toast
								.makeText(getApplicationContext(),
										getString(R.string.emailaccountInvalidEmail),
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

		Button button = (Button) findViewById(R.id.ButtonContinueEmail);
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				if (!TextEditTools.checkEmail(getEmail())) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.emailaccountInvalidEmail),
							Toast.LENGTH_SHORT).show();
				} else {
					done();
				}

			}

		});
	}

	String getEmail() {
		EditText key = (EditText) findViewById(R.id.EditKey);
		return key.getText().toString();
	}
	
	/**
	 * The keyboard is hidden first, and setResult runs before finish so that the calling activity
	 * receives the "email" extra.
	 */
	void done() {
		 InputMethodManager imm = (InputMethodManager) getSystemService(
				 INPUT_METHOD_SERVICE);
		 imm.hideSoftInputFromWindow(
				   findViewById(R.id.EditKey).getWindowToken(), 0);
		Bundle oBundle = new Bundle();
		oBundle.putString("email", getEmail());
		Intent oRetData = new Intent();
		oRetData.putExtras(oBundle);
		setResult(Activity.RESULT_OK, oRetData);
		finish();
	}
	
}
