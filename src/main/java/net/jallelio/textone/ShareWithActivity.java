/*
 * Lets the user pick a conversation to send the intent that launched this screen to. Without a
 * stored credential it shows an error dialog whose button opens the conversations list; otherwise
 * it lists the application's conversations sorted by real name, under a header row that, like the
 * new-message icon, opens NewConversationActivity. The launching intent is kept in initial and
 * passed as the "initial" extra to ConversationActivity, either for a chosen conversation or for
 * the CID returned by a new one. Every result that comes back finishes this screen.
 */
package net.jallelio.textone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.ConversationDigest;
import net.jallelio.textone.model.ConversationMessage;
import net.jallelio.textone.utils.BitmapUtils;
import net.jallelio.textone.utils.CIDUtils;
import net.jallelio.textone.utils.Smileys;

/**
 * Lets the user pick a conversation to share with
 * 
 */
public class ShareWithActivity extends Activity {
	protected static final int CONVERSATION = 0;
	protected static final int NEW_CONVERSATION = 1;
	private TextOneApplication app;
	private ConversationsAdapter conversationsAdapter;
	private List<ConversationDigest> conversationsList;
	private Intent initial;



	/**
	 * Plain String.compareTo, so ordering is by character values and case-sensitive: "Zoe" sorts
	 * before "adam".
	 */
	private final Comparator<ConversationDigest> realnameComparator = new Comparator<ConversationDigest>()
	{
		public int compare(final ConversationDigest a, final ConversationDigest b)
		{
			return a.getRealname().compareTo(b.getRealname());
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.share_with);
		if (customTitle)
		{
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
			                          R.layout.title);
		}

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getString(R.string.sharewithTitle));

		app = (TextOneApplication) getApplication();

		ListView list = (ListView) findViewById(R.id.conversations);

		// Initialize header part
		View inflate = getLayoutInflater().inflate(
			R.layout.share_with_header, null);
		// One listener shared by the header row and the new-message icon, so both start
		// NewConversationActivity with NEW_CONVERSATION.
		View.OnClickListener cl = new View.OnClickListener()
		{
			public void onClick(final View view)
			{
				Intent i = new Intent(ShareWithActivity.this, NewConversationActivity.class);
				startActivityForResult(i, NEW_CONVERSATION);
			}
		};
		inflate.setOnClickListener(cl);
		list.addHeaderView(inflate);

		if (!app.hasCredential())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.error));
			builder.setCancelable(true);
			builder.setMessage(getString(R.string.needLogging));
			// Without a credential no adapter or item listener is set; this button closes the
			// screen and opens the conversations list instead.
			builder.setPositiveButton("Ok",
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							ShareWithActivity.this.finish();
							Intent i = new Intent(ShareWithActivity.this, ConversationsListActivity.class);
							startActivity(i);
						}
					});
			builder.show();
		}
		else
		{
			// get active conversations
			conversationsList = app.getConversations();
			// The adapter is built on this same sorted list, and the click handler reads it by
			// position, so both see the same order.
			Collections.sort(conversationsList, realnameComparator);
			conversationsAdapter = new ConversationsAdapter(ShareWithActivity.this, R.layout.share_with, conversationsList);
			
			list.setAdapter(conversationsAdapter);

			// unpack initial state
			initialState(savedInstanceState, getIntent());

			list.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
				                        int pos, long id)
				{
					// Clicking the header is ignored here; the header has its own click listener.
					if (pos != 0)
					{
						// position 0 is the header view
						ConversationDigest digest = conversationsList.get(pos-1);

						Intent i = new Intent(ShareWithActivity.this, ConversationActivity.class);
						if (digest != null)
						{
							CIDUtils.put(i, digest.getCID());
						}
						// The launching intent travels whole as an extra, so the conversation
						// screen receives what is being shared.
						i.putExtra("initial", initial);
						startActivityForResult(i, CONVERSATION);
					}
				}
			});

			ImageButton b = (ImageButton) findViewById(R.id.new_message_icon);
			b.setOnClickListener(cl);
		}
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
	                                final Intent data)
	{
		// finish() runs first for every result. Returning from a chosen conversation always opens
		// the conversations list; a new conversation is opened only on RESULT_OK with a non-null
		// CID, so cancelling NewConversationActivity just closes this screen.
		super.onActivityResult(requestCode, resultCode, data);
		finish();
		if (requestCode == CONVERSATION)
		{
			Intent i = new Intent(this, ConversationsListActivity.class);
			startActivity(i);
		}
		else if (requestCode == NEW_CONVERSATION && resultCode == RESULT_OK)
		{
			CID cid = CIDUtils.get(data);
			Intent i = new Intent(this, ConversationActivity.class);
			if (cid != null)
			{
				CIDUtils.put(i, cid);
				i.putExtra("initial", initial);
				startActivity(i);
			}
		}
	}

	/**
	 * Stores the launching intent in initial, which both click paths forward as the "initial"
	 * extra.
	 */
	private void initialState(final Bundle savedInstanceState,
			final Intent intent)
	{
		if (savedInstanceState == null)
		{
			initial = intent;
		}
		else
		{
			// A recreated screen still has the launching intent, so what it shares is kept.
			initial = intent;
		}
	}
	
	/**
	 * Holds a row's views in its tag, so recycled rows skip the findViewById lookups.
	 */
	static final class ConversationsListItemCache
	{
		public TextView convView;
		public ImageView imageView;
		public TextView textView;
	}

	class ConversationsAdapter extends ArrayAdapter<ConversationDigest> {

		/**
		 * Target size for contact photos, copied from the default avatar's bounds; if that width
		 * is zero it is set once to 64 density-independent pixels square and reused by every row.
		 */
		Rect rect;
		

		public ConversationsAdapter(final Context context,
				final int textViewResourceId	, final List<ConversationDigest> objects)
		{
			super(context, textViewResourceId, objects);
			setNotifyOnChange(true);
			rect = app.getDefaultAvatar().copyBounds();
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			View v;
			final ConversationsListItemCache cache;

			// A new row gets the default avatar at once, so it shows an image before any photo is
			// set.
			if (convertView == null)
			{
				LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.share_with_item, null);
				cache = new ConversationsListItemCache();
				cache.convView = (TextView) v.findViewById(R.id.TextViewThreadConversation);
				cache.textView = (TextView) v.findViewById(R.id.TextViewConversationMsg);
				cache.imageView = (ImageView) v.findViewById(R.id.ImageViewPict);
				cache.imageView.setImageDrawable(app.getDefaultAvatar());
				v.setTag(cache);
			}
			else
			{
				v = convertView;
				cache = (ConversationsListItemCache) convertView.getTag();
			}

			final ConversationDigest digest = getItem(position);

			// A null item leaves the row's views as they are.
			if (digest != null)
			{
				// this is a conversation view
				cache.convView.setText(digest.getRealname());
				ConversationMessage msg = digest.getConversationLastMessage();

				if (digest.getCID().isGroup())
				{
					cache.imageView.setImageDrawable(app.getDefaultGroupAvatar());
				}
				else
				{
					// Groups always use the group avatar; single contacts look up a photo by
					// system id and fall back to the default avatar when none is found or scaling
					// throws.
					Bitmap b = app.getContactPhoto(digest.getSystemId());

					if (rect.width() == 0)
					{
						cache.imageView.invalidate();
						float scale = getContext().getResources().getDisplayMetrics().density;
						// The cast truncates: at density 1.5 the side is 96 pixels, at 2.0 it is
						// 128.
						int w = (int) (64.0 * scale);
						rect.set(0, 0, w, w);
					}

					if (b != null)
					{
						try
						{
							cache.imageView.setImageBitmap(BitmapUtils.scale(b,
								rect.width(), rect.height()));
						}
						catch (Exception e)
						{
							b = null;
						}

					}

					if (b == null)
					{
						cache.imageView
								.setImageDrawable(app.getDefaultAvatar());
					}
				}
				// The last message gets smiley images and links; with no message the text is
				// cleared, since a recycled row may still hold another conversation's text.
				if (msg != null)
				{
					cache.textView.setVisibility(View.VISIBLE);
					cache.textView.setText(Smileys.spanSmileysSkippingLinkify(
							msg.getMessage(), app.getResources(),
							ImageSpan.ALIGN_BOTTOM, Linkify.ALL));
				}
				else
				{
					cache.textView.setText("");
				}

				v.invalidate();
			}

			return v;
		}
	}
}
