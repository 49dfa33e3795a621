/*
 * Shows the smiley layout in a popup styled as a speech bubble next to an anchor view. The
 * constructor inflates the layout, picks a bubble background from the bubble type and derives a
 * vertical position from where the anchor sits in its window. show() then places the popup there,
 * relative to the anchor's window.
 */
package net.jallelio.textone.utils;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import net.jallelio.textone.R;

public class SmileyPopupWindow extends PopupWindow {

    public static final int BUBBLE_TOP = 0;
    public static final int BUBBLE_BOTTOM = 1;
    public static final int BUBBLE_LEFT = 2;
    public static final int BUBBLE_RIGHT = 3;

    private View attach = null;

    private int y = 0;
    /**
     * Never changed from 0, so the popup always opens at the window's left edge.
     */
    private int x = 0;

    public SmileyPopupWindow(Context context, View attach_to, int bubbleType) {
        super(context);
        attach = attach_to;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View content = inflater.inflate(R.layout.popup_layout, null);
        int[] location = new int[2];

        attach_to.getLocationInWindow(location);

        y = location[1];
        float scale = context.getResources().getDisplayMetrics().density;
        switch (bubbleType) {
            case BUBBLE_TOP:
                content.setBackgroundResource(R.drawable.smileysbgportrait_top);
                // The offsets are in dp scaled to pixels. With the anchor at y=400 and density 2,
                // a top bubble goes to 400+60=460 and a bottom bubble to 400-300=100. The left,
                // right and unknown types keep the anchor's y.
                y = (int) (y + 30 * scale);
                break;
            case BUBBLE_BOTTOM:
                content.setBackgroundResource(R.drawable.smileysbgportrait);
                y = (int) (y - 150 * scale);
                break;
            case BUBBLE_LEFT:
                content.setBackgroundResource(R.drawable.smileysbgportrait);
                break;
            case BUBBLE_RIGHT:
                content.setBackgroundResource(R.drawable.smileysbgportrait);
                break;
            default:
                content.setBackgroundResource(R.drawable.smileysbgportrait);
                break;
        }

        // The window gets no background of its own, so only the bubble drawable set on the content
        // shows.
        setBackgroundDrawable(null);
        setContentView(content);
    }

    public void show() {
        showAtLocation(attach, Gravity.NO_GRAVITY, x, y);
    }
}
