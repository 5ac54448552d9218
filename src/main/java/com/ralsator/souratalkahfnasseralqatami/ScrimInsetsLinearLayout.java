/*
 * Linear layout that paints a drawable over the window-inset margins, after its children have
 * drawn. fitSystemWindows keeps a copy of the insets and enables drawing only when a scrim exists.
 * draw then fills the top, bottom, left and right margins with that one drawable, so nothing
 * appears before both are present.
 */
package com.ralsator.souratalkahfnasseralqatami;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} that draws a scrim drawable over the system window insets
 * (like the status bar area).
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    public interface InsetsCallback {
    }

    private Drawable scrim;
    private Rect insets;
    /**
     * Single Rect reused for all four strips, to avoid allocating during draw.
     */
    private Rect tempBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr);
    }

    /**
     * Reads the same styleable as ScrimInsetsFrameLayout; the scrim is insetForeground and drawing
     * stays off until insets arrive.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (arr == null) {
            return;
        }

        scrim = arr.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        arr.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are painted first, so the scrim covers them along the edges.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if ((insets != null) && (scrim != null)) {
            int saveCount = canvas.save();
            // Shifts by the scroll position, so the strips follow the visible bounds rather than
            // the scrolled content.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy, so the caller's Rect can change without affecting the drawn margins.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so they are not applied to this view as
        // padding.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // The view becomes the drawable's callback while attached, so the drawable can request
            // redraws. Detaching clears the callback, so the drawable no longer holds a reference
            // to the view.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
