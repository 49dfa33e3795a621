/*
 * Shows a fixed layout for an empty phone-contacts list, using the shared custom title bar set to
 * the contacts-list title when the window supports it.
 */
package net.jallelio.textone;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

public class EmptyPhoneContactsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.empty_phone_contacts);

		if (customTitleSupported) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.title);
			TextView text = (TextView) findViewById(R.id.title);
			text.setText(getString(R.string.contactsListTitle));
		}
	}

}
