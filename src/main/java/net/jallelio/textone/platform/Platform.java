/*
 * Declares what the core needs from the host system. That covers named preference sets, private
 * file streams, date text conversion, preview images and their MIME type, password recovery for a
 * JID, and new message ids. AndroidPlatform is one implementation.
 */
package net.jallelio.textone.platform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import net.jallelio.textone.model.JID;

public interface Platform {

    public abstract SharedPreferences open(String name) throws IOException;

    public abstract InputStream openFileInput(String file) throws IOException;

    public abstract OutputStream openFileOutput(String file) throws IOException;

    public abstract void deleteFile(String file) throws IOException;
    
    public abstract String formatDate(Date date);
    
    public abstract Date parseDate(String dateString);
    
    public abstract byte[] createPreviewImage(byte[] bytes);
        
    public abstract void sendPasswordRecovery (JID jid) throws Exception;

    public abstract String getPreviewImageMimeType();
    
    public abstract String getNextMessageId() throws Exception;
}
