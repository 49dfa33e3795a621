/*
 * Asks the application to reconnect, passing false, whenever this receiver gets a broadcast; it
 * otherwise mirrors the connection-change receiver.
 */
package net.jallelio.textone.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jallelio.textone.TextOneApplication;

public class OnTickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        TextOneApplication app = (TextOneApplication) context.getApplicationContext();
        app.reconnect(false);
    }

}
