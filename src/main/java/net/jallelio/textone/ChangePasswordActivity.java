/*
 * Asks for a new password and returns it as the "password" extra with RESULT_OK. The field starts
 * with InputType.TYPE_NULL, and the first touch installs TextEditTools.PasswordKeyListener so
 * typing can begin. The Enter action and the finish button both check the text with
 * TextOneCore.isValidPassword. A rejected password shows a toast and keeps the screen open, and an
 * accepted one goes through done().
 */
package net.jallelio.textone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import net.jallelio.textone.core.TextOneCore;
import net.jallelio.textone.utils.TextEditTools;

public class ChangePasswordActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.change_password);

		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(getString(R.string.changePasswordTitle));
		}

		final EditText editKey = (EditText) findViewById(R.id.EditKey);
		editKey.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Same submit rule as the email screen: only IME_NULL submits, invalid input
				// returns true to keep focus, and success returns false after done().
				if (actionId == EditorInfo.IME_NULL) {
					if (!TextOneCore.isValidPassword(getPassword())) {
						Toast.makeText(getApplicationContext(), getString(R.string.changePasswordInvalidPassword), Toast.LENGTH_SHORT).show();
						return true;
					}
					done();
					return false;
				}
				return true;
			}
		});
		// Focus is requested while the input type is TYPE_NULL, so the field holds focus without
		// opening the soft keyboard.
		editKey.requestFocus();
		editKey.setInputType(InputType.TYPE_NULL);
		// Every touch installs a fresh PasswordKeyListener and then forwards the event to the
		// EditText's own touch handling. Returning true marks the event as consumed so it is not
		// processed a second time.
		editKey.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				editKey.setKeyListener(new TextEditTools.PasswordKeyListener());
				editKey.onTouchEvent(event);
				return true;
			}
		});
		
		Button finish = (Button) findViewById(R.id.buttonChangePasswordFinish);
		finish.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!TextOneCore.isValidPassword(getPassword())) {
					Toast.makeText(getApplicationContext(), getString(R.string.changePasswordInvalidPassword), Toast.LENGTH_SHORT).show();
					return;
				}
				done();
			}
		});
	}

	private String getPassword() {
		final EditText key = (EditText) findViewById(R.id.EditKey);
		return key.getText().toString();
	}
	
	/**
	 * Unlike the email screen, nothing is prefilled, so the result holds only what the user typed.
	 */
	private void done() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.EditKey).getWindowToken(), 0);

		Bundle b = new Bundle();
		b.putString("password", getPassword());
		Intent i = new Intent();
		i.putExtras(b);
		setResult(Activity.RESULT_OK, i);
		finish();
	}
	
}
