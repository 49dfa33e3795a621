/*
 * Implements the Platform operations on Android: private preference sets and files in app storage,
 * date formatting, version text, scaled preview images, password recovery over HTTP and Smack
 * message ids. An inner class batches preference writes in one editor until close. The two date
 * formats are created lazily and kept in fields. The recovery call appends the JID to a configured
 * address and maps the plain-text reply to success or a TextOneCoreException.
 */
package net.jallelio.textone.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import net.jallelio.textone.core.TextOneCoreException;
import net.jallelio.textone.model.JID;
import net.jallelio.textone.utils.BitmapUtils;

import org.jivesoftware.smack.packet.Message;

public class AndroidPlatform implements Platform {

    /**
     * Writes go into one lazily created editor, and close commits them together, so values put
     * since the last close are not read back by the getters until then. close also drops the
     * underlying preferences, so the object can't be used afterwards.
     */
    class AndroidSharedPreferences implements SharedPreferences {

        public AndroidSharedPreferences(String name) {
            prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
        }

        public void close() {
            if (editor != null) {
                editor.commit();
                editor = null;
            }
            prefs = null;
        }

        /**
         * Creates the editor on the first put and reuses it for later puts until close.
         */
        private void edit() {
            if (editor == null)
                editor = prefs.edit();
        }

        public boolean getBoolean(String name, boolean defValue) {
            return prefs.getBoolean(name, defValue);
        }

        public int getInt(String name, int defValue) {
            return prefs.getInt(name, defValue);
        }

        public String getString(String name, String defValue) {
            return prefs.getString(name, defValue);
        }

        public void putBoolean(String name, boolean value) {
            edit();
            editor.putBoolean(name, value);
        }

        public void putInt(String name, int value) {
            edit();
            editor.putInt(name, value);
        }

        public void putString(String name, String value) {
            edit();
            editor.putString(name, value);
        }

        private android.content.SharedPreferences prefs;
        private android.content.SharedPreferences.Editor editor;
    }

    /**
     * recoveryAddress is the URL prefix used by sendPasswordRecovery. log receives warnings such
     * as a failed version lookup.
     */
    public AndroidPlatform(Context context, String recoveryAddress, Log log) {
        this.context = context;
        this.log = log;
        this.recoveryAddress = recoveryAddress;
    }

    public SharedPreferences open(String name) {
        return new AndroidSharedPreferences(name);
    }

    public InputStream openFileInput(String file) throws IOException {
        return context.openFileInput(file);
    }

    public OutputStream openFileOutput(String file) throws IOException {
        return context.openFileOutput(file, Context.MODE_PRIVATE);
    }

    public void deleteFile(String file) throws IOException {
        context.deleteFile(file);
    }

    /**
     * The first call to either date method builds both formats, using the default locale and
     * styles.
     */
    public String formatDate(Date date) {
        if (datetimeformat == null) {
            datetimeformat = DateFormat.getDateTimeInstance();
            dateformat = DateFormat.getDateInstance();
        }
        return datetimeformat.format(date);
    }

    public Date parseDate(String dateString) {
        if (datetimeformat == null) {
            datetimeformat = DateFormat.getDateTimeInstance();
            dateformat = DateFormat.getDateInstance();
        }
        Date date;
        // Tries date-and-time first, then date only. If both fail, the current time is returned,
        // so a bad string never raises.
        try {
            date = datetimeformat.parse(dateString);
        } catch (Exception e) {
            try {
                date = dateformat.parse(dateString);
            } catch (Exception e1) {
                date = new Date();
            }
        }
        return date;
    }

