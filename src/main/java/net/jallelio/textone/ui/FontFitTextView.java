package net.jallelio.textone.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that shrinks its text size, from the size the layout gives down to 10sp,
 * until the text fits its width.
 */
public class FontFitTextView extends TextView {

    private static final float MIN_TEXT_SIZE_SP = 10;

    private final float maxTextSize;
    private final Paint testPaint = new Paint();

    public FontFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size the layout set at construction is the ceiling. A later fit never grows past it.
        maxTextSize = getTextSize();
    }

    private void refitText(String text, int width) {
        // Nothing to fit before the first layout gives the view its width.
        if (width <= 0) {
            return;
        }
        final int available = width - getPaddingLeft() - getPaddingRight();
        // 10sp in pixels follows the user's font scale. For example, a scaledDensity of 2 gives
        // 20px.
        final float min = MIN_TEXT_SIZE_SP * getResources().getDisplayMetrics().scaledDensity;
        float size = maxTextSize;
        // Measures with a copy of the view's paint, so the font matches and the drawn text is
        // untouched until the final size.
        testPaint.set(getPaint());
        testPaint.setTextSize(size);
        // Shrinks 1px per step and stops at the minimum even if the text still overflows.
        while (size > min && testPaint.measureText(text) > available) {
            size = Math.max(min, size - 1);
            testPaint.setTextSize(size);
        }
        // The size is already in pixels. Passing it as sp would scale it again.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        // getWidth() is 0 before layout, so the fit is skipped and onSizeChanged does it later.
        refitText(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change can alter the fit. Height changes are ignored.
        if (w != oldw) {
            refitText(getText().toString(), w);
        }
    }
}
