package net.jallelio.textone.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.jallelio.textone.R;

/**
 * Dialog helpers shared by the screens.
 */
public final class Dialogs {

    /**
     * A row of a menu dialog: a label with an icon drawn on its left.
     */
    public static final class Item {
        public final String text;
        public final int icon;

        public Item(String text, int icon) {
            this.text = text;
            this.icon = icon;
        }

        /**
         * ArrayAdapter writes toString() into text1, so this is the shown label.
         */
        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * The rows of the take-picture menu, in this order: 0 the camera, 1 the picture picker, 2 the
     * conversation's gallery.
     */
    public static ArrayAdapter<Item> buildTakePictureMenuAdapter(final Context context) {
        // Callers act on the clicked position, so this order must match the class comment.
        final Item[] items = {
                new Item(context.getString(R.string.camera), R.drawable.ic_menu_camera),
                new Item(context.getString(R.string.gallery), R.drawable.ic_menu_gallery),
                new Item(context.getString(R.string.conversationGallery),
                        R.drawable.ic_menu_conversation_gallery) };
        return new ArrayAdapter<Item>(context, android.R.layout.select_dialog_item,
                android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows may be recycled from convertView, so the icon and padding are set again on
                // every call.
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                // The icon goes on the left; 0 for top, right and bottom means none.
                tv.setCompoundDrawablesWithIntrinsicBounds(getItem(position).icon, 0, 0, 0);
                // 10 dp between the icon and the label.
                tv.setCompoundDrawablePadding(
                        (int) (10 * context.getResources().getDisplayMetrics().density + 0.5f));
                return v;
            }
        };
    }

    /**
     * Shows an error dialog with the message and an OK button that closes it; icon is a drawable
     * id, 0 for none.
     */
    public static void displayError(final Activity activity, final String message, final int icon) {
        // A dialog needs an activity window, hence an Activity rather than any Context.
        new AlertDialog.Builder(activity)
                .setIcon(icon)
                .setTitle(R.string.error)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
