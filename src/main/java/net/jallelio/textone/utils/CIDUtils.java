/*
 * Stores a CID in an Intent's extras as its string form under a fixed private key, and reads it
 * back with CID.parse.
 */
package net.jallelio.textone.utils;

import android.content.Intent;
import android.os.Bundle;

import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.JIDParseException;

public final class CIDUtils {
    private static final String CID_KEY = "___CID___";

    /**
     * A null intent throws. Missing extras or a missing key returns null. A stored string that
     * fails to parse throws IllegalArgumentException instead of the parse exception.
     */
    public static CID get(final Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("intent");
        }

        if (intent.getExtras() == null) {
            return null;
        } else {
            final String cidString = intent.getExtras().getString(CID_KEY);
            if (cidString == null) {
                return null;
            } else {
                try {
                    return CID.parse(cidString);
                } catch (JIDParseException e) {
                    throw new IllegalArgumentException("cid");
                }
            }
        }
    }

    public static void put(final Intent intent, final CID cid) {
        if (cid == null) {
            throw new IllegalArgumentException("cid");
        }

        // Both branches write the same key; the first creates a Bundle when the intent has no
        // extras yet.
        Bundle extras = intent.getExtras();
        if (extras == null) {
            extras = new Bundle();
            extras.putString(CID_KEY, cid.toString());
            intent.putExtras(extras);
        } else {
            intent.putExtra(CID_KEY, cid.toString());
        }
    }

}
