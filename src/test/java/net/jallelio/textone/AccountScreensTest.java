/*
 * Drives the app's account screens through Robolectric the way a user would, against the chat
 * server that AppTestBase starts. Each test begins at the conversation list, which starts the
 * account screen. It fills in fields and clicks, and builds every following screen from the intent
 * its parent started. Results go back up the chain by hand through back(). Effects that arrive
 * over the network are polled with await. The test then checks what the list shows, the toasts and
 * notifications, and the answers from the server's HTTP port.
 */
package net.jallelio.textone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The account screens from the app's start, and what the conversation list shows of an account. */
public class AccountScreensTest extends AppTestBase {

    /**
     * Set by start() or directly by a test. back() delivers results into it and userId() reads it,
     * so one of those must have run first.
     */
    private ConversationsListActivity list;

    /** The launcher as a user starts it; returns the account screen it opened. */
    private CreateAccountActivity start() {
        list = Robolectric.buildActivity(ConversationsListActivity.class).setup().get();
        // Building the list with setup() makes it start the account screen. getNextStartedActivity
        // takes that intent, so later checks see only newer starts.
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(CreateAccountActivity.class.getName(), next.getComponent().getClassName());
        // The account screen is built from the very intent the list sent, so it receives the same
        // extras.
        return Robolectric.buildActivity(CreateAccountActivity.class, next).setup().get();
    }

    /** Types the username, ticks "new account" or not, continues; returns the next screen. */
    private static <T extends Activity> T next(CreateAccountActivity create, String username,
            boolean newAccount, Class<T> expected) {
        ((EditText) create.findViewById(R.id.EditNickName)).setText(username);
        ((CheckBox) create.findViewById(R.id.CheckBoxNewAccount)).setChecked(newAccount);
        // Continue checks the username. The screen started next depends on the checkbox: the email
        // screen for a new account, the password screen otherwise.
        create.findViewById(R.id.ButtonContinue).performClick();
        Intent i = shadowOf(create).getNextStartedActivity();
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(expected, i).setup().get();
    }

