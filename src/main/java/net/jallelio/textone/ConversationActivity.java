/*
 * Shows one conversation's message thread, keeps it current through the application's core
 * listener, and lets the user send text, smileys and pictures. Each refresh runs an UpdateTask
 * that loads up to `limit` messages off the UI thread and then, on the UI thread, rebuilds the
 * grouped list shared with the adapter and updates the history button, avatar, titles and menu.
 * Picture sending is a chain of activity results: the camera, a content picker or a shared image
 * stream leads to PhotoPreviewActivity, and its result is handed to SendTask. onCreate sets `cid`
 * before registering the listener and before the first update, because the callbacks, the menu and
 * UpdateTask all read it. onResume and onPause set `visible` and tell the application which
 * conversation has focus.
 */
package net.jallelio.textone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.jallelio.textone.core.TextOneCoreException;
import net.jallelio.textone.core.TextOneCoreListener;
import net.jallelio.textone.model.CID;
import net.jallelio.textone.model.ContactDigest;
import net.jallelio.textone.model.ConversationMessage;
import net.jallelio.textone.ui.FontFitTextView;
import net.jallelio.textone.utils.BubbleUtils;
import net.jallelio.textone.utils.CIDUtils;
import net.jallelio.textone.utils.Dialogs;
import net.jallelio.textone.utils.Dialogs.Item;
import net.jallelio.textone.utils.PhotoStorageUtils;
import net.jallelio.textone.utils.SmileyPopupWindow;
import net.jallelio.textone.utils.Smileys;

public class ConversationActivity extends Activity {
    /**
     * Identifier of the shown conversation, taken from the launching intent or built from its data
     * URI path; every listener callback compares a message's recipient against it.
     */
    private CID cid;
    /**
     * File URI the camera was told to write to; it is saved and restored with the instance state
     * so the CAMERA_PIC_REQUEST fallback can still find the picture after the activity is
     * recreated.
     */
    private Uri imageUri;

    private TextOneApplication app;

    private SmileyPopupWindow smileysPopup;

    /**
     * Request codes that tell the results apart in onActivityResult.
     */
    private static final int DISPLAY_CONTACT = 0;
    private static final int SELECT_PICTURE = 1;
    private static final int CAMERA_PIC_REQUEST = 2;
    private static final int PREVIEW_ACTIVITY = 3;

    /**
     * Name of the file in the external storage root that every camera capture writes to,
     * overwriting the previous capture.
     */
    private static final String TMP_PIC = ".tmp_pic.jpg";

    /**
     * Step by which the history window grows: limit starts at 30 and becomes 60 after one "load
     * history" click, 90 after two.
     */
    private static final int LIMIT_INCREMENT = 30;
    private int limit = LIMIT_INCREMENT;

    private ConversationWrapper conversation;

    private ConversationMessageAdapter conversationAdapter;

    /**
     * Backing list of the adapter; it is only cleared and refilled in UpdateTask.onPostExecute on
     * the UI thread, followed by notifyDataSetChanged.
     */
    private final List<GroupedMessagesWrapper> groupedMessages = new ArrayList<GroupedMessagesWrapper>();
    
    /**
     * True between onResume and onPause; decides whether an incoming message is marked read at
     * once.
     */
    private boolean visible = true;

    /**
     * Each call starts a new background load; the scroll flag travels with the result so
     * onPostExecute knows whether to jump to the newest message.
     */
    private void update(final boolean scroll) {
        UpdateTask task = new UpdateTask();
        task.execute(scroll);
    }

