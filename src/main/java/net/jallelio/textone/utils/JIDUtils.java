/*
 * Stores a JID in an Intent's extras as its string form under a fixed private key, and reads it
 * back with JID.parse.
 */
package net.jallelio.textone.utils;

import android.content.Intent;
import android.os.Bundle;

import net.jallelio.textone.model.JID;
import net.jallelio.textone.model.JIDParseException;

public final class JIDUtils {
    private static final String JID_KEY = "___JID___";

    /**
     * A null intent throws. Missing extras or a missing key returns null. A stored string that
     * fails to parse throws IllegalArgumentException instead of the parse exception.
     */
    public static JID get(final Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("intent");
        }

        if (intent.getExtras() == null) {
            return null;
        } else {
            final String jidString = intent.getExtras().getString(JID_KEY);
            if (jidString == null) {
                return null;
            } else {
                try {
                    return JID.parse(jidString);
                } catch (JIDParseException e) {
                    throw new IllegalArgumentException("jid");
                }
            }
        }
    }

    public static void put(final Intent intent, final JID jid) {
        if (jid == null) {
            throw new IllegalArgumentException("jid");
        }

        // Both branches write the same key; the first creates a Bundle when the intent has no
        // extras yet.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
            extras.putString(JID_KEY, jid.toString());
            intent.putExtras(extras);
        } else {
            intent.putExtra(JID_KEY, jid.toString());
        }
    }

}