    /** Hands the finished screen's result to the one that started it. */
    private static void back(Activity from, Activity to) {
        // The started screen's own intent serves as the request, together with the result code and
        // intent it set when it finished.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(),
                shadowOf(from).getResultIntent());
    }

    /** Logs in from the account screen with the peer's username and password. */
    private void login(Peer peer) {
        CreateAccountActivity create = start();
        PasswordAccountActivity password = next(create, peer.username, false, PasswordAccountActivity.class);
        ((EditText) password.findViewById(R.id.EditKey)).setText("secret");
        password.findViewById(R.id.ButtonContinueLogin).performClick();
        // Results travel back in order: the password screen to the account screen, then the
        // account screen to the list. The list acts on them asynchronously, so callers await their
        // effects.
        back(password, create);
        back(create, list);
    }

    /**
     * Reads the whole HTTP response body from the server's web port as UTF-8. The finally closes
     * the stream even when reading throws.
     */
    private static String get(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Reads the username the list shows. It is meaningful only once list has been set.
     */
    private String userId() {
        return ((TextView) list.findViewById(R.id.user_id)).getText().toString();
    }

    @Test
    public void firstStartShowsTheAccountScreen() {
        CreateAccountActivity create = start();
        // The title is compared with the string resource itself rather than with fixed text.
        assertEquals(create.getString(R.string.createaccountTitle),
                ((TextView) create.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void newAccountIsCreatedOnTheServerAndShownInTheList() throws Exception {
        CreateAccountActivity create = start();
        // name() appends the shared counter (new1, for example), so each test asks the server for
        // a username not yet taken.
        String username = name("new");
        EmailAccountActivity email = next(create, username, true, EmailAccountActivity.class);
        ((EditText) email.findViewById(R.id.EditKey)).setText(username + "@mail.example");
        email.findViewById(R.id.ButtonContinueEmail).performClick();
        back(email, create);
        back(create, list);

        // The account is created in the background, so the test polls until the list shows the
        // username before it checks the toast.
        await("the account", () -> username.equals(userId()));
        assertEquals(list.getString(R.string.conversationsCreateAccountSuccess), ShadowToast.getTextOfLatestToast());
        // the server knows the account and its recovery email
        assertEquals("1", get("http://localhost:5280/recover/" + username + "@" + DOMAIN));
    }

    @Test
    public void existingAccountLogsInAndIsAskedForAnEmail() throws Exception {
        Peer peer = new Peer("old");
        login(peer);

        // After an existing account logs in, the list opens the email screen. peek waits for that
        // intent without taking it, so the assertion below can take it.
        await("the email screen", () -> shadowOf(list).peekNextStartedActivity() != null);
        assertEquals(EmailAccountActivity.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals(peer.username, userId());
        assertEquals(list.getString(R.string.conversationsLoginSuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unconfirmedEmailIsToldAtLogin() throws Exception {
        Peer peer = new Peer("unconfirmed");
        // Giving the peer's account a recovery email through the peer's own connection leaves that
        // email unconfirmed, and the app must report this when it logs in as this user.
        peer.handler.changeEmail(null, peer.username + "@mail.example");
        login(peer);

        String told = list.getString(R.string.emailNotConfirmed);
        // showedToast searches every toast shown, not only the latest, so a later toast cannot
        // hide the notice.
        await("the unconfirmed email notice", () -> ShadowToast.showedToast(told));
    }

    @Test
    public void invalidUsernameAndPasswordAreRefused() throws Exception {
        CreateAccountActivity create = start();
        ((EditText) create.findViewById(R.id.EditNickName)).setText("no spaces");
        create.findViewById(R.id.ButtonContinue).performClick();
        assertEquals(create.getString(R.string.createaccountInvalidUsername), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(create).getNextStartedActivity());

        // The same account screen is used again: next() replaces the text, and a valid name now
        // leads to the password screen.
        PasswordAccountActivity password = next(create, "someone", false, PasswordAccountActivity.class);
        ((EditText) password.findViewById(R.id.EditKey)).setText("two words");
        password.findViewById(R.id.ButtonContinueLogin).performClick();
        assertEquals(password.getString(R.string.passwordaccountInvalidPassword), ShadowToast.getTextOfLatestToast());
        // A refused password keeps the screen open instead of finishing it with a result.
        assertFalse(password.isFinishing());
    }

    @Test
    public void sendMyKeyTellsWhetherTheMailWent() throws Exception {
        Peer withEmail = new Peer("mail");
        withEmail.handler.changeEmail(null, withEmail.username + "@mail.example");
        Peer without = new Peer("nomail");
        CreateAccountActivity create = start();
        for (Peer peer : new Peer[] { withEmail, without }) {
            // Reset so that the await below sees only this peer's answer and not the toast from
            // the previous round.
            ShadowToast.reset();
            PasswordAccountActivity password = next(create, peer.username, false, PasswordAccountActivity.class);
            // Ticking send-key asks the server to mail the key. Its answer arrives later as a
            // toast.
            password.findViewById(R.id.CheckBoxSendKey).performClick();
            await("the recovery answer", () -> ShadowToast.getTextOfLatestToast() != null);
            // The peer with a recovery email gets emailSent, and the peer without one gets
            // emailError.
            assertEquals(password.getString(peer == withEmail ? R.string.emailSent : R.string.emailError),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void incomingMessageNotifiesAndUpdatesTheList() throws Exception {
        // signUp creates the account directly through the application, so this list is built
        // without passing through the account screens.
        String me = signUp("me");
        list = Robolectric.buildActivity(ConversationsListActivity.class).setup().get();
        Peer peer = new Peer("friend");
        // With one recipient, Peer.send addresses the user's JID directly rather than the
        // multicast domain.
        peer.send("hello there", me);

        NotificationManager nm = (NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected. Its ticker text is the sender's username, a colon,
        // a space and the body.
        await("the notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(peer.username + ": hello there", n.tickerText.toString());

        ListView rows = (ListView) list.findViewById(R.id.conversations);
        await("the row", () -> rows.getAdapter().getCount() == 2); // the conversation and the footer
        // populateItems turns the adapter's rows into child views, which getChildAt needs.
        shadowOf(rows).populateItems();
        TextView name = (TextView) rows.getChildAt(0).findViewById(R.id.TextViewThreadConversation);
        TextView unread = (TextView) rows.getChildAt(0).findViewById(R.id.TextViewNewMsg);
        assertEquals(peer.username, name.getText().toString());
        // conversationsOneUnread is formatted with the count 1, matching the single message sent.
        assertEquals(list.getString(R.string.conversationsOneUnread, 1), unread.getText().toString());
    }
}
