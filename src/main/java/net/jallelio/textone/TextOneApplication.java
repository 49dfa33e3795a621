/*
 * Builds and holds the app's shared objects when the process starts. It reads server settings from
 * resources, lets a DNS SRV lookup override host and port, creates SQLite storage and a
 * TextOneCore, then registers a core listener and an address-book observer before starting a first
 * connection attempt and a repeating two-minute alarm aimed at OnTickReceiver. Most public methods
 * wrap one core call, logging any TextOneCoreException and returning null, false or an empty list
 * instead. Incoming messages go from the listener to notifyIncoming, which compares them with the
 * conversation last set by setConversationOnFocus. ReconnectTask runs off the main thread, keeps
 * the service started and turns changes in the active network type into core connectivity calls.
 */
package net.jallelio.textone;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.RejectedExecutionException;

import net.jallelio.textone.android.OnTickReceiver;
import net.jallelio.textone.android.TextOneService;
import net.jallelio.textone.connection.AsmackClientConnectionFactory;
import net.jallelio.textone.core.TextOneCore;
import net.jallelio.textone.core.TextOneCoreException;
import net.jallelio.textone.core.TextOneCoreListener;
import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.ContactDigest;
import net.jallelio.textone.model.ConversationDigest;
import net.jallelio.textone.model.ConversationMessage;
import net.jallelio.textone.model.JID;
import net.jallelio.textone.platform.AndroidLog;
import net.jallelio.textone.platform.AndroidPlatform;
import net.jallelio.textone.platform.Log;
import net.jallelio.textone.storage.SQLiteStorage;
import net.jallelio.textone.storage.Storage;
import net.jallelio.textone.utils.ContactUtils;
import net.jallelio.textone.utils.DNSUtil;
import net.jallelio.textone.utils.PhotoStorageUtils;

/**
 * The TextOneApplication is the dependency injection container for all the
 * beans used in the Android app.
 * 
 */
public class TextOneApplication extends Application {

