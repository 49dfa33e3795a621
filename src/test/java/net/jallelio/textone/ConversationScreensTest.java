/*
 * Drives the app's conversation screens end to end under Robolectric: each test signs up a user,
 * builds or opens activities, acts on their views and waits until the screen or a peer's received
 * messages show the expected result. Helpers read a screen as text by walking the view tree, so
 * most checks are string matches on bar-separated texts. Others tap list rows, pick menu items,
 * confirm dialogs, set the reported network and make PNG or JPEG test images. When a test follows
 * one screen into another, back hands the child's result to the parent so the parent's result
 * handling runs as on a device.
 */
package net.jallelio.textone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.ImageSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.JID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 7: conversations (write, read, photos, gallery, sharing), driven through the screens
 * from the app's start against the stand-in server.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConversationScreensTest extends AppTestBase {

    /** A Peer that also keeps the photos it receives. */
    static class PhotoPeer extends Peer {
        /**
         * Appended in pairs by messageReceived, so photos.get(i) and mimes.get(i) belong to the
         * same message; copy-on-write lists let the test read them while another thread appends.
         */
        final List<byte[]> photos = new CopyOnWriteArrayList<byte[]>();
        final List<String> mimes = new CopyOnWriteArrayList<String>();

        PhotoPeer() throws Exception {
            super("pat");
        }

        @Override
        public void messageReceived(String id, String subject, String body, String from,
                Date date, String[] tos, boolean pink, byte[] attachment, String mimeType) {
            // Keeps Peer's own handling of every message; only messages with an attachment are
            // added below, so text-only messages leave photos empty.
            super.messageReceived(id, subject, body, from, date, tos, pink, attachment, mimeType);
            if (attachment != null) {
                photos.add(attachment);
                mimes.add(mimeType);
            }
        }
    }

    /** Ends child and hands its result to the parent that started it. */
    private static void back(Activity parent, Intent started, Activity child) {
        // Finishing first fixes the child's result code and intent; receiveResult then delivers
        // them to the parent's result handling, matched to the intent that started the child.
        child.finish();
        shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        // Runs what the parent's result handling posted to the main looper before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text shown under v, each between bars: "|a|b|". */
    private static String shown(View v) {
        StringBuilder b = new StringBuilder();
        // Only shown TextViews count, so hidden views and views under a hidden parent add nothing;
        // buttons are TextViews too, and an empty text still adds a lone bar.
        if (v instanceof TextView && v.isShown()) {
            b.append(((TextView) v).getText()).append('|');
        }
        // Children are walked depth first in child order, so texts come in layout order, e.g. a
        // row with bob above now gives "bob|now|".
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(shown(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    private static String screen(Activity a) {
        // The leading bar puts every text between bars, so contains("|x|") matches whole texts
        // only: "|hello bob|" does not match inside "|hello bobby|".
        return "|" + shown(a.getWindow().getDecorView());
    }

    /** How many messages "m<number>" the screen shows. */
    private static long messages(Activity a) {
        // Counts texts that are exactly m followed by digits; the lookahead needs the closing bar
        // without consuming it, so the next match can start on that same bar. "|m1|m2|hi|" gives
        // 2, "|m1x|" gives 0.
        return Pattern.compile("\\|m\\d+(?=\\|)").matcher(screen(a)).results().count();
    }

    /** Taps the row of list that shows text. */
    private static void tap(ListView list, String text) {
        // Only rows the ListView currently has as children are searched, so a row scrolled out of
        // view fails the test.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (("|" + shown(list.getChildAt(i))).contains("|" + text + "|")) {
                // Child index i becomes an adapter position by adding the first visible position,
                // which is what the list's click listener receives.
                list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                return;
            }
        }
        // Reached only when no row matched; the message lists what the rows do show.
        fail("no row " + text + " in " + shown(list));
    }

    private static boolean shows(View root, int id) {
        // A match must itself be shown, so a view with the id that is hidden or under a hidden
        // parent is not found; the search stops at the first shown match.
        if (root.getId() == id && root.isShown()) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the options menu and picks the item, which must be enabled; returns its title. */
    private static String menu(Activity a, int id) {
        // Opening the menu builds it, so the shadow can return it and the item can be looked up.
        a.openOptionsMenu();
        MenuItem item = shadowOf(a).getOptionsMenu().findItem(id);
        // A disabled item fails the test here instead of its action being performed anyway.
        assertTrue(item.isEnabled());
        // The title is read before the action runs, since the action may change it, as the link
        // item's title does between linking and unlinking.
        String title = item.getTitle().toString();
        shadowOf(a).getOptionsMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return title;
    }

    /** The latest dialog's positive button, whose listener the dialog's handler runs. */
    private static void confirm() {
        // Acts only on the most recently created AlertDialog; idling then runs what the click
        // posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        // A solid-colour bitmap encoded at quality 90; PNG ignores the quality, so a decoded PNG
        // has exactly the width and height passed in.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(format, 90, out);
        return out.toByteArray();
    }

    /** A tiny PNG in a file, as a picker or another app would hand it over. */
    private static Uri pngFile(int width, int height) throws Exception {
        // The size is part of the file name, so different sizes get different files and the same
        // size overwrites its earlier file.
        File f = new File(app().getCacheDir(), "picked" + width + "x" + height + ".png");
        FileOutputStream out = new FileOutputStream(f);
        out.write(image(width, height, Bitmap.CompressFormat.PNG));
        out.close();
        return Uri.fromFile(f);
    }

    private static Bitmap bitmapOf(ImageView v) {
        // Null when the view holds no drawable or one that is not a BitmapDrawable, which lets
        // tests wait for a loaded image by checking for non-null.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    /** The phone's network as the system reports it (null: none), with its broadcast. */
    private static void network(String typeName) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Stays null when typeName is null, which the shadow then reports as no active network.
        NetworkInfo info = null;
        if (typeName != null) {
            // Built as a connected Wi-Fi network; only its type name is then overwritten by
            // reflection.
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", typeName);
        }
        shadowOf(cm).setActiveNetworkInfo(info);
        // Setting the info only changes what later queries return; the broadcast is what lets the
        // app's receivers notice the change.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PhotoPreviewActivity preview(Activity from) throws Exception {
        PhotoPreviewActivity p = started(from, PhotoPreviewActivity.class);
        // The image view may still be empty when the activity starts, so this waits for a bitmap
        // before handing back the preview.
        await("the preview", () -> bitmapOf((ImageView) p.findViewById(R.id.image)) != null);
        return p;
    }

    /** Types into the new-conversation screen, taps contacts, confirms: what opens, or null. */
    private static ConversationActivity newConversation(ConversationsListActivity list, String typed,
            String... contacts) {
        list.findViewById(R.id.new_conversation).performClick();
        // Peeking leaves the intent for started below; the copy kept here is what back matches the
        // result against.
        Intent started = shadowOf(list).peekNextStartedActivity();
        NewConversationActivity nc = started(list, NewConversationActivity.class);
        ((TextView) nc.findViewById(R.id.search_box)).setText(typed);
        for (String contact : contacts) {
            tap(nc.getListView(), contact);
        }
        // A disabled OK button means the typed text and picked contacts make no valid
        // conversation; the screen is left open and null returned.
        if (!nc.findViewById(R.id.ok).isEnabled()) {
            return null;
        }
        nc.findViewById(R.id.ok).performClick();
        // The result goes to the list, whose result handling may start a conversation screen; if
        // it starts none, null is returned.
        back(list, started, nc);
        return shadowOf(list).peekNextStartedActivity() == null ? null : started(list, ConversationActivity.class);
    }

    @Test
    public void startsChatAndGroupFromNewConversationScreen() throws Exception {
        Peer bob = new Peer("bob");
        Peer carol = new Peer("carol");
        signUp("me");
        app().addContact(new JID(bob.username));
        app().addContact(new JID(carol.username));
        ConversationsListActivity list = Robolectric.buildActivity(ConversationsListActivity.class).setup().get();
        // Blank text and a name containing "!" both leave OK disabled, so neither opens a
        // conversation.
        assertNull(newConversation(list, "  "));
        assertNull(newConversation(list, "bob!"));

        // One contact gives a chat titled with that contact; two give a group with a fixed title
        // and the names joined by ", " beneath it.
        ConversationActivity chat = newConversation(list, "", bob.username);
        ConversationActivity group = newConversation(list, "", bob.username, carol.username);
        await("the chat's title", () -> screen(chat).contains("|" + bob.username + "|"));
        await("the group's title", () -> screen(group).contains("|Group conversation|"));
        assertTrue(screen(group).contains("|" + bob.username + ", " + carol.username + "|"));
    }

    @Test
    public void sentTextShowsSendingThenSentAndErrorForUnknownUser() throws Exception {
        Peer bob = new Peer("bob");
        signUp("me");
        // The network is up while the screen opens and then taken away, so the message cannot go
        // out and shows its resend button.
        network("WIFI");
        ConversationActivity a = open(cid(bob.username));
        ListView thread = a.findViewById(R.id.thread);
        network(null);
        say(a, "hello bob");
        await("sending", () -> screen(a).contains("|hello bob|") && shows(thread, R.id.button_resend));
        // The input box is cleared as soon as the message is queued, even with no network.
        assertEquals("", ((TextView) a.findViewById(R.id.ThreadTextEdit)).getText().toString());

        // Restoring the network, with its broadcast, lets the queued message go out; once sent,
        // the resend button goes and no error button appears.
        network("WIFI");
        await("bob gets it", () -> bob.bodies.contains("hello bob"));
        await("sent", () -> !shows(thread, R.id.button_resend));
        assertFalse(shows(thread, R.id.button_error));

        // Sending to a user for whom no Peer was made ends with the error button on the message.
        ConversationActivity b = open(cid(name("nobody")));
        say(b, "anyone?");
        await("in error", () -> shows(b.findViewById(R.id.thread), R.id.button_error));
    }

    @Test
    public void receivedTextUpdatesListAndConversationAndIsReadOnceOpened() throws Exception {
        Peer bob = new Peer("bob");
        String me = signUp("me");
        ConversationsListActivity list = Robolectric.buildActivity(ConversationsListActivity.class).setup().get();
        bob.send("hi there", me);
        // The list row reads name, time, then unread count: "bob|now|1 new message|".
        await("unread in the list", () -> screen(list).contains("|" + bob.username + "|now|1 new message|"));

        tap((ListView) list.findViewById(R.id.conversations), bob.username);
        Intent started = shadowOf(list).peekNextStartedActivity();
        ConversationActivity a = started(list, ConversationActivity.class);
        await("the message", () -> screen(a).contains("|hi there|"));
        bob.send("still there?", me);
        // The second message shows directly after the first, in arrival order.
        await("the next one", () -> screen(a).contains("|hi there|still there?|"));

        back(list, started, a);
        // After returning, the row shows the last message's text instead of an unread count, so
        // opening the conversation marked both as read.
        await("read in the list", () -> screen(list).contains("|" + bob.username + "|now|still there?|"));
        assertFalse(screen(list).contains("new message"));
    }

    @Test
    public void loadsOlderHistory() throws Exception {
        Peer bob = new Peer("bob");
        String me = signUp("me");
        // 35 messages are more than the 30 first shown, so the screen opens with m6 to m35 and the
        // load-history button visible.
        for (int i = 1; i <= 35; i++) {
            bob.send("m" + i, me);
        }
        CID cid = cid(bob.username);
        // Waits on the stored total so the screen opens only after all 35 are stored.
        await("all received", () -> app().getConversation(cid, 1).getTotalCount() == 35);
        ConversationActivity a = open(cid);
        View more = a.findViewById(R.id.load_history_message);
        await("the newest 30", () -> messages(a) == 30
                && screen(a).contains("|m35|") && more.getVisibility() == View.VISIBLE);

        more.performClick();
        // One click loads the remaining 5; with nothing older left the button is removed from
        // layout (GONE, not just invisible).
        await("all 35", () -> messages(a) == 35 && screen(a).contains("|m1|"));
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void insertsSmileyFromPopup() throws Exception {
        Peer bob = new Peer("bob");
        signUp("me");
        ConversationActivity a = open(cid(bob.username));
        EditText text = a.findViewById(R.id.ThreadTextEdit);
        text.setText("hi ");
        // The cursor sits after "hi ", so the smiley is inserted at position 3.
        text.setSelection(3);
        a.findViewById(R.id.ImageButtonEmo).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());

        // Smiley buttons are found by a tag holding their text form.
        popup.getContentView().findViewWithTag(";)").performClick();
        assertEquals("hi ;)", text.getText().toString());
        // The text keeps the characters ";)" while one ImageSpan over them draws the icon.
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, 5, ImageSpan.class).length);
        assertFalse(popup.isShowing());
        a.findViewById(R.id.ThreadSend).performClick();
        // The peer receives the text form, not an image.
        await("bob gets it", () -> bob.bodies.contains("hi ;)"));
    }

    @Test
    public void sendsPickedPhotoRotatedWithCaptionAsPolaroid() throws Exception {
        PhotoPeer pat = new PhotoPeer();
        signUp("me");
        ConversationActivity a = open(cid(pat.username));
        a.findViewById(R.id.camera).performClick();
        // Item 1 of the dialog's list starts a chooser wrapping an ACTION_GET_CONTENT intent in
        // EXTRA_INTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The result is delivered against the chooser intent, carrying a 40x20 PNG file as the
        // picked data.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(pngFile(40, 20)));

        // The preview's start intent is kept both to build a second preview from it and to hand
        // that preview's result back.
        Intent started = shadowOf(a).peekNextStartedActivity();
        assertEquals(40, bitmapOf((ImageView) preview(a).findViewById(R.id.image)).getWidth());
        // The first preview is only checked for width 40; a second one from the same intent is
        // recreated, so the rest of the test runs on a screen restored from saved state.
        ActivityController<PhotoPreviewActivity> turned = Robolectric.buildActivity(PhotoPreviewActivity.class, started).setup();
        turned.recreate(); // the phone is turned: the screen is made again from its saved state
        PhotoPreviewActivity p = turned.get();
        menu(p, R.id.rotate_right);
        // Rotating right turns 40x20 into 20x40, so the width becomes 20.
        await("rotated", () -> bitmapOf((ImageView) p.findViewById(R.id.image)).getWidth() == 20);
        ((EditText) p.findViewById(R.id.message)).setText("my cat");
        p.findViewById(R.id.send_button).performClick();
        back(a, started, p);

        // Photo and caption arrive as one message: body "my cat" with a 20x40 PNG attachment,
        // keeping the picked format.
        await("pat gets the photo", () -> pat.photos.size() == 1 && pat.bodies.contains("my cat"));
        Bitmap got = BitmapFactory.decodeByteArray(pat.photos.get(0), 0, pat.photos.get(0).length);
        assertEquals(20, got.getWidth());
        assertEquals(40, got.getHeight());
        assertEquals("image/png", pat.mimes.get(0));
        ListView thread = a.findViewById(R.id.thread);
        // In the thread the sent photo shows as a polaroid: the caption plus a photo view holding
        // a bitmap.
        await("the polaroid", () -> screen(a).contains("|my cat|") && shows(thread, R.id.photo)
                && bitmapOf((ImageView) thread.findViewById(R.id.photo)) != null);
    }

    @Test
    public void opensGalleryAndPhotoAndSavesIt() throws Exception {
        Peer bob = new Peer("bob");
        String me = signUp("me");
        byte[] photo = image(40, 20, Bitmap.CompressFormat.JPEG); // as the app sends photos
        // Sent through the peer's handler with an empty body and the photo attached; the two
        // messages differ only in their ids.
        bob.handler.send("photo1", me + "@" + DOMAIN, null, "", photo, "image/jpeg", false);
        bob.handler.send("photo2", me + "@" + DOMAIN, null, "", photo, "image/jpeg", false);
        ConversationActivity a = open(cid(bob.username));
        ListView thread = a.findViewById(R.id.thread);
        await("the polaroid", () -> shows(thread, R.id.button_photo));

        thread.findViewById(R.id.button_photo).performClick();
        // The gallery lists the conversation's photos and shows their author's name.
        GalleryActivity g = started(a, GalleryActivity.class);
        assertTrue(screen(g).contains("|" + bob.username + "|"));
        // The switcher opens the photo at full size; it must not finish at once and keeps the
        // original width of 40.
        g.findViewById(R.id.switcher).performClick();
        PhotoActivity full = started(g, PhotoActivity.class);
        assertFalse(full.isFinishing());
        assertEquals(40, bitmapOf((ImageView) full.findViewById(R.id.photo)).getWidth());

        // The toast ends with the saved file's path, which is read back to check the file holds as
        // many bytes as were sent.
        menu(g, R.id.item_save_photo);
        await("saved", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Photo saved to "));
        File saved = new File(ShadowToast.getTextOfLatestToast().substring("Photo saved to ".length()));
        assertEquals(photo.length, saved.length());

        app().deleteConversation(cid(bob.username)); // the other photo's message is gone now
        // Selecting either position after the delete must not fail; with the messages gone the
        // author text is left empty.
        for (int i = 0; i < 2; i++) {
            ((Gallery) g.findViewById(R.id.gallery)).performItemClick(null, i, 0);
        }
        assertEquals("", ((TextView) g.findViewById(R.id.author)).getText().toString());
    }

    @Test
    public void showsPhotoAlreadyOfPreviewSize() throws Exception {
        Peer bob = new Peer("bob");
        String me = signUp("me");
        byte[] photo = image(105, 90, Bitmap.CompressFormat.JPEG); // the preview's own size
        bob.handler.send("photo2", me + "@" + DOMAIN, null, "", photo, "image/jpeg", false);
        ConversationActivity a = open(cid(bob.username));
        ListView thread = a.findViewById(R.id.thread);
        // The test only needs the polaroid's button to appear for a photo already at the preview's
        // size.
        await("the polaroid", () -> shows(thread, R.id.button_photo));
    }

    @Test
    public void sharesTextAndImageFromAnotherApp() throws Exception {
        PhotoPeer pat = new PhotoPeer();
        String me = signUp("me");
        pat.send("hello", me);
        // This one conversation is what the share screen offers to pick from.
        await("the conversation", () -> app().getConversations().size() == 1);

        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at this");
        SpannableString bold = new SpannableString("bold news");
        // Bold over the first four characters; the input box and the peer are checked against the
        // plain characters only.
        bold.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        Intent styled = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, bold);
        Intent image = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, pngFile(30, 30));
        // Each shared item takes the same path: the share screen opens, a click on the header
        // starts nothing, then tapping pat's row opens the conversation.
        for (Intent shared : new Intent[] { text, styled, image }) {
            ActivityController<ShareWithActivity> share = Robolectric.buildActivity(ShareWithActivity.class, shared).setup();
            ListView conversations = (ListView) share.get().findViewById(R.id.conversations);
            conversations.performItemClick(conversations.getChildAt(0), 0, 0); // the header, as a key picks it
            assertNull(shadowOf(share.get()).peekNextStartedActivity());
            // The image share is recreated first, so picking happens on a screen restored from
            // saved state.
            ShareWithActivity s = shared == image ? share.recreate().get() : share.get(); // image: turned first
            tap((ListView) s.findViewById(R.id.conversations), pat.username);
            ConversationActivity a = started(s, ConversationActivity.class);
            if (shared != image) {
                // Text shares fill the input box with the shared text, whose toString drops the
                // bold, and the test taps send.
                assertEquals(shared.getCharSequenceExtra(Intent.EXTRA_TEXT).toString(),
                        ((TextView) a.findViewById(R.id.ThreadTextEdit)).getText().toString());
                a.findViewById(R.id.ThreadSend).performClick();
            } else {
                // An image share opens the photo preview instead, and its send returns through the
                // same result path as a picked photo.
                Intent started = shadowOf(a).peekNextStartedActivity();
                PhotoPreviewActivity p = preview(a);
                p.findViewById(R.id.send_button).performClick();
                back(a, started, p);
            }
        }
        // Three messages in all: two text bodies and one photo.
        await("pat gets all three", () -> pat.bodies.contains("look at this") && pat.bodies.contains("bold news")
                && pat.photos.size() == 1);
    }

    @Test
    public void deletesConversationFromItsMenu() throws Exception {
        Peer bob = new Peer("bob");
        String me = signUp("me");
        bob.send("bye", me);
        ConversationsListActivity list = Robolectric.buildActivity(ConversationsListActivity.class).setup().get();
        await("in the list", () -> screen(list).contains("|" + bob.username + "|"));
        tap((ListView) list.findViewById(R.id.conversations), bob.username);
        Intent started = shadowOf(list).peekNextStartedActivity();
        ConversationActivity a = started(list, ConversationActivity.class);

        // Deleting asks for confirmation; confirming finishes the conversation screen.
        menu(a, R.id.item_delete_conversation);
        confirm();
        assertTrue(a.isFinishing());
        back(list, started, a);
        await("gone from the list", () -> !screen(list).contains("|" + bob.username + "|"));
        // The stored conversation is removed too, not only its row in the list.
        assertTrue(app().getConversations().isEmpty());
    }

    @Test
    public void linksAndUnlinksAddressBookContact() throws Exception {
        // Registers AddressBook for the contacts authority; the row seeded below has raw contact
        // id "7", which the link must write back.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        AddressBook.people.add(new Object[] { "7", "Alice Liddell" });
        Peer bob = new Peer("bob");
        signUp("me");
        ConversationActivity a = open(cid(bob.username));
        await("loaded", () -> screen(a).contains("|" + bob.username + "|"));

        // The item's title tells its action: linking while no contact is linked.
        assertEquals("Link to a phone contact", menu(a, R.id.item_link_contact));
        Intent started = shadowOf(a).peekNextStartedActivity();
        ContactsListActivity contacts = started(a, ContactsListActivity.class);
        tap(contacts.getListView(), "Alice Liddell");
        // Picking the contact asks for confirmation; the link writes one Im data row holding the
        // peer's JID and raw contact id 7.
        confirm();
        back(a, started, contacts);
        // Once linked, the screen shows the contact's name where the username was.
        await("linked", () -> screen(a).contains("|Alice Liddell|"));
        assertEquals(1, AddressBook.im.size());
        assertEquals(bob.jid(), AddressBook.im.get(0).getAsString(ContactsContract.CommonDataKinds.Im.DATA));
        assertEquals("7", AddressBook.im.get(0).getAsString(ContactsContract.Data.RAW_CONTACT_ID));

        // The same item now unlinks; after confirming, the username is back and the Im row is
        // removed.
        assertEquals("Unlink the phone contact", menu(a, R.id.item_link_contact));
        confirm();
        await("unlinked", () -> screen(a).contains("|" + bob.username + "|"));
        assertFalse(screen(a).contains("Alice"));
        assertTrue(AddressBook.im.isEmpty());
    }
}
