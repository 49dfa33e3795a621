/*
 * Builds and refills the view for one grouped-message row, in a view-holder style. inflate creates
 * a row once, pre-inflates the polaroid, incoming and outgoing layouts with their photo stubs, and
 * caches each child it later touches as a tag keyed by a resource id. fill clears the row and
 * re-adds only what a GroupedMessagesWrapper needs, in the fixed order date, attachment-only
 * photo, incoming bubble, outgoing bubble. The tags on the row and those on the incoming and
 * outgoing containers are separate maps, so R.id.photo names a different ImageView depending on
 * which view it is read from.
 */
package net.jallelio.textone.utils;

import android.content.Context;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import net.jallelio.textone.GroupedMessagesWrapper;
import net.jallelio.textone.R;

public class BubbleUtils {

	/**
	 * Returns the row LinearLayout, and the caller must pass this same view to fill, since fill
	 * finds every part through the tags set here. The detached layouts are inflated with a null
	 * parent so that fill can attach them only when they are needed.
	 */
	public static View inflate(final Context context) {
		// row container holding the date, the photo and the message bubbles
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService
				(Context.LAYOUT_INFLATER_SERVICE); 
		LinearLayout view = (LinearLayout) inflater.inflate
				(R.layout.threadmessage, null);
		
		// ********  Date  *********
		view.setTag(R.id.date, view.findViewById(R.id.date));
		
		// ********  Loaded Picture  *********
		RelativeLayout photo_polaroid = 
				(RelativeLayout) inflater.inflate(R.layout.photo_polaroid, null);
		// Kept under its layout id so fill can attach the whole polaroid; the polaroid's children
		// are cached on the row, not on the polaroid itself.
		view.setTag(R.layout.photo_polaroid, photo_polaroid);
		view.setTag(R.id.photo, photo_polaroid.findViewById(R.id.photo));
		view.setTag(R.id.button_photo, 
				photo_polaroid.findViewById(R.id.button_photo));		
		view.setTag(R.id.button_photo, 
				photo_polaroid.findViewById(R.id.button_photo));		
		view.setTag(R.id.author, 
				photo_polaroid.findViewById(R.id.author));
		view.setTag(R.id.button_resend, 
				photo_polaroid.findViewById(R.id.button_resend));
		view.setTag(R.id.button_error, 
				photo_polaroid.findViewById(R.id.button_error));
		
		// ********  Incoming Text  ********
		RelativeLayout incoming_message_l = 
				(RelativeLayout) inflater.inflate(R.layout.incoming_message, null);
		view.setTag(R.layout.incoming_message, incoming_message_l);
		View incoming_message = incoming_message_l.findViewById(R.id.incoming_message);
		view.setTag(R.id.incoming_message, 
				incoming_message);
		view.setTag(R.id.photo_stub, 
				incoming_message_l.findViewById(R.id.photo_stub));
		view.setTag(R.id.bubble_author, 
				incoming_message.findViewById(R.id.bubble_author));
		
		// ********  Loading Picture  ********
		ViewStub photo_stub = (ViewStub) incoming_message_l.findViewById(R.id.photo_stub);
        // The stub is inflated at once, and ViewStub.inflate puts the resulting layout in the
        // stub's place. The layout is then cached on incoming_message_l under the stub id, so
        // fillIncoming can detach it and re-add it for each message.
        RelativeLayout incoming_photo = (RelativeLayout) photo_stub.inflate();
        // These tags sit on incoming_message_l, not on the row, so they do not clash with the
        // polaroid's R.id.photo, R.id.button_photo and R.id.author tags on the row.
        incoming_message_l.setTag(R.id.photo_stub, incoming_photo);
        incoming_message_l.setTag(R.id.photo, incoming_photo.findViewById(R.id.photo));
        incoming_message_l.setTag(R.id.button_photo, 
				incoming_photo.findViewById(R.id.button_photo));
        incoming_message_l.setTag(R.id.author, incoming_photo.findViewById(R.id.author));
        
        // ********  Outgoing Text  ********
        RelativeLayout outgoing_message_l = 
        		(RelativeLayout) inflater.inflate(R.layout.outgoing_message, null);
		view.setTag(R.layout.outgoing_message, 
				outgoing_message_l);
        view.setTag(R.id.outgoing_message, 
        		outgoing_message_l.findViewById(R.id.outgoing_message));
		view.setTag(R.id.outgoing_message_top, 
				outgoing_message_l.findViewById(R.id.outgoing_message_top));
        view.setTag(R.id.outgoing_message_bottom, 
        		outgoing_message_l.findViewById(R.id.outgoing_message_bottom));
        view.setTag(R.id.outgoing_message_center, 
        		outgoing_message_l.findViewById(R.id.outgoing_message_center));
		
        
	    // Same eager stub inflation as on the incoming side, with the photo layout and its
	    // children cached on outgoing_message_l.
	    ViewStub opt_photo_stub = (ViewStub) outgoing_message_l.findViewById(R.id.photo_stub);
        RelativeLayout outgoing_photo = (RelativeLayout) opt_photo_stub.inflate();
        outgoing_message_l.setTag(R.id.photo_stub, outgoing_photo);
        outgoing_message_l.setTag(R.id.photo, outgoing_photo.findViewById(R.id.photo));
        outgoing_message_l.setTag(R.id.button_photo, outgoing_photo.findViewById(R.id.button_photo));
        outgoing_message_l.setTag(R.id.author, outgoing_photo.findViewById(R.id.author));

        return view;
	}
	
