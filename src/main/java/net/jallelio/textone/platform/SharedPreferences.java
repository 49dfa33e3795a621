/*
 * Typed key-value settings returned by Platform.open: getters take a default for absent keys,
 * putters store values, and close ends the session.
 */
package net.jallelio.textone.platform;

public interface SharedPreferences {

        public abstract void close();

        public abstract boolean getBoolean(String name, boolean defValue);

        public abstract int getInt(String name, int defValue);

        public abstract String getString(String name, String defValue);

        public abstract void putBoolean(String name, boolean value);

        public abstract void putInt(String name, int value);

        public abstract void putString(String name, String value);

    
}