    /**
     * Gives "versionName (versionCode)", e.g. "1.4 (14)". If the package can't be found, it logs a
     * warning and gives "Unknown".
     */
    public String getVersion() {
        String s;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            s = String.format("%s (%d)", new Object[] {
                    info.versionName, Integer.valueOf(info.versionCode)
            });
        } catch (PackageManager.NameNotFoundException e) {
            log.warn("Couln't obtain version", e);
            s = "Unknown";
        }
        return s;
    }

    /**
     * Null input, or a preview that BitmapUtils can't make, gives null. At density 2.0 the box is
     * 210 by 180 pixels, and the int cast truncates any fraction.
     */
    public byte[] createPreviewImage(byte[] imageAttachment) {
        byte[] bytes;
        if (imageAttachment == null) {
            bytes = null;
        } else {
            Resources resources = context.getResources();
            // The 105 by 90 dip size is converted to pixels for the screen density.
            int previewWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    PREVIEW_WIDTH_DIPS, resources.getDisplayMetrics());
            int previewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    PREVIEW_HEIGHT_DIPS, resources.getDisplayMetrics());
            Bitmap preview = BitmapUtils.createPreview(imageAttachment, previewWidth, previewHeight);
            if (preview == null) {
                bytes = null;
            } else {
                bytes = BitmapUtils.toByteArray(preview);
                // Recycled only after its bytes are copied out, which releases pixel memory
                // without waiting for garbage collection.
                preview.recycle();
            }
        }
        return bytes;
    }

    /**
     * Requests recoveryAddress followed directly by the JID text, with no encoding, and reads the
     * body as lines joined without breaks. Only the body "1" counts as success. "0" means no email
     * is linked, "forbidden" means refused, and any other body or a non-200 status raises
     * TextOneCoreException. The connection is disconnected in finally.
     */
    public void sendPasswordRecovery(JID jid) throws Exception {
        HttpURLConnection con = null;
        try {
            URL url = new URL((new StringBuilder()).append(recoveryAddress).append(jid.toString())
                    .toString());
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(CONNECT_TIMEOUT_MILL);
            con.setReadTimeout(READ_TIMEOUT_MILL);
            // For error statuses such as 404, getInputStream throws IOException before the status
            // check below is reached.
            InputStream ins = con.getInputStream();
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new TextOneCoreException("Can't connect to recovery address server");
            InputStreamReader isr = new InputStreamReader(ins);
            BufferedReader in = new BufferedReader(isr);
            StringBuffer response = new StringBuffer();
            String inputLine;
            while ((inputLine = in.readLine()) != null)
                response.append(inputLine);
            if (FORBIDDEN.equals(response.toString()))
                throw new TextOneCoreException("Password recovery forbidden");
            if (EMAIL_NOT_SET_YET.equals(response.toString()))
                throw new TextOneCoreException("Has not yet been linked to an email");
            if (!OK.equals(response.toString()))
                throw new TextOneCoreException((new StringBuilder())
                        .append("Unexpected response ").append(response.toString()).toString());
        } finally {
            if (con != null)
                con.disconnect();
        }
    }

    /**
     * Delegates to Smack's Message.nextID, so ids follow that library's scheme.
     */
    public String getNextMessageId() throws Exception {
        return Message.nextID();
    }

    public String getPreviewImageMimeType() {
        return "image/png";
    }

    /**
     * In milliseconds: 10 seconds to connect and 3 seconds for each read.
     */
    private static final int CONNECT_TIMEOUT_MILL = 10000;
    private static final int READ_TIMEOUT_MILL = 3000;
    /**
     * Exact bodies matched against the joined recovery reply.
     */
    private static final String OK = "1";
    private static final String EMAIL_NOT_SET_YET = "0";
    private static final String FORBIDDEN = "forbidden";
    /**
     * Preview box size in density-independent pixels.
     */
    private static final int PREVIEW_WIDTH_DIPS = 105;
    private static final int PREVIEW_HEIGHT_DIPS = 90;
    private final Context context;
    private final Log log;
    /**
     * Null until the first formatDate or parseDate call, then shared by both.
     */
    private DateFormat datetimeformat;
    private DateFormat dateformat;
    private final String recoveryAddress;
}
