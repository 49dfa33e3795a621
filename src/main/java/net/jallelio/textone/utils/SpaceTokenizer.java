package net.jallelio.textone.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

/**
 * Splits the recipients box into space-separated names, so completion works on the word at the
 * cursor and a completed name is followed by a space.
 */
public class SpaceTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    /**
     * Walks back to just after the previous space, or to 0. For example, in "ann bo" with the
     * cursor at 6 it returns 4.
     */
    public int findTokenStart(CharSequence text, int cursor) {
        int i = cursor;
        while (i > 0 && text.charAt(i - 1) != ' ') {
            i--;
        }
        return i;
    }

    /**
     * Returns the index of the first space at or after the cursor, or the length.
     */
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();
        while (i < len) {
            if (text.charAt(i) == ' ') {
                return i;
            }
            i++;
        }
        return len;
    }

    public CharSequence terminateToken(CharSequence text) {
        int len = text.length();
        // Text already ending in a space is returned as is, so no double space is added.
        if (len > 0 && text.charAt(len - 1) == ' ') {
            return text;
        }
        if (text instanceof Spanned) {
            // Keeps the spans of the completed text, smileys included.
            SpannableString sp = new SpannableString(text + " ");
            // Copies every span type to the same offsets. The added space carries none.
            TextUtils.copySpansFrom((Spanned) text, 0, text.length(), Object.class, sp, 0);
            return sp;
        }
        return text + " ";
    }
}
