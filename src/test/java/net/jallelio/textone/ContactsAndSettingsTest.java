/*
 * Drives the contacts, address-book link, settings and account-deletion screens through
 * Robolectric against the chat server. Each screen is opened by a click, built from the intent its
 * parent started, and its result is handed back with back(). Dialogs and toasts are awaited by
 * polling, because answers come over the network. Server-side effects are then checked
 * independently: a separate login reads the roster, or the server's HTTP port is read.
 */
package net.jallelio.textone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import net.jallelio.textone.connection.AsmackClientConnectionFactory;
import net.jallelio.textone.connection.AuthenticationFailedException;
import net.jallelio.textone.connection.ClientConnectionHandler;
import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.JID;
import net.jallelio.textone.utils.CIDUtils;
import net.jallelio.textone.utils.JIDUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: contacts and settings, driven through their screens against the stand-in server. */
public class ContactsAndSettingsTest extends AppTestBase {

    /** Gives the finished child's result to the activity that started it. */
    private static void back(Activity parent, Activity child) {
        // Only a finished child has a result to deliver, so this fails on a screen that stayed
        // open.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shows(View v, String text) {
        // Checks the view itself first, then its children depth-first, and returns true at the
        // first TextView whose text equals text exactly.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        // For a view that is not a group, the condition is false at once, which ends the recursion
        // at leaves.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Each shown row: its section letter (when shown) and the text of view textId. */
    private static List<String> rows(ListView list, int textId) {
        List<String> rows = new ArrayList<String>();
        // Only rows already laid out as children are read, so callers await until the list has
        // drawn them.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView section = (TextView) list.getChildAt(i).findViewById(R.id.section_header);
            TextView name = (TextView) list.getChildAt(i).findViewById(textId);
            // A visible section header adds its letter and a space, as in "A ann3". Later rows
            // under the same letter show only the name.
            rows.add((section.getVisibility() == View.VISIBLE ? section.getText() + " " : "") + name.getText());
        }
        return rows;
    }