	/**
	 * isGroup decides whether author names are shown; the order of the four fill calls sets the
	 * vertical order of the pieces in the row.
	 */
	public static void fill(final LinearLayout view, final GroupedMessagesWrapper gm,
			final boolean isGroup) {
		// Every cached view may have only one parent, and addView throws for a view that already
		// has one, so all pieces are detached before being re-added.
		view.removeAllViews();
		fillDate(view, gm);
		fillPhoto(view, gm, isGroup);
		fillIncoming(view, gm, isGroup);
		fillOutgoing(view, gm);
	}
	
	private static void fillDate(final LinearLayout view, final GroupedMessagesWrapper gm) {
		// The date header appears only for wrappers flagged to show time, formatted as short date
		// and time in the default locale.
		if( gm.isShowTime() ) {
			TextView date = (TextView) view.getTag(R.id.date); 
			date.setText(DateFormatUtils.getFullFormat(gm.getDate())); 
			view.addView(date);
		}
	}

	private static void fillPhoto(final LinearLayout view, final GroupedMessagesWrapper gm,
			final boolean isGroup) {	
		// Only groups with an attachment and no text use the standalone polaroid; groups with text
		// show the picture inside their bubble instead.
		if(gm.hasAttachment() && gm.hasEmptyText()){
			RelativeLayout photo_polaroid = (RelativeLayout) view.getTag(R.layout.photo_polaroid);			
			if (gm.isIncoming()) {
				// Incoming photos sit at the left and outgoing ones at the right, with 30 px
				// padding on that side and 20 px below.
				photo_polaroid.setGravity(Gravity.LEFT);
				photo_polaroid.setPadding(30, 0, 0, 20);				
			} else {
				photo_polaroid.setGravity(Gravity.RIGHT);
				photo_polaroid.setPadding(0, 0, 30, 20);
			}
			// set photo and resend/error button
			ImageView photo = (ImageView) view.getTag(R.id.photo);
			photo.setImageBitmap(gm.getBitmap());
			TextView author = (TextView) view.getTag(R.id.author);
			// The sender name appears only for incoming messages in a group; it is cleared
			// otherwise because the reused TextView may still hold an earlier name.
			if (isGroup && gm.isIncoming()) {
				author.setText(gm.getRealname());
			} else {
				author.setText("");
			}
			ImageButton button_photo = (ImageButton) view.getTag(R.id.button_photo);
			// The attachment id is stored on the button under R.id.uid, so the attachment can be
			// identified from the button alone.
			button_photo.setTag(R.id.uid, gm.getAttachmentID());
			// add to the view
			view.addView(photo_polaroid);	
			
			ImageButton button_resend = 
					(ImageButton) view.getTag(R.id.button_resend);
			ImageButton button_error = 
					(ImageButton) view.getTag(R.id.button_error);
			// Status is read from message 0 only, and the error state wins over sending; incoming
			// photos never show either button. Both visibilities are set on every fill because the
			// buttons are reused.
			if (!gm.isIncoming() && gm.isError(0)) {
				button_error.setVisibility(View.VISIBLE);
				button_resend.setVisibility(View.GONE);
			} else {
				button_error.setVisibility(View.GONE);
				if (!gm.isIncoming() && gm.isSending(0)) {
					button_resend.setVisibility(View.VISIBLE);
				} else {
					button_resend.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private static void fillIncoming(final LinearLayout view, final GroupedMessagesWrapper gm,
			final boolean isGroup) {
		// this is the parent container for the whole message (if something to display)
		RelativeLayout incoming_message_l = 
				(RelativeLayout) view.getTag(R.layout.incoming_message);

		/* this is the subcontainer for the text elements and the bubble author */
		LinearLayout incoming_message = 
				(LinearLayout) view.getTag(R.id.incoming_message);
		// Resets the reused bubble: the 250 minimum width left by an earlier attachment row, and
		// the text views from the previous fill.
		incoming_message.setMinimumWidth(0);
		incoming_message.removeAllViews();

		// removing/adding photo_stub on this container, it is lazy loaded
		incoming_message_l.removeView((View) incoming_message_l.getTag(R.id.photo_stub));
		
		// text message display
		if (gm.isIncoming() && !gm.hasEmptyText()) {
			// Attached only for incoming groups with text; the photo layout, detached just above,
			// is re-added below only when there is an attachment.
			view.addView(incoming_message_l);
			final int color = gm.getColor();
			TextView message = createIncomingText(incoming_message);
			message.setText(Smileys.spanSmileysSkippingLinkify(gm.getMessage(0),
					incoming_message.getResources(), ImageSpan.ALIGN_BASELINE,
					message.getAutoLinkMask()));
			message.setTextColor(color);
			// createIncomingText finds R.id.message anywhere in the bubble, so each filled
			// TextView takes its index as its id. Otherwise the next lookup would return the first
			// message again. With three messages the ids become 0, 1, 2, and each lookup finds
			// only the newly inflated view.
			message.setId(0);
			// Each message after the first is preceded by a divider, so n messages give n-1
			// dividers.
			for (int i = 1; i < gm.getMessageCount(); ++i) {
				createIncomingSeparator(incoming_message);
				TextView nextMessage = createIncomingText(incoming_message);
				nextMessage.setText(Smileys.spanSmileysSkippingLinkify(gm.getMessage(i),
						incoming_message.getResources(), ImageSpan.ALIGN_BASELINE,
						nextMessage.getAutoLinkMask()));
				nextMessage.setTextColor(color);
				nextMessage.setId(i);
			}

			// author display
			if (isGroup && gm.isIncoming() && !gm.hasEmptyText() && !gm.hasAttachment()) {
				final TextView bubble_author = 
						(TextView) view.getTag(R.id.bubble_author);
				bubble_author.setText(gm.getRealname());
				bubble_author.setTextColor(gm.getAuthorColor());
				incoming_message.addView((View) view.getTag(R.id.bubble_author));
			}
		
			// picture display
			if (gm.isIncoming() && gm.hasAttachment()) {
				// The photo layout is centred below the text with 20 px bottom padding, and the
				// bubble is held to at least 250 px wide so it matches the picture.
				RelativeLayout incoming_photo = (RelativeLayout) incoming_message_l.getTag(R.id.photo_stub);
				incoming_photo.setGravity(Gravity.CENTER_HORIZONTAL);
				incoming_photo.setPadding(0, 0, 0, 20);
				incoming_message.setMinimumWidth(250);
				incoming_message_l.addView(incoming_photo);
	        	ImageView incoming_photo_photo = (ImageView) incoming_message_l.getTag(R.id.photo);
	        	incoming_photo_photo.setImageBitmap(gm.getBitmap());
	        	TextView author = (TextView) incoming_message_l.getTag(R.id.author);
	        	if( isGroup && !gm.hasEmptyText() ) {
	        		author.setText(gm.getRealname());
	        	} else {
	        		author.setText("");
	        	}
	        	ImageButton button_photo = (ImageButton) incoming_message_l.getTag(R.id.button_photo);
	        	button_photo.setTag(R.id.uid, gm.getAttachmentID());
			}
		}
	}
	
	private static void fillOutgoing(final LinearLayout view, final GroupedMessagesWrapper gm) {
		// container of the whole message
        RelativeLayout outgoing_message_l = 
        		(RelativeLayout) view.getTag(R.layout.outgoing_message);
        
        // container of the only text message (no picture)
        TableLayout outgoing_message = 
        		(TableLayout) view.getTag(R.id.outgoing_message);
		// Clears the rows from the previous fill; the top and bottom framing views are re-added
		// below, around the message rows.
		outgoing_message.removeAllViews();
		
		// removing/adding photo_stub on this container, it is lazy loaded
		outgoing_message_l.removeView((View) outgoing_message_l.getTag(R.id.photo_stub));
		
		// text message display
		if(!gm.isIncoming() && !gm.hasEmptyText()) {
			view.addView(outgoing_message_l);
			outgoing_message.addView((View) view.getTag(R.id.outgoing_message_top));
			ImageView center = 
					(ImageView) view.getTag(R.id.outgoing_message_center);
			// The centre piece gets a 250 px minimum width when a picture follows, matching the
			// minimum used for incoming bubbles.
			if( gm.hasAttachment() ) {		        	
				center.setMinimumWidth(250);
			} else {		        	
				center.setMinimumWidth(0);
			}
			final int color = gm.getColor();
			// add same number of items (TableRow) than messages to display
			TableRow messageRow = createOutgoingText(outgoing_message);
			// Each row is inflated on its own before being added, so findViewById on the row finds
			// only that row's views and no id changes are needed for lookup.
			TextView message = (TextView) messageRow.findViewById(R.id.message);
			message.setText(Smileys.spanSmileysSkippingLinkify(gm.getMessage(0),
					view.getResources(), ImageSpan.ALIGN_BASELINE,
					message.getAutoLinkMask()));
			message.setTextColor(color);
			message.setId(0);
			ImageButton button_resend = 
					(ImageButton) messageRow.findViewById(R.id.button_resend);
			ImageButton button_error = 
					(ImageButton) messageRow.findViewById(R.id.button_error);
			// An error shows the error button. Otherwise the error button is removed, and the
			// resend button is shown while sending or removed. The buttons can be removed rather
			// than hidden because every row is newly inflated on each fill.
			if( gm.isError(0) ) {
				button_error.setVisibility(View.VISIBLE);
			} else {
				messageRow.removeView(messageRow.findViewById(R.id.button_error));
				if( gm.isSending(0) ) {
					button_resend.setVisibility(View.VISIBLE);
				} else {
					messageRow.removeView(messageRow.findViewById(R.id.button_resend));
				}
			}
			// Each later message i gets the same status handling, with a divider table row placed
			// before it.
			for (int i = 1; i < gm.getMessageCount(); ++i) {
				createOutgoingSeparator(outgoing_message);
				messageRow = createOutgoingText(outgoing_message);
				TextView nextMessage = (TextView) messageRow.findViewById(R.id.message);
				nextMessage.setText(Smileys.spanSmileysSkippingLinkify(gm.getMessage(i),
						view.getResources(), ImageSpan.ALIGN_BASELINE,
						nextMessage.getAutoLinkMask()));
				nextMessage.setTextColor(color);
				nextMessage.setId(i);
				button_resend = 
						(ImageButton) messageRow.findViewById(R.id.button_resend);
				ImageButton nextButtonError = 
						(ImageButton) messageRow.findViewById(R.id.button_error);
				if( gm.isError(i)) {
					nextButtonError.setVisibility(View.VISIBLE);
				} else {
					messageRow.removeView(messageRow.findViewById(R.id.button_error));		        
					if( gm.isSending(i)  ) {
						button_resend.setVisibility(View.VISIBLE);
					} else {
						messageRow.removeView(messageRow.findViewById(R.id.button_resend));
					}
				}
			}
			// The bottom piece closes the table, so it must come after the last message row.
			outgoing_message.addView((View) view.getTag(R.id.outgoing_message_bottom));
			
			// picture display for sender
			if (gm.hasAttachment()) {
	        	// The picture goes under the outgoing bubble, right-aligned, and its button
	        	// carries the attachment id as on the other paths.
	        	RelativeLayout outgoing_photo = 
	        			(RelativeLayout) outgoing_message_l.getTag(R.id.photo_stub);
	        	outgoing_photo.setGravity(Gravity.RIGHT);
	        	outgoing_photo.setPadding(0, 0, 0, 20);
	        	outgoing_message_l.addView(outgoing_photo);
	        	ImageView outgoing_photo_photo = (ImageView) outgoing_message_l.getTag(R.id.photo);
	        	outgoing_photo_photo.setImageBitmap(gm.getBitmap());
	        	ImageButton button_photo = (ImageButton) outgoing_message_l.getTag(R.id.button_photo);
	        	button_photo.setTag(R.id.uid, gm.getAttachmentID());
			}	
		}
	}
	
	private static void createIncomingSeparator(final LinearLayout view) {
		View.inflate(view.getContext(), R.layout.dividerline, view);
	}

	private static TextView createIncomingText(final LinearLayout view) {
		final LayoutInflater inf = (LayoutInflater) view.getContext().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		
		// When given a parent, inflate attaches the new layout and returns the parent, here the
		// whole bubble. That is why the search for R.id.message also covers earlier messages, and
		// why callers reassign ids.
		LinearLayout clientMessage = (LinearLayout) inf.inflate(R.layout.messagein, view);
		return (TextView) clientMessage.findViewById(R.id.message);
	}

	private static void createOutgoingSeparator(final TableLayout view) {		
		View.inflate(view.getContext(), R.layout.dividerline_tablerow, view);
	}

	private static TableRow createOutgoingText(final TableLayout view) {
		final LayoutInflater inf = (LayoutInflater) view.getContext().getSystemService
				(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated without a parent and then added, so the returned view is the new TableRow and
		// not the table.
		TableRow clientMessage = (TableRow) inf.inflate(R.layout.messageout, null);
		view.addView(clientMessage);
		return clientMessage;
	}

}