    /**
     * Registered in onCreate and removed in onDestroy; every callback ignores messages addressed
     * to another conversation. Received, enqueued and carbon-copied messages refresh and scroll to
     * the bottom, while sent and error events refresh without moving the list.
     */
    private final TextOneCoreListener listener = new TextOneCoreListener() {

        @Override
        public void messageReceived(ConversationMessage message) {
            if(cid != null && message.getTo().equals(cid)) {
           		// Messages that arrive while the activity is paused stay unread; only a visible
           		// conversation marks them read on arrival.
           		if(visible)
           			app.markMessageAsRead(message.getId());
                ConversationActivity.this.update(true);
            }
        }

        @Override
        public void messageEnqueued(ConversationMessage message) {
            if(cid != null && message.getTo().equals(cid)) {
                ConversationActivity.this.update(true);
            }
        }

        @Override
        public void messageSent(ConversationMessage message) {
            if(cid != null && message.getTo().equals(cid)) {
                ConversationActivity.this.update(false);
            }
        }

		@Override
		public void messageReceivedByCarbon(ConversationMessage message) {
			if(cid != null && message.getTo().equals(cid)) {
                ConversationActivity.this.update(true);
            }
		}

		@Override
		public void messageSentByCarbon(ConversationMessage message) {
			if(cid != null && message.getTo().equals(cid)) {
                ConversationActivity.this.update(true);
            }
		}

        @Override
        public void messageError(ConversationMessage message) {
            if(cid != null && message.getTo().equals(cid)) {
                ConversationActivity.this.update(false);
            }
        }

    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.conversation_menu, menu);
        updateMenu(menu);
        // Kept so that UpdateTask can refresh the item states after each load; it stays null until
        // the menu is first created.
        this.menu = menu;
        return true;
    }

    /**
     * Relies on the menu resource order: item 0 is link/unlink and item 1 is delete. Item 0 stays
     * disabled for group conversations and until the first load has set `conversation`; its title
     * then follows the first participant's linked state.
     */
    private void updateMenu(Menu menu) {
        MenuItem item = menu.getItem(0);
        item.setEnabled(false);
        if(cid != null && !cid.isGroup() &&
            conversation != null) {
            boolean linked = conversation.getParticipants().get(0).isLinked();
            item.setEnabled(true);
            item.setTitle(linked ? getString(R.string.conversationUnlinkContact) :
                                   getString(R.string.conversationLinkContact));
        }
        item = menu.getItem(1);
        item.setEnabled(cid != null);
    }

    private Menu menu = null;

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The link item toggles: an already linked contact gets an unlink confirmation, otherwise
        // ContactsListActivity is opened and its answer arrives in onActivityResult as
        // DISPLAY_CONTACT.
        switch (item.getItemId()) {
        case R.id.item_link_contact:
            if(!cid.isGroup() &&
               conversation != null) {
                final ContactDigest contact = conversation.getParticipants().get(0);
                if(contact.isLinked()) {
                    displayUnlinkUser(contact);
                } else {
                    displayContacts();
                }
            }
            return true;
        case R.id.item_delete_conversation:
            displayDeleteConversation(cid);
            return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The chosen contact comes back through onActivityResult with the DISPLAY_CONTACT request
     * code.
     */
    private void displayContacts() {
        Intent intent = new Intent(this, ContactsListActivity.class);
    	startActivityForResult(intent, DISPLAY_CONTACT);
    }

    /**
     * On confirmation the conversation is deleted, RESULT_OK is reported to the calling activity
     * and this activity finishes; cancel only closes the dialog.
     */
    private void displayDeleteConversation(final CID cid) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(getString(R.string.conversationDeleteConversationConfirm, cid))
    	       .setTitle(getString(R.string.conversationDeleteConversationConfirmTitle))
    	       .setCancelable(false)
    	       .setPositiveButton(getString(R.string.conversationDeleteConversationConfirmOk), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	        	   app.deleteConversation(cid);
    	        	   setResult(RESULT_OK);
    	        	   dialog.cancel();
    	        	   finish();
    	           }
    	       })
    	       .setNegativeButton(getString(R.string.conversationDeleteConversationConfirmCancel), new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
    }

    /**
     * After unlinking, a refresh without scrolling reloads the participant so the menu title
     * switches back to "link".
     */
    private void displayUnlinkUser(final ContactDigest contact) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.conversationUnlinkContactConfirm))
               .setTitle(getString(R.string.conversationUnlinkContactConfirmTitle))
               .setCancelable(false)
               .setPositiveButton(getString(R.string.conversationUnlinkContactConfirmOk), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       app.unlinkContact(contact.getJID(), contact.getSystemId());
                       update(false);
                       dialog.cancel();
                   }
               })
               .setNegativeButton(getString(R.string.conversationUnlinkContactConfirmCancel), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled picker or camera, are ignored
        // entirely.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == DISPLAY_CONTACT) {
            	if(data != null) {
            	    Bundle bundle = data.getExtras();
            	    if(bundle != null) {
                        // ContactsListActivity returns the chosen contact under the "linkName" and
                        // "linkUID" extras, and both are linked to the current conversation.
                        String username = bundle.getString("linkName");
            	        String uid = bundle.getString("linkUID");
            	        app.linkContact(cid, username, uid);
            	        update(false);
            	    }
            	}
            } else if (requestCode == SELECT_PICTURE) {
                // A file URI goes straight to the preview with a MIME type derived from the file;
                // any other URI is queried in MediaStore for orientation and MIME type, and if the
                // query gives no row nothing is shown.
                Uri currImageURI = data.getData();
                if ("file".equals(currImageURI.getScheme())) {
                	Intent intent = new Intent(this, PhotoPreviewActivity.class);
        	        intent.setData(currImageURI);
    	            intent.putExtra("mime", PhotoStorageUtils.getMimeForFile(currImageURI));
                	startActivityForResult(intent, PREVIEW_ACTIVITY);
                } else {
                    String proj[] = { MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.MIME_TYPE };
                    Cursor imgCursor = managedQuery(currImageURI, proj, null, null, null);
                    if(imgCursor != null && imgCursor.moveToFirst()) {
                        int orientation = imgCursor.getInt(imgCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
                        String mime = imgCursor.getString(imgCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
                	    Intent intent = new Intent(this, PhotoPreviewActivity.class);
            	        intent.setData(currImageURI);
            	        intent.putExtra("orientation", orientation);
                        intent.putExtra("mime", mime);
                	    startActivityForResult(intent, PREVIEW_ACTIVITY);
                    }
                }
            } else if (requestCode == CAMERA_PIC_REQUEST) {
                // The camera's returned URI is preferred when it has a MediaStore row; this local
                // imageUri hides the field only inside the block, so the fallback below uses the
                // field set when the camera was started.
                if(data != null && data.getData() != null) {
                    Uri imageUri = data.getData();
                    Intent intentPreview = buildPreviewIntent(imageUri);
                    if(intentPreview != null) {
                        startActivityForResult(intentPreview, PREVIEW_ACTIVITY);
                        return;
                    }
                }
                // Fall back to the file the camera was asked to write to
                if(imageUri != null) {
                    // The saved file carries no MediaStore orientation, so 0 is passed.
                    Intent intent = new Intent(this, PhotoPreviewActivity.class);
            	    intent.setData(imageUri);
            	    intent.putExtra("orientation", 0);
            	    intent.putExtra("mime", PhotoStorageUtils.getMimeForFile(imageUri));
            	    startActivityForResult(intent, PREVIEW_ACTIVITY);
                }
            } else if (requestCode == PREVIEW_ACTIVITY) {
                // The preview returns the caption, the image bytes and their MIME type, which go
                // to SendTask as one message.
                if(data != null) {
            	    Bundle bundle = data.getExtras();
            	    if(bundle != null) {
            	        String message = bundle.getString("message");
            	        byte[] attachment = bundle.getByteArray("image");
            	        String mime = bundle.getString("mime");
                        sendMessage(message, attachment, mime);
            	    }
            	}
            }
        }
    }

    /**
     * This returns null when the URI has no MediaStore row or can't be queried, and the caller
     * then falls back to the saved file URI. The preview gets a URI rebuilt from the row's _ID
     * under the external images table, not the URI the camera returned.
     */
    private Intent buildPreviewIntent(Uri imageUri) {
        // _ID is included so the preview URI can be rebuilt under the external images table.
        String proj[] = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.MIME_TYPE };
        Cursor imgCursor = managedQuery(imageUri, proj, null, null, null);
        if(imgCursor != null && imgCursor.moveToFirst()) {
            String imgID = imgCursor.getString(imgCursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    imgID);
    	    Intent intent = new Intent(this, PhotoPreviewActivity.class);
	        intent.setData(uri);
            int orientation = imgCursor.getInt(imgCursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
            intent.putExtra("orientation", orientation);
            String mime = imgCursor.getString(imgCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
            intent.putExtra("mime", mime);
	        return intent;
        }
        return null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The camera app may cause this activity to be destroyed while it is in front, so the
        // output URI must outlive the instance.
        outState.putParcelable("imageUri", imageUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        imageUri = (Uri)savedInstanceState.getParcelable("imageUri");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (TextOneApplication) this.getApplication();

        // Without a CID in the intent, one is built from the data URI path minus its leading
        // slash, e.g. "/abc" becomes "abc".
        cid = CIDUtils.get(getIntent());
        Uri path = getIntent().getData();
        if(cid == null && path != null) {
            try {
                // An invalid participant makes newCID throw, and the activity finishes before any
                // layout is set or listener registered.
                cid = app.newCID(path.getPath().substring(1));
            } catch (TextOneCoreException e) {
                Log.e(getClass().getSimpleName(), "Conversation has invalid participant, conversation can't be created.", e);
                finish();
                return;
            }
        }

        // requestWindowFeature has to come before setContentView; the custom title layout is
        // applied only if the feature was granted.
        boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.conversation);
        if (customTitle) {
            getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title_conversation);
        }

        conversationAdapter = new ConversationMessageAdapter(this,
                R.layout.threadmessage, groupedMessages);

        ListView list = (ListView) findViewById(R.id.thread);

        // The header holds the load-history button; it is added before setAdapter, which older
        // platform versions require for header views.
        View header = getLayoutInflater().inflate(R.layout.conversation_header, null);
        list.addHeaderView(header);

        list.setAdapter(conversationAdapter);
        // Stacking from the bottom keeps the newest messages in view; transcript mode is off
        // because UpdateTask scrolls explicitly with setSelection.
        list.setStackFromBottom(true);
        list.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        list.setChoiceMode(ListView.CHOICE_MODE_NONE);
        list.setItemsCanFocus(false);

        // A share intent can be forwarded in the "initial" extra; it is handled after
        // setContentView because handleIntent looks up the text box.
        Intent initial = getIntent().getParcelableExtra("initial");
        handleIntent(initial);

        // The listener is registered before the first load so no message event between the two is
        // missed.
        app.addListener(listener);

        update(true);

        smiley();

        final Button loadHistoryButton = (Button) header.findViewById(R.id.load_history_message);
        // Hidden until an update finds more messages than the current limit.
        loadHistoryButton.setVisibility(View.GONE);
        loadHistoryButton.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Widens the window by LIMIT_INCREMENT and reloads without scrolling, so the list
                // is not pulled back to the newest message.
                ConversationActivity.this.limit += LIMIT_INCREMENT;
                ConversationActivity.this.update(false);
            }
        });

        ImageButton cameraButton = (ImageButton) findViewById(R.id.camera);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog items are handled by position: 0 takes a photo, 1 picks an image
                // through a content chooser, 2 opens the conversation's gallery.
                ArrayAdapter<Item> adapter = Dialogs.buildTakePictureMenuAdapter(ConversationActivity.this);
                Builder builder = new AlertDialog.Builder(ConversationActivity.this);
                builder.setTitle(R.string.takePictureTitle);
                builder.setAdapter(adapter , new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch(item) {
                        case 0:
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
                            // The camera writes to the fixed TMP_PIC file, and its URI is
                            // remembered in the field for the fallback in onActivityResult.
                            File photo=new File(Environment.getExternalStorageDirectory(), TMP_PIC);
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                            imageUri = Uri.fromFile(photo);
                            startActivityForResult(cameraIntent, CAMERA_PIC_REQUEST); 
                            break;
                        case 1:
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            startActivityForResult(Intent.createChooser(intent, getString(R.string.selectPicture)), SELECT_PICTURE);
                            break;
                        case 2:
                    	    Intent intentGallery = new Intent(ConversationActivity.this, GalleryActivity.class);
                    	    intentGallery.putExtra("cid", cid.toString());
                            startActivity(intentGallery);
                            break;
                        }                        
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        EditText msg = (EditText) findViewById(R.id.ThreadTextEdit);
        // Any focus change or tap in the text box closes the smiley popup so it does not cover the
        // keyboard.
        msg.setOnFocusChangeListener(new OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                hideSmileysPopup();
            }
        });

        msg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                hideSmileysPopup();
            }
        });

        msg.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideSmileysPopup();
                // IME_NULL is the action reported for the Enter key; in landscape or undefined
                // orientation the soft keyboard is hidden before sending.
                if(actionId == EditorInfo.IME_NULL) {
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_UNDEFINED ||
                        getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(findViewById(R.id.ThreadTextEdit).getWindowToken(), 0);
                    }
                    sendMessage();
                    return true;
                }
                return false;
            }
        });

        ImageButton sendButton = (ImageButton) findViewById(R.id.ThreadSend);
        sendButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Same keyboard handling as the Enter path: the soft keyboard is hidden only in
                // landscape or undefined orientation.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_UNDEFINED ||
                    getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(findViewById(R.id.ThreadTextEdit).getWindowToken(), 0);
                }
                sendMessage();
            }
        });

        // Slides the group band in from 100 pixels above; the band is made visible before the
        // animation starts so the slide can be seen, and the show button disappears when it ends.
        final ImageButton showButton = (ImageButton) findViewById(R.id.show);
        showButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                final RelativeLayout groupBand = (RelativeLayout) findViewById(R.id.group_band);
                Animation showAnimation = new TranslateAnimation(0, 0, -100, 0);
                showAnimation.setDuration(200);
                showAnimation.setAnimationListener(new AnimationListener() {
                    public void onAnimationStart(Animation animation) {
                    }
                    public void onAnimationEnd(Animation animation) {
                        groupBand.setVisibility(View.VISIBLE);
                        showButton.setVisibility(View.GONE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                groupBand.setVisibility(View.VISIBLE);
                groupBand.startAnimation(showAnimation);
            }
        });

        final RelativeLayout groupBand = (RelativeLayout) findViewById(R.id.group_band);
        // Shared by the hide button and the automatic hide: it slides the band up by 100 pixels,
        // then sets it GONE and brings back the show button.
        final Animation hideAnimation = new TranslateAnimation(0, 0, 0, -100);
        hideAnimation.setDuration(200);
        hideAnimation.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                groupBand.setVisibility(View.GONE);
                showButton.setVisibility(View.VISIBLE);
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });

        ImageButton hide = (ImageButton) findViewById(R.id.hide);
        hide.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The offset has to be reset because the automatic hide at the end of onCreate
                // left it at 5000 ms.
                hideAnimation.setStartOffset(0);
                groupBand.startAnimation(hideAnimation);
            }
        });

        // Slide the group band away automatically after five seconds
        hideAnimation.setStartOffset(5000);
        groupBand.startAnimation(hideAnimation);
    }

    /**
     * Only ACTION_SEND is handled: an image stream goes to the preview, a text stream appends
     * EXTRA_TEXT to the text box, a video stream is dropped, and a send with only EXTRA_TEXT
     * appends that text.
     */
    private void handleIntent(Intent intent) {
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if (Intent.ACTION_SEND.equals(intent.getAction()) && extras != null) {
                if (extras.containsKey(Intent.EXTRA_STREAM)) {
                    Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
                    if (uri != null) {
                        if (intent.getType().startsWith("image/")) {
                    	    Intent i = new Intent(this, PhotoPreviewActivity.class);
                    	    i.setData(uri);
                    	    i.putExtra("orientation", 0);
                    	    i.putExtra("mime", intent.getType());
                    	    startActivityForResult(i, PREVIEW_ACTIVITY);
                        } else if (intent.getType().startsWith("video/")) {
                            // Shared videos are ignored
                        } else if (intent.getType().startsWith("text/")) {
                            EditText msg = (EditText) findViewById(R.id.ThreadTextEdit);
                            Editable text = msg.getText();
                            CharSequence txt = extras.getCharSequence(Intent.EXTRA_TEXT);
                            if(txt != null) {
                                text.append(txt);
                            }
                        }
                    }
                } else if (extras.containsKey(Intent.EXTRA_TEXT)) {
                    EditText msg = (EditText) findViewById(R.id.ThreadTextEdit);
                    Editable text = msg.getText();
                    text.append(extras.getCharSequence(Intent.EXTRA_TEXT));
                }
            }
        }
    }

    /**
     * The emoticon button toggles the popup: a tap while it shows closes it, otherwise it opens.
     */
    private void smiley() {
        ImageButton emo = (ImageButton) findViewById(R.id.ImageButtonEmo);
        emo.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if(isSmileysPopupShowing()) {
                    hideSmileysPopup();
                } else {
                    showSmileysPopup();
                }
            }
        });
    }

    /**
     * The reference is dropped after dismissing, so the next show builds a fresh popup.
     */
    private void hideSmileysPopup() {
        if(isSmileysPopupShowing()) {
            smileysPopup.dismiss();
            smileysPopup = null;
        }
    }

    private boolean isSmileysPopupShowing() {
        return smileysPopup != null && smileysPopup.isShowing();
    }

    /**
     * Called from the popup's smiley views; the view tag holds the smiley text, which is turned
     * into image spans. An empty box gets it appended, otherwise it is inserted at the cursor.
     */
    public void smileyHandler(View target) {
        EditText msg = (EditText) findViewById(R.id.ThreadTextEdit);
        Editable text = msg.getText();

        if(text.length()==0)
            text.append(Smileys.spanSmileysSkippingLinkify((String) target.getTag(),  getResources(), ImageSpan.ALIGN_BOTTOM, msg.getAutoLinkMask()));
        else
            text.insert(msg.getSelectionStart(), Smileys.spanSmileysSkippingLinkify((String) target.getTag(),  getResources(), ImageSpan.ALIGN_BOTTOM, msg.getAutoLinkMask()));

        hideSmileysPopup();
        msg.requestFocus();
    }

    private void showSmileysPopup() {
        if(!isSmileysPopupShowing()) {
            // The popup is anchored to the emoticon button and sized to its content.
            smileysPopup = new SmileyPopupWindow(this, findViewById(R.id.ImageButtonEmo), SmileyPopupWindow.BUBBLE_BOTTOM);
            smileysPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            smileysPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
            smileysPopup.show();
        }
    }

    /**
     * The first Back press while the popup shows only closes it and is consumed; repeated presses
     * and Back without a popup reach the normal handling, which leaves the activity.
     */
    @Override
    public boolean dispatchKeyEvent (KeyEvent event) {
        boolean permitAction = true;

        switch(event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            if(event.getRepeatCount() == 0) {
                if(isSmileysPopupShowing()) {
                    hideSmileysPopup();
                    permitAction = false;
                }
            }
            break;
        }

        if(permitAction) {
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    /**
     * Used for the preview's result, where the caption may be accompanied by an image attachment.
     */
    private void sendMessage(String message, byte[] attachment, String mimeType) {
        SendTask sendTask = new SendTask();
        sendTask.execute(message, attachment, mimeType);
    }

    private void sendMessage() {
        EditText messageTextbox = (EditText) findViewById(R.id.ThreadTextEdit);
        // The text is trimmed, so whitespace-only input is not sent; the box is cleared as soon as
        // the task starts, before the send finishes.
        String message = messageTextbox.getText().toString().trim();

        if(message.length() >= 1) {
            hideSmileysPopup();
            SendTask sendTask = new SendTask();
            sendTask.execute(message, null, null);
            messageTextbox.setText("");
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing focus and unregistering the listener here ends the event callbacks that
        // onCreate started.
        app.setConversationOnFocus(null);
        app.removeListener(listener);
        imageUri = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Opening the conversation cancels all of this application's notifications, then marks
        // this conversation as focused.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        app.setConversationOnFocus(cid);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Focus is cleared and visible set to false, so messages arriving while paused stay
        // unread.
        app.setConversationOnFocus(null);
        visible = false;
    }

    /**
     * Called from layout views: inserts the clicked view's text at the cursor, or appends it when
     * the box is empty.
     */
    public void clickHandler(View target) {
        EditText msg = (EditText) findViewById(R.id.ThreadTextEdit);
        Editable text = msg.getText();

        if(text == null || text.length() == 0)
            text.append(((TextView) target).getText());
        else
            text.insert(msg.getSelectionStart(), ((TextView) target).getText());

    }

    /**
     * Asks the application to reconnect, passing false.
     */
    public void reconnectHandler(View target) {
        ((TextOneApplication) this.getApplicationContext()).reconnect(false);
    }

    /**
     * Opens the gallery for the conversation, passing the uid stored in the clicked view's
     * R.id.uid tag.
     */
    public void polaroidHandler(View target) {
        Intent intent = new Intent(this, GalleryActivity.class);
        intent.putExtra("uid", (String) target.getTag(R.id.uid));
        intent.putExtra("cid", cid.toString());
        startActivity(intent);
    }

    /**
     * Rows reuse recycled views when offered, and BubbleUtils fills each one from a
     * grouped-message entry, told whether the conversation is a group.
     */
    class ConversationMessageAdapter extends ArrayAdapter<GroupedMessagesWrapper>  {
        public ConversationMessageAdapter(Context context, int textViewResourceId,
                List<GroupedMessagesWrapper> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = BubbleUtils.inflate(getContext());
            }
            BubbleUtils.fill((LinearLayout) convertView, getItem(position), cid.isGroup());
            return convertView;
        }
    }
    
    /**
     * onPostExecute only receives the background result, so the scroll flag from update() is
     * carried along with the loaded conversation.
     */
    private static final class UpdateTaskResult {
        final ConversationWrapper conversation;
        final boolean scroll;

        public UpdateTaskResult(ConversationWrapper conversation, boolean scroll) {
            this.conversation = conversation;
            this.scroll = scroll;
        }
    }

    private class UpdateTask extends AsyncTask<Object, String, UpdateTaskResult> {

        @Override
        protected UpdateTaskResult doInBackground(Object... params) {
            // Runs off the UI thread and reads cid and limit as they are at that moment; params[0]
            // is the scroll flag passed by update().
            return new UpdateTaskResult(app.getConversation(cid, limit), (Boolean)params[0]);
        }

        @Override
        protected void onPostExecute(UpdateTaskResult result) {
            // Runs on the UI thread, so the shared list, views and menu can be changed here.
            conversation = result.conversation;

            groupedMessages.clear();
            groupedMessages.addAll(conversation.getGroupedMessages());

            int count = result.conversation.getTotalCount();

            final Button loadHistoryButton = (Button) findViewById(R.id.load_history_message);
            // With 45 messages in total and limit 30 the button shows; after one click the limit
            // is 60 and it hides.
            loadHistoryButton.setVisibility(count > limit ? View.VISIBLE : View.GONE);

            conversationAdapter.notifyDataSetChanged();

            ImageView avatar = (ImageView) findViewById(R.id.avatar);
            if(cid.isGroup()) {
                avatar.setImageResource(R.drawable.avatar_group_small);
            } else {
            	// For a one-to-one conversation, the first participant's contact photo is used
            	// when available, with padding; otherwise the default small avatar without
            	// padding.
            	Bitmap photo = app.getContactPhoto(conversation.getParticipants().get(0).getSystemId());
            	if(photo != null) {
                    avatar.setPadding(5, 0, 9, 0);
            		avatar.setImageBitmap(photo);
            	} else {
                    avatar.setPadding(0, 0, 0, 0);
            		avatar.setImageResource(R.drawable.avatar_small);
            	}
            }

            FontFitTextView title = (FontFitTextView) findViewById(R.id.title);
            // Group conversations get a generic title string, while the participant line always
            // shows the conversation's name.
            title.setText(cid.isGroup() ? getString(R.string.conversationTitle) : conversation.getName());

            TextView participants = (TextView) findViewById(R.id.participant);
            participants.setText(conversation.getName());

            // The menu exists only after onCreateOptionsMenu, so the first loads may finish before
            // it can be refreshed.
            if(menu != null) {
                updateMenu(menu);
            }

            if(result.scroll) {
                ListView list = (ListView) findViewById(R.id.thread);
                // Selecting the position given by the total message count moves the list toward
                // its newest row.
                list.setSelection(count);
            }
        }
    }

    /**
     * The exception is returned instead of thrown so that onPostExecute, on the UI thread, can
     * show the error dialog.
     */
    private final class SendTask extends AsyncTask<Object, String, TextOneCoreException> {

        @Override
        protected TextOneCoreException doInBackground(Object... params) {
            try {
                // Parameters arrive in the order message, attachment, MIME type; text-only sends
                // pass null for the last two.
                app.sendMessage(cid, (String) params[0], (byte[]) params[1], (String) params[2]);

                return null;
            } catch (TextOneCoreException e) {
                return e;
            }
        }

        @Override
        protected void onPostExecute(TextOneCoreException result) {
            if(result != null) {
                Dialogs.displayError(ConversationActivity.this, getString(R.string.conversationSendMessageFailed), 0);
            }
        }
    }
}