    /** Waits for the alert dialog showing that message and presses its button. */
    private static void press(int messageId, int button, Object... args) throws InterruptedException {
        // The message is formatted with the same arguments the app uses, such as the contact's
        // username, so the text comparison can be exact.
        String message = app().getString(messageId, args);
        // Waits until the latest dialog shows exactly this message, so an earlier dialog still
        // recorded is not pressed by mistake.
        await("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // button is a DialogInterface constant such as BUTTON_POSITIVE.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through the looper
    }

    private static void awaitToast(int id) throws InterruptedException {
        // Compares only with the latest toast, so a later toast hides an earlier one.
        await("toast " + app().getString(id), () -> app().getString(id).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The server's roster of username, through a login of its own (the peer takes the callbacks). */
    private static List<Object> roster(String username, String password, Peer sink) throws Exception {
        // A connection of its own, with the resource check, so the roster comes from the server
        // rather than from the app's state. The peer only absorbs the callbacks.
        ClientConnectionHandler h = new ClientConnectionHandler(new AsmackClientConnectionFactory(), sink, "test",
                "localhost", 5223, DOMAIN, null, null, null);
        // A wrong password throws here. The account-deletion test relies on this throwing
        // AuthenticationFailedException.
        h.connect(username, password, "check");
        // Copied into a new list before the connection is closed.
        List<Object> users = new ArrayList<Object>(h.getUsers());
        h.disconnect();
        return users;
    }

    private static ContactsActivity contacts(String... usernames) throws Exception {
        for (String u : usernames) {
            // Contacts are added through the application before the screen is built, so the screen
            // lists them on its first load.
            app().addContact(new JID(u, DOMAIN));
        }
        return Robolectric.buildActivity(ContactsActivity.class).setup().get();
    }

    @Test
    public void contactsAreListedInSectionsByLetter() throws Exception {
        signUp("me");
        String bob = name("bob"), ann = name("ann"), bea = name("bea");
        ListView list = (ListView) contacts(bob, ann, bea).findViewById(R.id.LVContacts);
        // Sorted by name, with a letter on the first row of each initial: bob follows bea under B,
        // so his row shows no letter.
        List<String> expected = List.of("A " + ann, "B " + bea, bob);
        await("sections", () -> expected.equals(rows(list, R.id.user_name)));
    }

    @Test
    public void addContactByUsername() throws Exception {
        String me = signUp("me");
        Peer peer = new Peer("pal");
        ContactsActivity contacts = contacts();
        // With no contacts, the screen shows its no-contact layout.
        await("no contact yet", () -> contacts.findViewById(R.id.LinearLayoutNoContact).getVisibility() == View.VISIBLE);
        contacts.findViewById(R.id.new_contact).performClick();
        AddContactActivity add = started(contacts, AddContactActivity.class);
        EditText username = (EditText) add.findViewById(R.id.EditTextNickName);
        username.setText("no such");
        // A name with a space leaves the add button disabled.
        assertFalse(add.findViewById(R.id.ButtonAddFriend).isEnabled());
        username.setText(peer.username);
        add.findViewById(R.id.ButtonAddFriend).performClick();
        back(contacts, add);
        // The added contact comes back as a JID in the add screen's result intent.
        JID pal = JIDUtils.get(shadowOf(add).getResultIntent());
        Intent withExtras = new Intent().putExtra("initial", "hi"); // the contact fits beside other extras
        JIDUtils.put(withExtras, pal);
        assertEquals(pal, JIDUtils.get(withExtras));
        ListView list = (ListView) contacts.findViewById(R.id.LVContacts);
        await("the new contact listed", () -> rows(list, R.id.user_name).equals(List.of(peer.username.substring(0, 1).toUpperCase() + " " + peer.username)));
        // The server's roster of the app's user must now hold exactly the peer's JID.
        assertEquals(List.of(peer.jid()), roster(me, app().getPassword(), peer));
    }

    @Test
    public void removeContactAfterConfirming() throws Exception {
        String me = signUp("me");
        Peer peer = new Peer("pal");
        ContactsActivity contacts = contacts(peer.username);
        ListView list = (ListView) contacts.findViewById(R.id.LVContacts);
        await("listed", () -> list.getChildCount() == 1);
        // A long click asks through a dialog, whose message names the contact, before removing it.
        list.getChildAt(0).performLongClick();
        press(R.string.contactsDeleteContactConfirm, DialogInterface.BUTTON_POSITIVE, peer.username);
        // Removing the only contact empties the list and brings back the no-contact layout.
        await("removed", () -> list.getChildCount() == 0
                && contacts.findViewById(R.id.LinearLayoutNoContact).getVisibility() == View.VISIBLE);
        // The contact is gone from the server's roster too, not only from the screen.
        assertEquals(List.of(), roster(me, app().getPassword(), peer));
    }

    @Test
    public void openConversationFromContact() throws Exception {
        signUp("me");
        Peer peer = new Peer("pal");
        app().addContact(new JID(peer.username, DOMAIN));
        ConversationsListActivity home = Robolectric.buildActivity(ConversationsListActivity.class).setup().get();
        home.findViewById(R.id.buttom_contact).performClick();
        ContactsActivity contacts = started(home, ContactsActivity.class);
        ListView list = (ListView) contacts.findViewById(R.id.LVContacts);
        await("listed", () -> list.getChildCount() == 1);
        // Tapping the only row chooses the peer, and the contacts screen finishes with a
        // conversation id as its result.
        list.performItemClick(list.getChildAt(0), 0, 0);
        back(home, contacts);
        // The home screen receives a CID and starts the conversation screen for it.
        CID cid = CIDUtils.get(shadowOf(contacts).getResultIntent());
        Intent withExtras = new Intent().putExtra("initial", "hi"); // the conversation fits beside other extras
        CIDUtils.put(withExtras, cid);
        assertEquals(cid, CIDUtils.get(withExtras));
        ConversationActivity conversation = started(home, ConversationActivity.class);
        await("conversation with " + peer.username, () -> peer.username.equals(text(conversation, R.id.title)));

        // The address book's IM link opens it too; a link naming no valid account closes at once.
        Intent im = new Intent(Intent.ACTION_SENDTO, Uri.parse("imto://textone/" + peer.jid()));
        // An imto link whose path is the peer's JID names the conversation directly.
        ConversationActivity linked = Robolectric.buildActivity(ConversationActivity.class, im).setup().get();
        await("linked conversation", () -> peer.username.equals(text(linked, R.id.title)));
        Intent bad = new Intent(Intent.ACTION_SENDTO, Uri.parse("imto://textone/pal!"));
        ConversationActivity none = Robolectric.buildActivity(ConversationActivity.class, bad).setup().get();
        // Runs the work the screen posted while starting, after which it has finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(none.isFinishing());
    }

    @Test
    public void inviteFriendByEmail() throws Exception {
        String me = signUp("me");
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        add.findViewById(R.id.buttonInvite).performClick();
        // The invite starts the mail app from the application context, so the intent is read from
        // the application's shadow.
        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body must contain both the user's username. It must also contain the market address.
        // The assertion message is the body itself.
        assertTrue(body, body.contains(me) && body.contains(app().getString(R.string.marketAddress)));
    }

    @Test
    public void linkAddressBookContact() throws Exception {
        signUp("me");
        Peer peer = new Peer("pal");
        // Registers AddressBook under the contacts authority. Its onCreate empties both lists.
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        Intent i = new Intent(app(), ConversationActivity.class);
        CIDUtils.put(i, app().newCID(new JID(peer.username, DOMAIN)));
        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class, i).setup().get();
        await("conversation loaded", () -> peer.username.equals(text(conversation, R.id.title)));

        shadowOf(conversation).clickMenuItem(R.id.item_link_contact);
        // With an empty book, the list screen finishes at once and starts the empty-book screen in
        // its place.
        ContactsListActivity none = started(conversation, ContactsListActivity.class);
        assertTrue(none.isFinishing());
        EmptyPhoneContactsActivity empty = started(none, EmptyPhoneContactsActivity.class);
        assertTrue(shows(empty.getWindow().getDecorView(), app().getString(R.string.phoneContactsNoContact)));

        // Rows are an id and a display name, matching the provider's two columns.
        AddressBook.people.add(new Object[] { 4, "Amy Stone" });
        AddressBook.people.add(new Object[] { 7, "Zoe Pal" });
        shadowOf(conversation).clickMenuItem(R.id.item_link_contact);
        ContactsListActivity phone = started(conversation, ContactsListActivity.class);
        ListView list = phone.getListView();
        await("address book", () -> List.of("A Amy Stone", "Z Zoe Pal").equals(rows(list, R.id.TextViewThreadContact)));
        // Position 1 with id 7 selects Zoe Pal, and the dialog then asks to confirm that name.
        list.performItemClick(list.getChildAt(1), 1, 7);
        press(R.string.contactsListTitleConfirm, DialogInterface.BUTTON_POSITIVE, "Zoe Pal");
        back(conversation, phone);
        await("linked name shown", () -> "Zoe Pal".equals(text(conversation, R.id.title)));
        // Linking writes a single IM row that joins raw contact 7 to the peer's JID.
        assertEquals(1, AddressBook.im.size());
        assertEquals(peer.jid(), AddressBook.im.get(0).getAsString(ContactsContract.CommonDataKinds.Im.DATA));
        assertEquals(7, (int) AddressBook.im.get(0).getAsInteger(ContactsContract.Data.RAW_CONTACT_ID));
    }

    @Test
    public void settingsShowKeyEmailStateAndVersion() throws Exception {
        String me = signUp("me");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The key shown is the password the application holds.
        assertEquals(app().getPassword(), text(settings, R.id.key));
        assertEquals(me + "@mail.example", text(settings, R.id.recoveryEmail));
        // A freshly made account's email is unconfirmed: the warning shows and the icon is hidden.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.emailNotConfirmed).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.emailIcon).getVisibility());
        assertEquals("version : 1.6", text(settings, R.id.TextViewVersion));

        app().changeEmail(me + "-at-home"); // kept, though it is no address
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // After the change, a screen built anew drops the unconfirmed warning and shows the icon.
        assertEquals(View.GONE, again.findViewById(R.id.emailNotConfirmed).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.emailIcon).getVisibility());
    }

    @Test
    public void changeKeyThenLogInWithIt() throws Exception {
        String me = signUp("me");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.buttonEditKey).performClick();
        ChangePasswordActivity change = started(settings, ChangePasswordActivity.class);
        EditText key = (EditText) change.findViewById(R.id.EditKey);
        // A key with a space is refused with a toast, and the screen stays open.
        key.setText("two words");
        change.findViewById(R.id.buttonChangePasswordFinish).performClick();
        assertEquals(app().getString(R.string.changePasswordInvalidPassword), ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());
        key.setText("n3w-Key!");
        change.findViewById(R.id.buttonChangePasswordFinish).performClick();
        back(settings, change);
        // The success toast appears only after the server's answer, hence the wait.
        awaitToast(R.string.settingsUpdateKeySuccess);
        assertEquals("n3w-Key!", text(settings, R.id.key));
        // The Peer is a fresh account used only to take the login's callbacks.
        assertEquals(List.of(), roster(me, "n3w-Key!", new Peer("pal"))); // the new key logs in
    }

