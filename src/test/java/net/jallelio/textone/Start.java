package net.jallelio.textone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import net.jallelio.textone.server.ChatServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the program: the stand-in server in this JVM, then TextOneApplication and the launcher
 * activity under Robolectric; prints the text on the screen and saves it to target/start.png.
 * Left out of the normal test run; run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Started once for the whole class and stopped after it.
     */
    private static ChatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // The ports the app's settings name (res/values/strings.xml).
        server = ChatServer.start(5223, 5280);
        System.out.println("Stand-in server on ports " + server.xmppPort() + " and " + server.httpPort());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(ConversationsListActivity.class)
                .setup().get();
        // 30 tenths: about three seconds for the launcher's background work.
        settle(30);
        // A screen the launcher opens at once (the account screen on a first start) is the one shown.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            settle(10);
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("On the screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(root);
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  (toast) " + ShadowToast.getTextOfLatestToast());
        }

        // The size is what layout gave the decor view during setup; a zero size makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream creates no directories, so target must already exist.
        File png = new File("target/start.png");
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** Runs the main looper for a while, letting background tasks finish and post results. */
    private static void settle(int tenthsOfSecond) throws InterruptedException {
        // Idle, then sleep: other threads get time to post, and the next idle runs it. The last
        // idle runs what the final sleep let in.
        for (int i = 0; i < tenthsOfSecond; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printTexts(View v) {
        // A hidden view hides its whole subtree, so nothing under it prints. Empty texts are
        // skipped as well.
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
