/*
 * Shows the user's conversations as a sorted list and sends the user to the app's other screens.
 * onCreate sets up the list, the bottom buttons and a core listener. Each listener event and each
 * onResume calls update(), which loads conversation digests on a background UpdateTask, sorts them
 * with unreadComparator and copies them into conversationsList, the list shared with
 * ConversationsAdapter. Child screens are started with request codes, and onActivityResult uses
 * those codes to refresh, open a conversation, or start LoginTask, CreateAccountTask or
 * SetEmailTask. With no stored credential, account creation is launched first, and cancelling it
 * finishes this activity.
 */
package net.jallelio.textone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import net.jallelio.textone.core.TextOneCoreException;
import net.jallelio.textone.core.TextOneCoreListener;
import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.ConversationDigest;
import net.jallelio.textone.model.ConversationMessage;
import net.jallelio.textone.utils.BitmapUtils;
import net.jallelio.textone.utils.CIDUtils;
import net.jallelio.textone.utils.DateFormatUtils;
import net.jallelio.textone.utils.Smileys;

public class ConversationsListActivity extends Activity {
	
	/**
	 * Request codes given to startActivityForResult and matched again in onActivityResult. Each
	 * value is distinct, so results from different child screens cannot be mistaken for one
	 * another.
	 */
	public static final int ACTIVITY_CREATEACCOUNT = 1;
	public static final int ACTIVITY_CONVERSATION = 3;
	public static final int ACTIVITY_CONTACTS = 5;
	public static final int ACTIVITY_SETTINGS = 6;
	public static final int RESULT_DELETECONV = 7;
	public static final int ACTIVITY_CREATEMESSAGE = 8;
	public static final int ACTIVITY_EMAIL = 9;
	private TextOneApplication app;
	private ConversationsAdapter conversationsAdapter;
	/**
	 * Every message and conversation event rebuilds the whole list through update(). Only
	 * emailNotConfirmed touches the email icon instead. Registered at the end of onCreate and
	 * removed in onDestroy.
	 */
	private TextOneCoreListener listener = new TextOneCoreListener() {

			@Override
				public void conversationRemoved(CID cid) {
				update();
			}
			
			@Override
				public void messageReceived(ConversationMessage msg) {
				update();
			}
			
			@Override
				public void messageSent(ConversationMessage msg) {
				update();
			}
			
			@Override
				public void messageError(ConversationMessage msg) {
				update();
			}

			@Override
				public void messageReceivedByCarbon(ConversationMessage msg){
				update();
			}

			@Override
				public void messageSentByCarbon(ConversationMessage msg){
				update();
			}

			@Override
				public void emailNotConfirmed() {
				showEmailNotConfirmedIcon();
			}

		};
	/**
	 * The same list instance is handed to ConversationsAdapter, so it is final and is only cleared
	 * and refilled in place. That happens in UpdateTask.onPostExecute, on the UI thread.
	 */
	private final List<ConversationDigest> conversationsList = new ArrayList<ConversationDigest>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, otherwise Android throws. The
		// custom title layout is installed only when the request succeeded.
		boolean customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.conversations);

		if ( customTitleSupported ) {
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_conversations);
		}
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(getString(R.string.conversationsTitle));

		app = (TextOneApplication)this.getApplication();
		
		// Without a credential, account creation is started, but the rest of onCreate still runs.
		// The list is therefore built behind the account screen, and the result comes back through
		// the ACTIVITY_CREATEACCOUNT branch.
		if (! app.hasCredential()) {
			Intent i = new Intent(this, CreateAccountActivity.class);
			startActivityForResult(i, ACTIVITY_CREATEACCOUNT);

		}

		ListView list = (ListView) findViewById(R.id.conversations);
		conversationsAdapter = new ConversationsAdapter(this,
				R.layout.threadconversation, conversationsList);
		View footer = getLayoutInflater().inflate(R.layout.conversations_footer, null);
		// The footer occupies the position right after the last conversation. A tap on it reports
		// pos equal to conversationsList.size(), which is why both click handlers guard the index.
		list.addFooterView(footer);
		list.setAdapter(conversationsAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
					public void onItemClick(AdapterView<?> av, View v, int pos,
											long id) {
					// Example: with 3 conversations the footer is at pos 3, and 3 > 3 is false, so
					// tapping the footer does nothing.
					if (conversationsList.size() > pos)
						displayConversation(conversationsList.get(pos).getCID());
				}
			});
		
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
					public boolean onItemLongClick(AdapterView<?> av, View v,
												   int pos, long id) {
					// Stays false for the footer, so a long press there is not consumed and no
					// delete dialog opens.
					boolean isLongClickHandled = false;

					if (conversationsList.size() > pos) {
						displayDeleteConversation(conversationsList.get(pos));
						isLongClickHandled = true;
					}

					return isLongClickHandled;
				}
			});

		ImageView nc = (ImageView) findViewById(R.id.new_conversation);
		nc.setClickable(true);
		nc.setOnClickListener(new View.OnClickListener() {

				@Override
					public void onClick(View v) {
					createConversation();
				}
			});

		ImageView cl = (ImageView) findViewById(R.id.buttom_contact);
		cl.setClickable(true);
		cl.setOnClickListener(new View.OnClickListener() {

				@Override
					public void onClick(View v) {
					displayContacts();
				}
			});

		ImageView se = (ImageView) findViewById(R.id.buttom_setting);
		se.setClickable(true);
		se.setOnClickListener(new View.OnClickListener() {

				@Override
					public void onClick(View v) {
					displaySettings();
				}
			});
		
		// Registration happens once per onCreate, paired with the single removal in onDestroy.
		app.addListener(listener);
	}

	@Override
		protected void onResume() {
		super.onResume();
		/* display the user id */
		TextView id = (TextView)findViewById(R.id.user_id);
		id.setText(app.getUsername());
		
		ImageView ne = (ImageView) findViewById(R.id.no_email_icon);
		// The warning icon is hidden only when an email exists and is confirmed. A missing or
		// unconfirmed email shows it.
		if ((app.getEmail()!=null )&&app.isEmailConfirmed()) {
			ne.setVisibility(View.GONE);
		}
		else
			ne.setVisibility(View.VISIBLE);

		// Clears the app's notifications whenever the list comes to the front, then reloads the
		// conversations.
		checkNotifications();
		update();
	}
	
	/**
	 * Only ever shows the icon. Hiding it is left to onResume, which re-checks the stored email
	 * state.
	 */
	private void showEmailNotConfirmedIcon() {
		ImageView ne = (ImageView) findViewById(R.id.no_email_icon);
		ne.setVisibility(View.VISIBLE);
		
	}
	
	@Override
		protected void onDestroy() {
		// Detaching before super.onDestroy stops the application from calling update() on a
		// destroyed activity.
		app.removeListener(listener);
		super.onDestroy();
	}
	
	@Override 
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d("TextOne", "onActivityResult code="+requestCode);
		
		// A conversation screen may have changed read state or messages, so the list is simply
		// reloaded.
		if (requestCode == ACTIVITY_CONVERSATION) {
			update();
		}
		else if (requestCode == ACTIVITY_CONTACTS) {
			if (data != null) {
				CID cid = CIDUtils.get(data);
				if (cid != null) {
					displayConversation(cid); 
				}
			}
		}
		else if (requestCode == ACTIVITY_CREATEACCOUNT) {
			// Backing out of account creation finishes this activity, leaving no way to reach the
			// list without an account.
			if (resultCode == RESULT_CANCELED) {
				finish(); 
			} else if (resultCode == RESULT_OK) {

				String username = data.getStringExtra("username");
				String password = data.getStringExtra("password");
				String email = data.getStringExtra("email");

				// A returned password means an existing account, so a login is attempted. Without
				// one, a new account is created from the username and email.
				if (password != null) {
					login(username, password);
				} 
				else {
					createAccount(username, email);
				}
			}
		}
		else if (requestCode == ACTIVITY_CREATEMESSAGE && resultCode == RESULT_OK && data != null) {
			// If the returned participant is rejected with IllegalArgumentException, the error is
			// logged and no conversation screen opens.
			try {
				CID cid = CIDUtils.get(data);
				Intent i = new Intent(this, ConversationActivity.class);
				CIDUtils.put(i, cid);
				startActivityForResult(i, ACTIVITY_CONVERSATION);
			}
			catch (IllegalArgumentException e) {
				Log.e(getClass().getSimpleName(), "New conversation has invalid participant, conversation can't be created.", e);
			}
			
		}
		else if (requestCode == ACTIVITY_SETTINGS && resultCode == RESULT_OK && data != null) {
			// After the account is deleted in settings, the shown username is cleared and account
			// creation starts again.
			if (data.getExtras().getBoolean("accountDeleted") == true) {
				TextView id = (TextView)findViewById(R.id.user_id);
				id.setText(""); 
				Intent i = new Intent(this, CreateAccountActivity.class);
				startActivityForResult(i, ACTIVITY_CREATEACCOUNT);
			}
		}
		else if (requestCode == ACTIVITY_EMAIL && resultCode != RESULT_CANCELED) {
			// Any result other than a cancel is taken as a new email address to submit through
			// SetEmailTask.
			setEmail(data.getExtras().getString("email"));
		}

	}
	
	/**
	 * The confirmation is not cancelable, so the user must pick Yes or No. Only Yes asks the
	 * application to delete the conversation.
	 */
	private void displayDeleteConversation(final ConversationDigest digest) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.conversationsConfirmDelete, digest.getRealname()))
			.setCancelable(false)
			.setPositiveButton(getString(R.string.conversationsConfirmDeleteYes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					app.deleteConversation(digest.getCID());
					dialog.cancel();
				}
				})
			.setNegativeButton(R.string.conversationsConfirmDeleteNo, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * A null CID still opens ConversationActivity, just without a CID extra. Notifications are
	 * cleared first, because the user is about to read messages.
	 */
	private void displayConversation(CID cid) {
		Intent i = new Intent(this, ConversationActivity.class);
		
		if (cid != null) {
			CIDUtils.put(i, cid);
		}
		
		checkNotifications();
		startActivityForResult(i, ACTIVITY_CONVERSATION);
	}


	private void createConversation() {
		Intent i = new Intent(this, NewConversationActivity.class);
		startActivityForResult(i, ACTIVITY_CREATEMESSAGE);
	}

	
	private void displayContacts() {
		Intent i = new Intent(this, ContactsActivity.class);
		startActivityForResult(i, ACTIVITY_CONTACTS);
	}

	private void displaySettings() {
		Intent i = new Intent(this, SettingsActivity.class);
		startActivityForResult(i, ACTIVITY_SETTINGS);
	}


	private void checkNotifications() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

		
	/**
	 * Each call starts a fresh UpdateTask. If the AsyncTask executor refuses it, the exception is
	 * logged and the list keeps its current contents until the next update.
	 */
	private void update() {

		try {
			new UpdateTask().execute();
		
		} catch(RejectedExecutionException e) {
			/* Ignore */
			Log.w("TextOne","AsyncTask pool overloaded, rejecting task.");
		}
	}

	void login(String username, String password) {
		
		new LoginTask().execute(username, password);
	}

	void createAccount(String username, String email) {
		new CreateAccountTask().execute(username, email);
	}

	void setEmail(String email) {
		new SetEmailTask().execute(email);
	}

	/**
	 * LoginTask and CreateAccountTask follow the same pattern. onPreExecute shows a non-cancelable
	 * progress dialog on the UI thread, doInBackground calls the core and returns the caught
	 * TextOneCoreException or null, and onPostExecute dismisses the dialog and branches on that
	 * value. Returning the exception rather than throwing it lets the UI thread report the
	 * failure.
	 */
	final class SetEmailTask extends AsyncTask<String, String, Exception> {

		private ProgressDialog progressDialog;

		@Override
			protected void onPreExecute() {
			progressDialog = new ProgressDialog(ConversationsListActivity.this);
			progressDialog.setMessage(getString(R.string.conversationsSettingEmail));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
			protected Exception doInBackground(String... args) {
			// setEmail passes exactly one argument, the address.
			String email = args[0];
			Exception result = null;
			try {
				app.changeEmail(email);
			} catch(TextOneCoreException e) {
				result = e;
			}

			return result;
		}

		@Override
			protected void onPostExecute(final Exception result) {
			progressDialog.dismiss();
			progressDialog = null;

			if (result != null) {
				Log.w("TextOne", result);
				final ConversationsListActivity activity = ConversationsListActivity.this;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(getString(R.string.conversationsSettingEmailFailedTitle));
				builder.setCancelable(true);
				builder.setMessage(getString(R.string.conversationsSettingEmailFailed)); 
				// The cancel handler does nothing, so dismissing the failure dialog leaves the
				// email unchanged and stays on the list.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
							public void onCancel(DialogInterface dialog) {
							
						}
					});
				// Retry reopens EmailAccountActivity. Its result comes back to the ACTIVITY_EMAIL
				// branch, which runs a new SetEmailTask.
				builder.setPositiveButton(getString(R.string.conversationsSetEmailRetry), new DialogInterface.OnClickListener() {

						@Override
							public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(activity, EmailAccountActivity.class);
							startActivityForResult(i, ACTIVITY_EMAIL);
						}
					});
				builder.show();
			}
			else {
				Toast.makeText(getApplicationContext(), getString(R.string.conversationsSettingEmailSuccess), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	final class CreateAccountTask extends AsyncTask<String, Object, Exception> {

		private ProgressDialog progressDialog;

		@Override
			protected void onPreExecute() {
			progressDialog = new ProgressDialog(ConversationsListActivity.this);
			progressDialog.setMessage(getString(R.string.conversationsCreateAccountAuthorizing));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
			protected Exception doInBackground(String... args) {
			// Argument order matches createAccount: username first, then email.
			String username = args[0];
			String email = args[1];
			Exception result = null;

			try {
				app.createAccount(username, email);
			} catch(TextOneCoreException e) {
				result = e;
			}

			return result;
		}

		@Override
			protected void onPostExecute(final Exception result) {
			progressDialog.dismiss();
			progressDialog = null;

			if (result != null) {
				Log.w("TextOne", result);

				AlertDialog.Builder builder = new AlertDialog.Builder(ConversationsListActivity.this);
				builder.setCancelable(true);
				builder.setTitle(getString(R.string.conversationsCreateAccountFailedTitle));
				builder.setMessage(getString(R.string.conversationsCreateAccountFailed));
				// Unlike the email failure, cancelling here finishes the activity, since there is
				// still no account to show.
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
							public void onCancel(DialogInterface dialog) {
							finish(); 
						}
					});
				// Retry returns to CreateAccountActivity, whose result is routed again through the
				// ACTIVITY_CREATEACCOUNT branch.
				builder.setPositiveButton(getString(R.string.conversationsCreateAccountRetry), new DialogInterface.OnClickListener() {

						@Override
							public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(ConversationsListActivity.this, CreateAccountActivity.class);
							startActivityForResult(i, ACTIVITY_CREATEACCOUNT);
						}
					});
				builder.show();
			}
			else {
				Toast.makeText(getApplicationContext(), getString(R.string.conversationsCreateAccountSuccess), Toast.LENGTH_SHORT).show();
				// Shows the new username at once, without waiting for the next onResume.
				TextView id = (TextView)findViewById(R.id.user_id);
				id.setText(app.getUsername());
			}
		}
	}

	final class LoginTask extends AsyncTask<String, String, Exception> {

		private ProgressDialog progressDialog;

		@Override
			protected void onPreExecute() {
			progressDialog = new ProgressDialog(ConversationsListActivity.this);
			progressDialog.setMessage(getString(R.string.conversationsLoginConnecting));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
			protected Exception doInBackground(String... args) {
			// Argument order matches login: username first, then password.
			String username = args[0];
			String password = args[1];
			Exception result = null;
			try {
				app.connect(username, password);
			} catch(TextOneCoreException e) {
				result = e;
			}

			return result;
		}

		@Override
			protected void onPostExecute(final Exception result) {
			progressDialog.dismiss();
			progressDialog = null;

			if (result != null) {
				Log.w("TextOne", result);
				AlertDialog.Builder builder = new AlertDialog.Builder(ConversationsListActivity.this);
				builder.setTitle(getString(R.string.conversationsLoginFailedTitle));
				builder.setCancelable(true);
				builder.setMessage(getString(R.string.conversationsLoginFailed)); 
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
							public void onCancel(DialogInterface dialog) {
							finish(); 
						}
					});
				// Retry goes back to CreateAccountActivity. The next attempt is then a login or an
				// account creation, depending on whether a password is returned.
				builder.setPositiveButton(getString(R.string.conversationsLoginRetry), new DialogInterface.OnClickListener() {

						@Override
							public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(ConversationsListActivity.this, CreateAccountActivity.class);
							startActivityForResult(i, ACTIVITY_CREATEACCOUNT);
						}
					});
				builder.show();
			}
			else {
				Toast.makeText(getApplicationContext(), getString(R.string.conversationsLoginSuccess), Toast.LENGTH_SHORT).show();
				TextView id = (TextView)findViewById(R.id.user_id);
				id.setText(app.getUsername());
				
				// After a successful login, the user is asked for an email. Any non-cancelled
				// result is submitted by SetEmailTask.
				Intent intent = new Intent(ConversationsListActivity.this, EmailAccountActivity.class);
				startActivityForResult(intent, ACTIVITY_EMAIL);
			}
		}
	}
	
	/**
	 * Holder for a row's child views. It is stored as the row's tag, so recycled rows skip
	 * repeated findViewById lookups.
	 */
	final static class ConversationsListItemCache {
		public TextView convView;
		public TextView textView;
		public TextView newView;
		public TextView dateView;
		public ImageView imageView;
	}


	class ConversationsAdapter extends ArrayAdapter<ConversationDigest> {
		private final int avatarHeight, avatarWidth;

		public ConversationsAdapter(Context context, int textViewResourceId, List<ConversationDigest> objects) {
			super(context, textViewResourceId, objects);
			// Automatic notification is turned off. The list is refreshed by the single
			// notifyDataSetChanged call in UpdateTask.onPostExecute after the backing list is
			// refilled.
			setNotifyOnChange(false);
			Drawable defaultAvatar = app.getDefaultAvatar();
			// Contact photos are scaled to the default avatar's intrinsic size, so every row shows
			// an image of the same size.
			avatarHeight = defaultAvatar.getIntrinsicHeight();
			avatarWidth = defaultAvatar.getIntrinsicWidth();
		}

		@Override
			public View getView(int position, View convertView, ViewGroup parent) {
			ConversationsListItemCache cache;
			View v = convertView;

			// A null convertView means a new row must be inflated and its holder built. Otherwise
			// the holder is read back from the recycled row's tag.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.threadconversation, null);

				cache = new ConversationsListItemCache();
				cache.convView = (TextView) v.findViewById(R.id.TextViewThreadConversation);
				cache.textView = (TextView) v.findViewById(R.id.TextViewConversationMsg);
				cache.newView = (TextView) v.findViewById(R.id.TextViewNewMsg);
				cache.dateView = (TextView) v.findViewById(R.id.TextViewConversationDate);
				cache.imageView = (ImageView) v.findViewById(R.id.ImageViewPict);
				cache.imageView.setImageDrawable(app.getDefaultAvatar());
				v.setTag(cache);
			} else {
				cache = (ConversationsListItemCache)v.getTag();
			}

			ConversationDigest digest = getItem(position);
			if (digest != null) {
				cache.convView.setText(digest.getRealname());        
				// Group conversations always get the group avatar. Other conversations use the
				// contact photo when the app returns one, and the default avatar otherwise.
				if (digest.getCID().isGroup()) {
					cache.imageView.setImageDrawable(app.getDefaultGroupAvatar());
				} else {
					final Bitmap photo = app.getContactPhoto(digest.getSystemId());
					if (photo == null) {
						cache.imageView.setImageDrawable(app.getDefaultAvatar());
					} else {
						cache.imageView.setImageBitmap(BitmapUtils.scale(photo, avatarHeight, avatarWidth));						
					}
				}

				ConversationMessage msg = digest.getConversationLastMessage();
				int nbUnreadMessages = digest.countUnreadMessages();

				// Unread messages replace the preview with a count. Example: 1 uses the singular
				// string, while 3 uses the plural string with 3 formatted in.
				if (nbUnreadMessages > 0) {
					cache.newView.setVisibility(View.VISIBLE);
					cache.newView.setText(getString(nbUnreadMessages == 1 ? R.string.conversationsOneUnread : R.string.conversationsManyUnread, nbUnreadMessages));
					cache.textView.setVisibility(View.GONE);
				} else if (msg != null && msg.getMessage() != null) {
					cache.newView.setVisibility(View.GONE);
					cache.textView.setVisibility(View.VISIBLE);
				
					cache.textView.setText(Smileys.spanSmileysSkippingLinkify(msg.getMessage(), app.getResources(), ImageSpan.ALIGN_BOTTOM, Linkify.ALL));
				} else {
					cache.newView.setVisibility(View.GONE);
					cache.textView.setVisibility(View.VISIBLE);
					// The text is cleared explicitly, so a recycled row does not keep the previous
					// conversation's preview.
					cache.textView.setText("");
				}
					
				// Shows a relative time for the last message, or nothing when there is none.
				cache.dateView.setText(msg != null ? DateFormatUtils.getEstimatedDuration(getResources(), msg.getDate()) : "");

				v.invalidate();
			}

			return v;
		}
	}
	

	/* Most unread messages first, then most recent last message, then by name. */
	private  final Comparator<ConversationDigest> unreadComparator = new Comparator<ConversationDigest>(){		
			private static final int SORT_TYPE = -1;
			private static final int SORT_DES = -1;
			
			@Override
				public int compare(ConversationDigest leftDigest, ConversationDigest rightDigest){
				// Integer.compareTo sorts ascending, and multiplying by SORT_TYPE (-1) makes it
				// descending. Example: left with 2 unread and right with 5 gives -1 * -1 = 1, so
				// right comes first.
				int result = new Integer(leftDigest.countUnreadMessages()).compareTo(rightDigest.countUnreadMessages())*SORT_TYPE;
				if(result==0){
					// When unread counts tie, the later last-message date comes first, since
					// SORT_DES reverses the ascending Date order.
					result = leftDigest.getConversationLastMessage().getDate().compareTo(rightDigest.getConversationLastMessage().getDate()) * SORT_DES;
					if(result == 0){
						// As a final tie-break, names are compared in ascending natural String
						// order.
						result = leftDigest.getRealname().compareTo(rightDigest.getRealname());
					}
				}
				return result;
			}
		};

 /**
  * Loads and sorts the conversations off the UI thread, then swaps them into the shared list on
  * the UI thread.
  */
 private final class UpdateTask extends AsyncTask<String, String, List<ConversationDigest>> {
		
	 @Override
		 protected List<ConversationDigest> doInBackground(String... params) {
		 List<ConversationDigest> temp = app.getConversations();
		 // Sorting happens in the background, so large lists do not stall the UI.
		 Collections.sort(temp, unreadComparator);
		 return temp;
		 
	 }
		
	 @Override
		 protected void onPostExecute(final List<ConversationDigest> conversations) {

		 // Clearing and refilling only in onPostExecute means the adapter never sees a partly
		 // built list while the background work runs.
		 conversationsList.clear();
		 conversationsList.addAll(conversations);

		 conversationsAdapter.notifyDataSetChanged();

		 // display or hide empty conversation list note
		 View v = findViewById(R.id.LinearLayoutNoChat);
		 if(conversationsList.size() > 0) {
			 if (v != null) {
				 v.setVisibility(View.GONE);
			 }
		 }
		 else {
			 // When the lookup finds no empty-state view, it is created by inflating the ViewStub.
			 // Tapping it starts the new-conversation flow.
			 if (v == null) {
				 ViewStub stub = (ViewStub) findViewById(R.id.no_chat_stub);
				 v = stub.inflate();
				 v.setOnClickListener(new View.OnClickListener() {
						 public void onClick(View v) {
							 createConversation();
						 }
					 }
					 );
			 }
			 // Reached for every empty result, whether the view was just inflated or already
			 // existed.
			 v.setVisibility(View.VISIBLE);
		 }
	 }
 }
}
