/*
 * Collects a password for the account named by the "username" extra and returns it to the caller
 * as the "password" extra with RESULT_OK. Both the enter key and the continue button first check
 * it with TextOneCore.isValidPassword, and show a toast instead when it is refused. A separate
 * button asks the application to send a password recovery for the username on a background task
 * while a non-cancelable progress dialog is shown. A toast afterwards reports whether sending
 * worked.
 */
package net.jallelio.textone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.jallelio.textone.core.TextOneCore;
import net.jallelio.textone.core.TextOneCoreException;
import net.jallelio.textone.utils.TextEditTools;

public class PasswordAccountActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.passwordaccount);

		if ( customTitleSupported ) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title);
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(getString(R.string.passwordaccountTitle));
		}

		Intent intent = getIntent();
		// The starting intent must carry extras; username is captured here for later recovery
		// requests.
		final String username = intent.getExtras().getString("username");

		final EditText key = (EditText) findViewById(R.id.EditKey);
		key.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only IME_NULL, sent for the enter key, submits the password. Returning true for
				// a refused password, or for any other action, consumes the event, so the screen
				// stays open.
				if (actionId == EditorInfo.IME_NULL) {
					if (!TextOneCore.isValidPassword(getPassword())) {
						Toast.makeText(getApplicationContext(),
								getString(R.string.passwordaccountInvalidPassword),
								Toast.LENGTH_SHORT)
						.show();
						return true;						
					}
					done();
					return false;
				}
				return true;
			}
		});

		Button buttonContinue = (Button) findViewById(R.id.ButtonContinueLogin);
		buttonContinue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				if (!TextOneCore.isValidPassword(getPassword())) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.passwordaccountInvalidPassword),
							Toast.LENGTH_SHORT)
					.show();
				} else {
				    done();
				}
			}
		});

		Button sendKey = (Button) findViewById(R.id.CheckBoxSendKey);
		sendKey.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				requestPassword(username);				
			}
		});
		
		
		key.requestFocus();
		// The field starts with TYPE_NULL, which asks for no soft keyboard on focus. Each touch
		// installs a fresh password key listener and then passes the touch on, so the field still
		// places its cursor. Returning true keeps the default touch handling from running a second
		// time.
		key.setInputType(InputType.TYPE_NULL);
		key.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				key.setKeyListener(new TextEditTools.PasswordKeyListener());
				key.onTouchEvent(event);
				return true;
			}
		});
	}

	public void requestPassword(String username) {
		 new RequestPasswordTask().execute(username);
	}

	/**
	 * The recovery dialog belongs to this screen's window, so it goes with the screen; a request
	 * still running then finds no dialog to dismiss.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	String getPassword() {
		EditText key = (EditText) findViewById(R.id.EditKey);
		return key.getText().toString();
	}

	void done() {
		// The keyboard is hidden first, while the field's window token still belongs to a live
		// window.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(findViewById(R.id.EditKey).getWindowToken(), 0);
				
		Bundle bundle = new Bundle();
		bundle.putString("password", getPassword());
		
		Intent mIntent = new Intent();
		mIntent.putExtras(bundle);

		setResult(RESULT_OK, mIntent);
		finish();    	
	}

	private class RequestPasswordTask extends AsyncTask<String, Void, Exception> {
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(PasswordAccountActivity.this);
			progressDialog.setMessage(getString(R.string.passwordRecovering));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Exception doInBackground(String... username) {
			Exception error = null;
			try {
				TextOneApplication app = (TextOneApplication)getApplication();
				app.sendPasswordRecovery(username[0]);
			} catch (TextOneCoreException exc) {
				error = exc;
			}
			return error;
		}

		@Override
		protected void onPostExecute(Exception result) {
			// The dialog, unless its screen is gone, is dismissed before the toast, whether the
			// request succeeded or failed.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;				
			}

			if (result != null) {
				Log.w(
						"TextOne",
						String.format(
								"Password recovering failure, %s",
								result.getMessage()));
			}
			
			// The same toast path serves both outcomes; only the string differs, picked by whether
			// an error came back.
			Toast toast = Toast.makeText(
					PasswordAccountActivity.this,
					result == null ? getResources().getString(R.string.emailSent)
							: getResources().getString(R.string.emailError),
							Toast.LENGTH_LONG);
			    toast.show();
			

		}

	}

}
