package net.jallelio.textone.platform;

/**
 * Key-value settings that are opened by name. Writes may not be saved until close() is called.
 */
public interface SharedPreferences {

        public abstract void close();

        public abstract boolean getBoolean(String s, boolean flag);

        public abstract int getInt(String s, int i);

        public abstract String getString(String s, String s1);

        public abstract void putBoolean(String s, boolean flag);

        public abstract void putInt(String s, int i);

        public abstract void putString(String s, String s1);

    
}