    @Test
    public void changeEmailConfirmItAndSeeItConfirmed() throws Exception {
        String me = signUp("me");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.buttonEditEmail).performClick();
        ChangeEmailActivity change = started(settings, ChangeEmailActivity.class);
        EditText email = (EditText) change.findViewById(R.id.EditEmail);
        // The change screen opens prefilled with the current recovery email.
        assertEquals(me + "@mail.example", email.getText().toString());
        email.setText("me at home");
        change.findViewById(R.id.buttonChangeEmailFinish).performClick();
        assertEquals(app().getString(R.string.changeEmailInvalidEmail), ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());
        email.setText(me + "@home.example");
        change.findViewById(R.id.buttonChangeEmailFinish).performClick();
        back(settings, change);
        // After saving, a dialog says the new email needs confirming. Pressing its positive button
        // returns to settings.
        press(R.string.emailNeedConfirmDialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(me + "@home.example", text(settings, R.id.recoveryEmail));

        // Confirmation happens outside the app, through the server's HTTP port, and the first
        // token of the answer must be 1.
        try (InputStream in = new URL("http://localhost:5280/confirm/" + me + "@" + DOMAIN).openStream()) {
            assertEquals("1", new Scanner(in).next());
        }
        // The app learns it at its next login of its own (its next start, or signing in): a reconnect
        // (ping, rebind) keeps the unconfirmed mark the change set.
        app().connect(me, app().getPassword());
        // A settings screen built after that login shows the new email without the unconfirmed
        // mark.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(me + "@home.example", text(again, R.id.recoveryEmail));
        assertEquals(View.GONE, again.findViewById(R.id.emailNotConfirmed).getVisibility());
    }

    @Test
    public void deleteAccountAfterConfirmingBringsBackAccountScreen() throws Exception {
        String me = signUp("me");
        String password = app().getPassword();
        ConversationsListActivity home = Robolectric.buildActivity(ConversationsListActivity.class).setup().get();
        home.findViewById(R.id.buttom_setting).performClick();
        SettingsActivity settings = started(home, SettingsActivity.class);
        // Deleting takes two dialogs: a warning to accept, then a success notice to dismiss.
        settings.findViewById(R.id.ButtonUnregister).performClick();
        press(R.string.settingsDeleteAccountWarning, DialogInterface.BUTTON_POSITIVE);
        press(R.string.settingsDeleteAccountSuccess, DialogInterface.BUTTON_POSITIVE);
        // The settings result makes the home screen start the account screen again.
        back(home, settings);
        started(home, CreateAccountActivity.class);
        // The application no longer holds any credential.
        assertFalse(app().hasCredential());
        // Logging in with the old password must throw AuthenticationFailedException. A successful
        // login reaches fail(), and any other exception also fails the test.
        try {
            roster(me, password, new Peer("pal"));
            fail("the account is still on the server");
        } catch (AuthenticationFailedException expected) {
        }
    }
}
