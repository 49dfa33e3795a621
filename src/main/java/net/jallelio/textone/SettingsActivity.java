/*
 * Shows the account settings screen: the stored password and recovery email, the app version, and
 * buttons that edit the password or email in separate activities or delete the account. Edited
 * values come back through onActivityResult, which checks them and then starts a background task
 * that calls the shared TextOneApplication held in app. Each task shows a non-cancelable progress
 * dialog while it runs, then updates the views or shows a dialog on the UI thread. Deletion first
 * passes a confirmation dialog; on success the screen finishes with RESULT_OK and an
 * "accountDeleted" extra set to true for the activity that opened it.
 */
package net.jallelio.textone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.jallelio.textone.core.EmailAlreadyLinkedCoreException;
import net.jallelio.textone.core.TextOneCore;
import net.jallelio.textone.utils.TextEditTools;

/**
 * Settings activity
 * 
 */
public class SettingsActivity extends Activity {


	/**
	 * Request codes handed to startActivityForResult; onActivityResult matches on them to tell a
	 * returned password from a returned email.
	 */
	private static final int CHANGE_PASSWORD = 0;
	protected static final int CHANGE_EMAIL = 1;
	/**
	 * Set in onCreate before any listener is attached; every read of the password and email and
	 * every account change in this screen goes through it.
	 */
	private TextOneApplication app;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Title
		boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settings);
		if (customTitle) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title);
		}
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.settingsTitle));

		app = (TextOneApplication) getApplication();

		// edit password button
		ImageButton ek = (ImageButton) findViewById(R.id.buttonEditKey);
		ek.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Launch change password activity
				Intent i = new Intent(SettingsActivity.this,
						ChangePasswordActivity.class);
				startActivityForResult(i, CHANGE_PASSWORD);
			}
		});
		// edit email button
		ImageButton ee = (ImageButton) findViewById(R.id.buttonEditEmail);
		ee.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// launch ChangeEmail activity
				Intent i = new Intent(SettingsActivity.this,
						ChangeEmailActivity.class);
				// The current address is passed so the edit screen can start from it.
				i.putExtra("email", app.getEmail());
				startActivityForResult(i, CHANGE_EMAIL);
			}
		});

		TextView txt = (TextView) findViewById(R.id.key);
		// UpdateKeyTask writes to this same view after a successful change, reading the new value
		// back from app.
		txt.setText(app.getPassword());
		
		TextView editEmail = (TextView) findViewById(R.id.recoveryEmail);
		String currentEmail = app.getEmail(); 
		editEmail.setText(currentEmail);
		
		TextView emailNotConfirmed = (TextView) findViewById(R.id.emailNotConfirmed);	
		// The warning shows only when the stored email is a valid address and is not yet
		// confirmed; an email that fails that check shows the icon instead.
		emailNotConfirmed.setVisibility(!app.isEmailConfirmed()
			&& TextEditTools.checkEmail(currentEmail) ? View.VISIBLE : View.GONE);
				
		ImageView emailIcon = (ImageView) findViewById(R.id.emailIcon);
		// The icon is the reverse of the email check: hidden for an address that passes, shown for
		// one that fails, so the icon and the not-confirmed warning are never both visible.
		emailIcon.setVisibility(TextEditTools.checkEmail(currentEmail) ? View.GONE
				: View.VISIBLE);

		Button unregister = (Button) findViewById(R.id.ButtonUnregister);
		unregister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Deletion is not started here; warn() asks for confirmation first.
				warn();
			}
		});
		
		// If the package name cannot be resolved, the stack trace is printed and the version label
		// keeps its layout text.
		try {
			String version = getPackageManager().getPackageInfo(
					app.getApplicationContext().getPackageName(), 0).versionName;
			TextView v = (TextView) findViewById(R.id.TextViewVersion);
			v.setText("version : " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
	                                final Intent data)
	{
		// Any result other than RESULT_OK for a known code, such as the user backing out, falls to
		// the last branch and goes to the superclass.
		if (requestCode == CHANGE_PASSWORD && resultCode == RESULT_OK)
		{
			// The returned password is checked again with TextOneCore.isValidPassword; an invalid
			// one only shows a toast, and no task is started.
			Bundle extras = data.getExtras();
			String key = extras.getString("password");
			if (!TextOneCore.isValidPassword(key))
			{
				Toast.makeText(getApplicationContext(),
					getString(R.string.settingsUpdateKeyInvalidKey), Toast.LENGTH_SHORT).show();
			}
			else
			{
				updateKey(key);
			}
		}
		else if (requestCode == CHANGE_EMAIL && resultCode == RESULT_OK)
		{
			ImageView emailIcon = (ImageView) findViewById(R.id.emailIcon);
			Bundle extras = data.getExtras();
			String newEmail = extras.getString("email");
			if (!TextEditTools.checkEmail(newEmail))
			{
				emailIcon.setVisibility(View.VISIBLE);
				Toast.makeText(getApplicationContext(),
					getString(R.string.settingsUpdateMailInvalidMail), Toast.LENGTH_SHORT).show();
			}
			else
			{
				String currentEmail = app.getEmail();
				// A valid address equal to the stored one starts no task and leaves the icon as it
				// is.
				if (!newEmail.equals(currentEmail))
				{
					updateEmail(newEmail);
					// The icon is hidden right away, before the background update has finished or
					// failed; a failure shows it again for the stored email.
					emailIcon.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}


	/**
	 * Asks the input method manager to show the keyboard for the given view, with no flags.
	 */
	public void showSoftKeyboard(View view) {
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(view, 0);
	}

	/**
	 * Hiding uses the view's window token, so the view has to be attached to a window for this to
	 * act.
	 */
	public void hideSoftKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}


	/**
	 * Shows the email icon unless the given email passes the check
	 * 
	 * @param email the email to check
	 */
	public void showEmailIcon(String email) {
		findViewById(R.id.emailIcon).setVisibility(
				TextEditTools.checkEmail(email) ? View.GONE : View.VISIBLE);

	}


	/**
	 * Builds a non-cancelable dialog, so the back key cannot close it; only the positive button
	 * dismisses it and goes on to deleteAccount, while the negative button just cancels.
	 */
	private void warn() {
		AlertDialog.Builder builder;
 
		builder = new AlertDialog.Builder(this);
 
		builder.setTitle(getString(R.string.settingsDeleteAccountWarningTitle));
		builder.setMessage(getString(R.string.settingsDeleteAccountWarning))
				.setCancelable(false)
				.setPositiveButton(
						getString(R.string.settingsDeleteAccountWarningOk),
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog, final int id) {
								dialog.dismiss();
								deleteAccount();
							}
						})
				.setNegativeButton(
						getString(R.string.settingsDeleteAccountWarningCancel),
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog, final int id) {
								dialog.cancel();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}	


	/**
	 * Runs app.deleteAccount off the UI thread; doInBackground catches any exception and returns
	 * it, so onPostExecute gets null on success or the exception on failure. It takes no
	 * arguments.
	 */
	final class DeleteAccountTask extends AsyncTask<String, String, Exception> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(SettingsActivity.this);
			progressDialog.setMessage(getString(R.string.settingsDeleteAccountProcessing));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Exception doInBackground(final String... ignored) {
			try {
				app.deleteAccount();
			} catch (Exception e) {
				return e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Exception e) {
			// The progress dialog is closed first in both outcomes.
			progressDialog.dismiss();
			progressDialog = null;
			if (e == null) {
				AlertDialog.Builder builder;

				builder = new AlertDialog.Builder(SettingsActivity.this);

				builder.setTitle(getString(R.string.settingsDeleteAccountSuccessTitle));
				builder.setCancelable(false);
				builder.setMessage(getString(R.string.settingsDeleteAccountSuccess));

				// The success dialog cannot be cancelled, so only this OK button ends the screen,
				// returning RESULT_OK with "accountDeleted" true to whatever started settings.
				builder.setPositiveButton(getString(R.string.settingsDeleteAccountSuccessOk),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent data = new Intent();
								Bundle extras = new Bundle();
								extras.putBoolean("accountDeleted", true);
								data.putExtras(extras);
								SettingsActivity.this.setResult(RESULT_OK, data);
								SettingsActivity.this.finish();
							}
						});

				builder.show();
			} else {
				// On failure the error is logged and a cancelable dialog shown; the screen stays
				// open so deletion can be tried again.
				Log.w("TextOne", e);

				AlertDialog.Builder builder;

				builder = new AlertDialog.Builder(SettingsActivity.this);

				builder.setTitle(getString(R.string.settingsDeleteAccountFailedTitle));
				builder.setCancelable(true);
				builder.setMessage(getString(R.string.settingsDeleteAccountFailed));

				builder.setPositiveButton(getString(R.string.settingsDeleteAccountFailedOk),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

				builder.show();
			}
		}
	}


	void deleteAccount() {
		new DeleteAccountTask().execute();
	}


	/**
	 * Same pattern as DeleteAccountTask, with args[0] being the new password handed over by
	 * updateKey.
	 */
	final class UpdateKeyTask extends AsyncTask<String, String, Exception> {
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(SettingsActivity.this);
			progressDialog.setMessage(getString(R.string.settingsUpdateKeyUpdating));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected Exception doInBackground(final String... args) {
			try {
				app.changePassword(args[0]);
			} catch (Exception e) {
				return e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Exception e) {
			progressDialog.dismiss();
			progressDialog = null;
			if (e == null) {
				Toast.makeText(getApplicationContext(),
					getString(R.string.settingsUpdateKeySuccess), Toast.LENGTH_SHORT).show();
				// update view
				TextView pass = (TextView) findViewById(R.id.key);
				pass.setText(app.getPassword());
			} else {
				Log.w("TextOne", e);

				AlertDialog.Builder builder;

				builder = new AlertDialog.Builder(SettingsActivity.this);

				builder.setTitle(getString(R.string.settingsUpdateKeyFailedTitle));
				builder.setCancelable(true);
				builder.setMessage(getString(R.string.settingsUpdateKeyFailed));

				builder.setPositiveButton(getString(R.string.settingsUpdateKeyFailedOk),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});

				builder.show();
			}
		}
	}
	
	
	/**
	 * The key reaching here has already passed isValidPassword in onActivityResult.
	 */
	void updateKey(String newKey) {
		new UpdateKeyTask().execute(newKey);
		
	}


	/**
	 * Sends args[0], the new address, through app.changeEmail in the background and reports the
	 * outcome; each execute uses a new instance, so progressDialog starts null and the check in
	 * onPreExecute always creates the dialog.
	 */
	private final class UpdateEmailTask extends AsyncTask<String, String, Exception>
	{
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(SettingsActivity.this);
				progressDialog.setMessage(getString(R.string.settingsUpdateMailUpdating));
				progressDialog.setCancelable(false);
				progressDialog.show();
			}
		}

		@Override
		protected Exception doInBackground(final String... args)
		{
			
			try
			{
				app.changeEmail(args[0]);
				return null;
			}
			catch (Exception e)
			{
				return e;
			}
		}

		@Override
		protected void onPostExecute(final Exception e)
		{
			progressDialog.dismiss();
			progressDialog = null;
			if (e == null)
			{
				TextView emailNotConfirmed = (TextView) findViewById(R.id.emailNotConfirmed);	
				// The address was just changed, so the new one is shown, the old not-confirmed
				// warning is hidden and a dialog asks for confirmation of the new one.
				((TextView) findViewById(R.id.recoveryEmail)).setText(app.getEmail());
				emailNotConfirmed.setVisibility(View.GONE);
				AlertDialog.Builder builder;
 
				builder = new AlertDialog.Builder(SettingsActivity.this);

				builder.setTitle(getString(R.string.emailNeedConfirmDialogTitle));
				builder.setCancelable(true);
				builder.setMessage(getString(R.string.emailNeedConfirmDialog));

				builder.setPositiveButton(getString(R.string.emailNeedConfirmDialogOk),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}
					);

				builder.show();
			}
			else
			{
				Log.w("TextOne", e);
				// On any failure the icon is recomputed from the stored address, undoing the hide
				// done in onActivityResult when that address fails the check.
				showEmailIcon(app.getEmail());
				
				// An address already linked elsewhere gets its own dialog; every other exception
				// gets the generic update-failed dialog.
				if (e instanceof EmailAlreadyLinkedCoreException)
				{
					AlertDialog.Builder builder;

					builder = new AlertDialog.Builder(SettingsActivity.this);
	
					builder.setTitle(getString(R.string.emailAlreadyLinkedDialogTitle));
					builder.setCancelable(true);
					builder.setMessage(getString(R.string.emailAlreadyLinkedDialog));
	
					builder.setPositiveButton(getString(R.string.emailAlreadyLinkedDialogOk),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}
						);
	
					builder.show();
				}
				else
				{
					AlertDialog.Builder builder;

					builder = new AlertDialog.Builder(SettingsActivity.this);
	
					builder.setTitle(getString(R.string.settingsUpdateMailFailedTitle));
					builder.setCancelable(true);
					builder.setMessage(getString(R.string.settingsUpdateMailFailed));
	
					builder.setPositiveButton(getString(R.string.settingsUpdateMailFailedOk),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}
						);
	
					builder.show();
				}

			}
		}
	}
	
	
	/**
	 * Called only after the new address passed checkEmail and differs from the stored one.
	 */
	private void updateEmail(final String newEmail)
	{		
		new UpdateEmailTask().execute(newEmail);
	}

}
