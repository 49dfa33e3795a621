/*
 * Asks the application to reconnect, passing true, on each broadcast received; the application
 * context must be a TextOneApplication or the cast fails.
 */
package net.jallelio.textone.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jallelio.textone.TextOneApplication;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TextOneApplication app = (TextOneApplication) context.getApplicationContext();
        app.reconnect(true);
    }

}