	public static final int ACTIVITY_CREATEACCOUNT = 1;
	/**
	 * All notifications share this id, so each new one replaces the previous one instead of
	 * stacking.
	 */
	public static final int NOTIFICATIONS_ID = 1;
	/**
	 * Maximum ticker length: a 55-character message shows only its first 40 characters in the
	 * status bar.
	 */
	private static final int MAX_LENGTH = 40;
	/**
	 * Milliseconds: a notification less than one second after the previous one is posted without
	 * vibration, sound or light.
	 */
	private static final long THRESHOLD_FLOODING = 1000;
	private TextOneCore core;
	/**
	 * Conversation currently on screen, or null when none; read by the listener each time a
	 * message arrives.
	 */
	private CID cid;
	/**
	 * Network type name seen at the previous connectivity check. Starting at "NONE" makes the
	 * first check with a network present count as connectivity coming up.
	 */
	private String lastActiveNetInfo = "NONE";
	/**
	 * Guards lastActiveNetInfo, since more than one ReconnectTask can be running at once.
	 */
	private final Object lastActiveNetInfoLock = new Object();
	/**
	 * Registered with the core in onCreate before the first connection attempt is started.
	 */
	private final TextOneCoreListener listener = new TextOneCoreListener() {
		public void messageReceived(ConversationMessage message) {
			// Passes the value of the cid field at the moment the message arrives.
			notifyIncoming(cid, message);
		}

		public void emailNotConfirmed() {
			// The core calls from its own thread: the toast is shown on the main one.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(
							TextOneApplication.this,
							getResources().getString(R.string.emailNotConfirmed),
							Toast.LENGTH_LONG).show();
				}
			});
		}
	};
	private Log log;
	/**
	 * Default drawables are loaded on first use by their getters and then reused.
	 */
	private Drawable defaultAvatar;
	private Drawable defaultAvatarSmall;
	private Drawable defaultGroupAvatar;
	private Drawable defaultGroupAvatarSmall;
	/**
	 * Registered in onCreate and unregistered in onTerminate.
	 */
	private ContentObserver contactObserver = new ContactObserver();
	/**
	 * Time in milliseconds of the last message handled outside the focused conversation; zero
	 * before any.
	 */
	private long lastNotificationTime = 0;
	/**
	 * Alarm intent set by startMonitor and later used by stopMonitor to cancel the same alarm.
	 */
	PendingIntent pi = null;

	public TextOneApplication() {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		log = new AndroidLog();
		String host = getResources().getString(R.string.host);
		// 443 stays in use if the port resource does not parse as an integer.
		int port = 443;
		try {
			port = Integer.parseInt(getResources().getString(R.string.port));
		} catch (Exception e) {
		}
		String domain = getResources().getString(R.string.domain);
		String mailDomain = getResources().getString(R.string.mailDomain);
		String multicastDomain = getResources().getString(
				R.string.multicastDomain);
		String recoveryAddress = getResources().getString(
				R.string.recoveryAddress);

		// resolve the host/port from SRV
		log.info("DNS SRV resolving...");
		// Runs synchronously during onCreate; when an SRV record is found its host and port
		// replace both resource values.
		DNSUtil.HostAddress ha = DNSUtil.resolveXMPP(domain);
		if (ha != null) {
			host = ha.host;
			port = ha.port;
			log.info("Found DNS SRV host:port: " + ha);
		} else {
			log.info("DNS SRV not found");
		}

		// pink
		boolean pink = Boolean.parseBoolean(getResources().getString(
				R.string.isPink));

		// core
		AndroidPlatform platform = new AndroidPlatform(
				getApplicationContext(), recoveryAddress, log);
		Storage storage;
		try {
			// A missing package name is rethrown unchecked, so application startup fails if
			// storage cannot be built.
			storage = new SQLiteStorage(getApplicationContext(), platform, log);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		core = new TextOneCore(storage, platform, log,
				new AsmackClientConnectionFactory(), platform.getVersion(),
				host, port, domain, mailDomain, multicastDomain, pink);
		core.addListener(listener);

		// start the address book monitor
		getContentResolver().registerContentObserver(
				ContactsContract.Contacts.CONTENT_LOOKUP_URI, true, contactObserver);

		// my reconnect strategy: first connection
		reconnect(false);

		// start the regular background availability check
		startMonitor();
	}

	private void notifyIncoming(final CID cidOnFocus, ConversationMessage m) {
		// marking conversation as read, if we are watching it, or notifying
		// if not
		if (!m.getTo().equals(cidOnFocus)) {

			// Vibration is allowed only if more than 1000 ms have passed: last message at 10,000
			// ms and this one at 10,800 ms gives 800, so the notification is silent.
			final long currentTimeMillis = System.currentTimeMillis();
			final boolean vibrate = (currentTimeMillis - lastNotificationTime) > THRESHOLD_FLOODING;

			// A core failure counts as zero unread, which falls through to the single-message
			// text.
			int uc = 0;
			try {
				uc = core.countUnreadMessages();
			} catch (TextOneCoreException e) {
				uc = 0;
			}
			// Two or more unread messages give one summary with the count; otherwise the sender is
			// named.
			if (uc > 1) {
				doNotify(this, getString(R.string.notificationManyUnreadTitle),
						getString(R.string.notificationManyUnread, uc), vibrate);
			} else {
				final JID j = m.getFrom();
				// The stored contact's username is preferred; an unknown sender falls back to the
				// JID's username.
				final ContactDigest cd = getContact(j);
				final String name;
				if (cd == null) {
					name = j.getUsername();
				} else {
					name = cd.getUsername();
				}
				final String msg;
				// A null or whitespace-only body is shown with the photo wording instead of the
				// text.
				String body = m.getMessage() != null ? m.getMessage().trim()
						: "";
				if (body.length() == 0) {
					msg = getString(R.string.notificationOneUnreadPhoto, name);
				} else {
					msg = getString(R.string.notificationOneUnread, name, body);
				}
				doNotify(this,
						getString(R.string.notificationOneUnreadTitle, name),
						msg, vibrate);
			}

			// Updated whether or not this one vibrated, so messages arriving under a second apart
			// keep the notifications silent.
			lastNotificationTime = currentTimeMillis;
		}
	}

	/**
	 * Builds a status-bar notification that opens the conversations list and posts it under
	 * NOTIFICATIONS_ID.
	 */
	private static void doNotify(final Context ctx, final String title,
			final String msg, final boolean vibrate) {
		// show notification
		final int length = Math.min(MAX_LENGTH, msg.length());
		// The ticker uses the truncated message; the expanded view below still shows the full
		// text.
		final Notification notification = new Notification(
				R.drawable.statusbar38, msg.substring(0, length),
				System.currentTimeMillis());
		// Vibration, default sound and a blinking LED (300 ms on, 1000 ms off) are added together
		// only when vibrate is true.
		if (vibrate) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_SOUND;
			notification.ledARGB = 0xFF0087D3;
			notification.ledOnMS = 300;
			notification.ledOffMS = 1000;
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
		final Intent notificationIntent = new Intent(ctx,
				ConversationsListActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		// CLEAR_TOP brings an existing conversations list forward and removes activities above it.
		notificationIntent
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// CANCEL_CURRENT discards any earlier pending intent with request code 0 before creating
		// this one.
		final PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(ctx, title, msg, contentIntent);
		final NotificationManager notificationManager = (NotificationManager) ctx
				.getSystemService(NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATIONS_ID, notification);
	}

	@Override
	public void onTerminate() {
		// Undoes onCreate's setup: observer, alarm, then the core.
		getContentResolver().unregisterContentObserver(contactObserver);
		stopMonitor();
		core.destroy();
		super.onTerminate();
	}

	/**
	 * Returns null when systemId is null or the address book has no photo for it.
	 */
	public Bitmap getContactPhoto(String systemId) {
		Bitmap p = null;
		if (systemId != null) {
			p = ContactUtils.getPhoto(getContentResolver(), systemId);
			if (p != null) {
				return p;
			}
		}
		return null;
	}

	public Drawable getDefaultGroupAvatar() {
		// Loaded once and cached; later calls return the same Drawable instance.
		if (defaultGroupAvatar == null) {
			defaultGroupAvatar = getResources().getDrawable(
					R.drawable.listcellnoavatargroup);
		}
		return defaultGroupAvatar;
	}

	public Drawable getDefaultAvatar() {
		if (defaultAvatar == null) {
			defaultAvatar = getResources().getDrawable(
					R.drawable.listcellnoavatar);
		}
		return defaultAvatar;
	}

	public Drawable getDefaultGroupAvatarSmall() {
		if (defaultGroupAvatarSmall == null) {
			defaultGroupAvatarSmall = getResources().getDrawable(
					R.drawable.listcellnoavatargroupsmall);
		}
		return defaultGroupAvatarSmall;
	}

	public Drawable getDefaultAvatarSmall() {
		if (defaultAvatarSmall == null) {
			defaultAvatarSmall = getResources().getDrawable(
					R.drawable.listcellnoavatarsmall);
		}
		return defaultAvatarSmall;
	}

	/**
	 * A null attachment selects the text-only core call, and attachmentMimeType is then ignored.
	 */
	public void sendMessage(CID cid, String message, byte[] attachment,
			String attachmentMimeType) throws TextOneCoreException {
		if (attachment == null) {
			core.sendMessage(cid, message);
		} else {
			core.sendMessage(cid, message, attachment, attachmentMimeType);
		}
	}

	/**
	 * The conversation is marked read before focus is stored; a failure is logged and focus is
	 * still set. Passing null clears focus so every message notifies.
	 */
	public void setConversationOnFocus(CID cid) {
		if (cid != null) {
			try {
				core.markConversationRead(cid);
			} catch (TextOneCoreException e) {
				log.error("Couldn't mark conversation read", e);
			}
		}
		this.cid = cid;
	}

	/**
	 * Schedules OnTickReceiver two minutes from now and every two minutes after, waking the device
	 * if asleep.
	 */
	private void startMonitor() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// compute the time for the alarm
		final int TIMEOUT = 120 * 1000; // 2 mins
		long triggerTime = System.currentTimeMillis() + TIMEOUT;

		// schedule the receiver to trigger
		Intent i = new Intent(this, OnTickReceiver.class);
		// Request code 0 with no flags returns the existing matching PendingIntent if there is
		// one.
		pi = PendingIntent.getBroadcast(this, 0, i, 0);
		am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, TIMEOUT, pi);
	}

	private void stopMonitor() {
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	/**
	 * Returns null if the core cannot provide the username.
	 */
	public String getUsername() {
		String username;
		try {
			username = core.getUsername();
		} catch (TextOneCoreException e) {
			log.warn("Unable to get username", e);
			username = null;
		}
		return username;
	}

	/**
	 * Returns null if the core cannot provide the password.
	 */
	public String getPassword() {
		String password;
		try {
			password = core.getPassword();
		} catch (TextOneCoreException e) {
			log.warn("Unable to get password", e);
			password = null;
		}
		return password;
	}

	/**
	 * Returns null if the core cannot provide the email.
	 */
	public String getEmail() {
		String email;
		try {
			email = core.getEmail();
		} catch (TextOneCoreException e) {
			log.warn("Unable to get email account", e);
			email = null;
		}
		return email;
	}

	public void addContact(JID jid) throws TextOneCoreException {
		core.addContact(jid);
	}

	public List<ContactDigest> getContacts() {
		List<ContactDigest> contacts;
		try {
			// Copied into a new ArrayList, so callers can change the list without touching the
			// core's collection.
			contacts = new ArrayList<ContactDigest>(core.getContacts());
		} catch (TextOneCoreException e) {
			log.warn("Unable to get contacts", e);
			contacts = new ArrayList<ContactDigest>();
		}
		return contacts;
	}

	/**
	 * Same as getContacts() but limited to the contacts of one conversation; empty on core
	 * failure.
	 */
	public List<ContactDigest> getContacts(CID cid) {
		List<ContactDigest> contacts;
		try {
			contacts = new ArrayList<ContactDigest>(core.getContacts(cid));
		} catch (TextOneCoreException e) {
			log.warn("Unable to get contacts", e);
			contacts = new ArrayList<ContactDigest>();
		}
		return contacts;
	}

	/**
	 * Failures are logged only; the caller is not told whether removal happened.
	 */
	public void removeContact(JID jid) {
		try {
			core.removeContact(jid);
		} catch (TextOneCoreException e) {
			log.warn("Unable to remove contact " + jid, e);
		}
	}

	public void changePassword(String newPass) throws TextOneCoreException {
		core.changePassword(newPass);
	}

	public void changeEmail(String newEmail) throws TextOneCoreException {
		core.changeEmail(newEmail);
	}

	/**
	 * The address-book IM fields are cleared only after the core deletion succeeds; a core failure
	 * skips them.
	 */
	public void deleteAccount() throws TextOneCoreException {
		core.deleteAccount();
		ContactUtils.deleteAllIMContactField(getContentResolver());
	}

	public List<ConversationDigest> getConversations() {
		List<ConversationDigest> cds;
		try {
			// Unlike getContacts, the core's list is returned as is rather than copied.
			cds = core.getConversationDigests();
		} catch (TextOneCoreException e) {
			log.warn("Unable to list conversations", e);
			cds = new ArrayList<ConversationDigest>();
		}
		return cds;
	}

	/**
	 * A core failure is reported as having no credentials.
	 */
	public boolean hasCredential() {
		boolean b;
		try {
			b = core.hasCredential();
		} catch (TextOneCoreException e) {
			log.warn("Unable to check if credentials available", e);
			b = false;
		}
		return b;
	}

	public void deleteConversation(CID cid) {
		try {
			core.deleteConversation(cid);
		} catch (TextOneCoreException e) {
			// Logged without the exception, so only the conversation id appears in the log.
			log.warn("Unable to delete conversation " + cid);
		}
	}

	public void linkContact(CID cid, String username, String systemId) {
		try {
			core.linkContact(cid, username, systemId);
			// The address book IM field is set from the first contact of the conversation. This
			// requires getContacts(cid) to be non-empty after linking.
			ContactUtils.updateIMContactField(getContentResolver(),
					systemId, getContacts(cid).get(0).getAccount());
		} catch (TextOneCoreException e) {
			log.warn("Unable to link conversation " + cid, e);
		}
	}

	/**
	 * The address-book IM field is removed only if the core unlink succeeds.
	 */
	public void unlinkContact(JID jid, String systemId) {
		try {
			core.unlinkContact(jid);
			ContactUtils.removeIMContactField(getContentResolver(), systemId,
					jid.toString());
		} catch (TextOneCoreException e) {
			log.warn("Unable to unlink contact " + jid, e);
		}
	}

	public void connect(String username, String password)
			throws TextOneCoreException {
		core.connect(username, password);
	}

	public void createAccount(String username, String email)
			throws TextOneCoreException {
		core.createAccount(username, email);
	}

	/**
	 * Returns null if the core lookup throws.
	 */
	public ContactDigest getContact(JID jid) {
		ContactDigest cd;
		try {
			cd = core.getContact(jid);
		} catch (TextOneCoreException e) {
			log.warn("Unable to get contact", e);
			cd = null;
		}
		return cd;
	}

	/**
	 * Returns null when the core throws; the failure is not logged.
	 */
	public ConversationWrapper getConversation(CID cid, int limit) {
		ConversationWrapper cw = null;
		try {
			cw = new ConversationWrapper(core.getConversation(cid, limit),
					this);
		} catch (TextOneCoreException e) {

		}
		return cw;
	}

	public void addListener(TextOneCoreListener listener) {
		core.addListener(listener);
	}

	public void removeListener(TextOneCoreListener listener) {
		core.removeListener(listener);
	}

	public void markMessageAsRead(String cmi) {
		try {
			core.markMessageRead(cmi);
		} catch (TextOneCoreException e) {
			log.warn("Unable to mark message read " + cmi, e);
		}
	}

	public String getNiceUsername(JID jid) {
		return core.getNiceUsername(jid);
	}

	public CID newCID(JID j) throws TextOneCoreException {
		return core.newCID(j);
	}

	public CID newCID(String csl) throws TextOneCoreException {
		return core.newCID(csl);
	}

	/**
	 * ticker reaches ReconnectTask as monitorAgain, which only affects whether losing the network
	 * is reported to the core.
	 */
	public void reconnect(boolean ticker) {
		try {
			final ReconnectTask rt = new ReconnectTask();
			// execute throws RejectedExecutionException when the AsyncTask executor cannot accept
			// more work.
			rt.execute(ticker);
		} catch (RejectedExecutionException e) {
			// catch the case when there are no more asynctasks (ouch!)
			log.warn("No more asynctasks", e);
		}
	}

	/**
	 * The reconnect strategy of the client is managed by this task which is
	 * asked at periodical time intervals.
	 */
	private class ReconnectTask extends AsyncTask<Object, Void, Void> {

		@Override
		protected Void doInBackground(Object... params) {
			// params[0] must be a Boolean, as passed by reconnect; anything else fails the cast.
			boolean ticker = ((Boolean) params[0]);

			log.info("Tick");

			// 1. monitor the service
			monitorService();

			// 2. update the connectivity status of the app
			updateConnectivity(ticker);

			return null;
		}

		private void monitorService() {
			try {
				// Called on every tick so the service is started again if it has stopped.
				startService(new Intent(TextOneApplication.this,
						TextOneService.class));
			} catch (final Exception e) {
				log.warn("Unable start service", e);
			}
		}

		private void updateConnectivity(final boolean monitorAgain) {
			try {
				log.debug("Monitoring connectivity");
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// No active network yields null, which is recorded as "NONE".
				NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
				String currentActiveNetInfo;
				if (activeNetInfo != null) {
					currentActiveNetInfo = activeNetInfo.getTypeName();
				} else {
					currentActiveNetInfo = "NONE";
				}

				// The read, compare and write of lastActiveNetInfo happen under one lock so
				// concurrent tasks see consistent transitions.
				synchronized (lastActiveNetInfoLock) {
					final String previousActiveNetInfo = lastActiveNetInfo;
					log.debug(String.format("Connectivity check: %s -> %s",
							previousActiveNetInfo, currentActiveNetInfo));
					// Transitions: WIFI to NONE with monitorAgain calls connectivityDown; NONE to
					// MOBILE calls connectivityUp; WIFI to MOBILE calls connectivityChanged; WIFI
					// to WIFI calls reconnect; NONE to NONE only logs. WIFI to NONE with
					// monitorAgain false matches no branch.
					if (!previousActiveNetInfo.equals("NONE")
							&& currentActiveNetInfo.equals("NONE")
							&& monitorAgain) {
						log.info("Connectivity lost");
						core.connectivityDown();
					} else if (previousActiveNetInfo.equals("NONE")
							&& !currentActiveNetInfo.equals("NONE")) {
						log.info("Connectivity is now up: "
								+ currentActiveNetInfo);
						core.connectivityUp();
					} else if (!previousActiveNetInfo.equals("NONE")
							&& !currentActiveNetInfo.equals("NONE")
							&& !previousActiveNetInfo
									.equals(currentActiveNetInfo)) {
						log.info("Connectivity is up, but changed provider: "
								+ currentActiveNetInfo);
						core.connectivityChanged();
					} else if (!previousActiveNetInfo.equals("NONE")
							&& !currentActiveNetInfo.equals("NONE")
							&& previousActiveNetInfo
									.equals(currentActiveNetInfo)) {
						log.info("Monitoring the connection");
						core.reconnect();
					} else if (previousActiveNetInfo.equals("NONE")
							&& currentActiveNetInfo.equals("NONE")) {
						log.info("Awaiting connectivity");
					}
					// Stored after every branch, including the one that calls nothing.
					lastActiveNetInfo = currentActiveNetInfo;
				}
			} catch (final Exception e) {
				log.warn("Unable to update connectivity", e);
			}
		}
	}

	/**
	 * Decodes both the preview and the full attachment; any decoding failure or core exception
	 * returns null.
	 */
	public ConversationMessageWrapper getConversationMessage(
			String messageUid) {
		ConversationMessage c;
		try {
			c = core.getConversationMessage(messageUid);
			Bitmap pv;
			Bitmap p;
			try {
				pv = BitmapFactory.decodeStream(new ByteArrayInputStream(c
						.getImagePreview()));
				p = BitmapFactory.decodeStream(new ByteArrayInputStream(c
						.getAttachment()));
			} catch (Throwable t) {
				log.error(
						"Unable to render bitmap for message " + c.getId(), t);
				return null;
			}
			ContactDigest contact = getContact(c.getFrom());
			// The stored contact name is preferred, falling back to the sender JID's username.
			String username = contact == null ? c.getFrom().getUsername() : contact.getUsername();
			return new ConversationMessageWrapper(c, pv, p, username);
		} catch (TextOneCoreException e) {
			log.warn("Unable to fetch message", e);
			return null;
		}
	}

	/**
	 * Patch contacts when changed in the address book.
	 * 
	 */
	private class ContactObserver extends ContentObserver {

		/**
		 * No Handler is given, so onChange is not posted to a looper thread.
		 */
		public ContactObserver() {
			super(null);
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Changes made through this observer are not reported back to it.
			return false;
		}

		@Override
		public void onChange(boolean selfChange) {
			try {
				// update all contacts
				for (ContactDigest cd : getContacts()) {
					// Only contacts linked to an address-book entry are checked.
					if (cd.isLinked()) {
						Cursor cursor = null;
						try {
							// Looks up the address-book entry by its system id and fetches only
							// its display name.
							String where = ContactsContract.Contacts._ID + " = ?";
							String[] whereParameters = new String[] { cd
									.getSystemId() };
							String[] projection = new String[] { ContactsContract.Contacts.DISPLAY_NAME };
							cursor = getContentResolver().query(
									ContactsContract.Contacts.CONTENT_URI, projection, where,
									whereParameters, null);
							// stop patching at the first linked contact missing from the address book
							if (cursor == null || !cursor.moveToFirst()) {
								return;
							}
							String name;
							name = cursor.getString(0);
							// Names differing only in case are ignored; otherwise relinking stores
							// the new name and rewrites the IM field.
							if (!cd.getUsername().equalsIgnoreCase(name)) {
								linkContact(core.newCID(cd.getJID()), name,
										cd.getSystemId());
							}
						} finally {
							// Closed in finally, so the cursor is released on the early return as
							// well.
							if (cursor != null && !cursor.isClosed()) {
								try {
									cursor.close();
								} catch (Throwable t) {
								}
							}
						}
					}
				}
			} catch (Throwable t) {
				// Any failure ends the whole pass; contacts after it are not checked until the
				// next change.
				log.warn("Unable to update contacts information", t);
			}
		}
	}

	/**
	 * Returns null when the core returns null or throws. Otherwise each photo gets a preview-only
	 * wrapper; messages whose preview fails to decode are logged and skipped, so the list can be
	 * shorter than the core's.
	 */
	public List<ConversationMessageWrapper> getPhotos(CID cid) {
		try {
			List<ConversationMessageWrapper> messages = new LinkedList<ConversationMessageWrapper>();
			Vector<ConversationMessage> photos = core.getPhotos(cid);
			if (photos == null) {
				return null;
			} else {
				for (int i = 0; i < photos.size(); i++) {
					ConversationMessage c = photos.elementAt(i);

					try {
						Bitmap pv = BitmapFactory.decodeStream(new ByteArrayInputStream(c
								.getImagePreview()));
						ContactDigest contact = getContact(c.getFrom());
						String username = contact == null ? c.getFrom().getUsername()
								: contact.getUsername();
						// The full attachment is not decoded here, so its bitmap is null.
						messages.add(new ConversationMessageWrapper(c, pv, null, username));
					} catch (Throwable t) {
						log.error(
								"Unable to render bitmap for message " + c.getId(), t);
					}
				}
				return messages;
			}

		} catch (TextOneCoreException e) {
			log.warn("Unable to fetch photos from conversation " + cid.toString(), e);
			return null;
		}
	}

	public void sendPasswordRecovery(String username)
			throws TextOneCoreException {
		core.sendPasswordRecovery(username);
	}

	/**
	 * A core failure is reported as not confirmed.
	 */
	public boolean isEmailConfirmed() {
		boolean b = false;
		try {
			b = core.isEmailConfirmed();
		} catch(TextOneCoreException e) {
			b = false;
		}
		return b;
	}

	public void sendEmailInvitation() {
		// The body embeds getUsername(), which is null if the core could not provide it.
		final String body = getString(R.string.invitationBody,
				getString(R.string.marketAddress), getUsername());
		// A bare mailto URI leaves the recipients for the user to choose in the mail app.
		Uri uri = Uri.parse("mailto:");
		Intent send = new Intent(Intent.ACTION_SENDTO, uri);
		// NEW_TASK is required because the activity is started from the Application context, not
		// from an Activity.
		send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		send.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.invitationSubject));
		send.putExtra(Intent.EXTRA_TEXT, body);
		startActivity(send);
	}

	/**
	 * Writes the message's attachment to storage and returns the saved file name.
	 */
	public String saveMessagePhoto(final String conversationMessageUid) throws TextOneCoreException {
		log.info("Saving photo from message: " + conversationMessageUid);
		try {
			ConversationMessage c = core.getConversationMessage(conversationMessageUid);
			String fn = PhotoStorageUtils.save(this, c.getId(), c.getAttachment(), c.getAttachmentMimeType());
			log.info("Saved received photo to: " + fn);
			return fn;
		} catch (IOException e) {
			log.error("Unable to store received photo", e);
			// IOException is wrapped so callers only need to handle TextOneCoreException.
			throw new TextOneCoreException("Unable to store received photo", e);
		} catch (TextOneCoreException e) {
			log.error("Unable to store received photo", e);
			throw e;
		}
	}
}
