package net.jallelio.textone.utils;

import android.text.InputType;
import android.text.method.NumberKeyListener;

import java.util.regex.Pattern;

/**
 * Key listeners and checks for the account, password and email fields.
 */
public final class TextEditTools {

    /**
     * Also used with "@" appended for the domain form.
     */
    private static final String ALPHANUM_CHARS =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789._-";

    private static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9._%+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}");

    /**
     * Accepts the characters of an account name: letters, digits, '.', '_' and '-'. When
     * withDomain is true, '@' is accepted too, so a full address such as "bob@example.com" can be
     * typed; false limits the field to a bare username.
     */
    public static class AlphaNumKeyListener extends NumberKeyListener {

        private final boolean withDomain;
        private final char[] accepted;

        public AlphaNumKeyListener(boolean withDomain) {
            this.withDomain = withDomain;
            // Built once per listener; '@' is appended only when withDomain is true.
            accepted = (withDomain ? ALPHANUM_CHARS + "@" : ALPHANUM_CHARS).toCharArray();
        }

        @Override
        protected char[] getAcceptedChars() {
            return accepted;
        }

        public int getInputType() {
            // The email variation asks for a keyboard with an '@' key. Both keep the text class.
            return withDomain ? InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_TEXT;
        }
    }

    /**
     * Accepts the printable ASCII characters from '!' to '~', so a password holds no spaces or
     * accented letters. The app shows passwords in clear (a key card), so the keyboard is told it
     * is a visible password: no suggestions, no auto-correction.
     */
    public static class PasswordKeyListener extends NumberKeyListener {

        /**
         * '~' - '!' + 1 = 126 - 33 + 1 = 94 characters.
         */
        private static final char[] ACCEPTED = new char['~' - '!' + 1];

        static {
            for (char c = '!'; c <= '~'; c++) {
                // Indexed from '!', so '!' is at 0 and '~' is at 93.
                ACCEPTED[c - '!'] = c;
            }
        }

        @Override
        protected char[] getAcceptedChars() {
            return ACCEPTED;
        }

        public int getInputType() {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        }
    }

    /**
     * True when the text is an email address: a local part, '@', and a domain with at least one
     * dot. Null, and text with spaces around it, are not valid.
     */
    public static boolean checkEmail(String email) {
        // The null check comes first, because the matcher cannot take null.
        return email != null && EMAIL.matcher(email).matches();
    }
}
