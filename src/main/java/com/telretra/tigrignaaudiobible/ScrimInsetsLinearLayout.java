/*
 * Paints a scrim drawable over the system-window insets of a LinearLayout, on top of its children.
 * fitSystemWindows keeps a copy of the insets and enables drawing when a drawable exists. draw
 * then paints a top and a bottom band across the full width, plus left and right bands between
 * them. The drawable's callback points at the view only while the view is attached.
 */
package com.telretra.tigrignaaudiobible;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A {@link android.widget.LinearLayout} layout that draws something in the insets passed to
 * {@link #fitSystemWindows(android.graphics.Rect)} method.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;
    private Rect lastInsets;
    /**
     * Reused for every band in draw, so no Rect is allocated per frame.
     */
    private Rect scrimBounds = new Rect();
    private InsetsCallback insetsCallback;

    //Required constructor when using an xml layout with a ScrimInsetsLinearLayout
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        // Reads the styleable declared for ScrimInsetsFrameLayout, so in XML this layout takes its
        // scrim from the same insetForeground attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Nothing of the view's own is drawn until fitSystemWindows turns drawing back on, which
        // it does only when a scrim exists.
        setWillNotDraw(true);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The insets are copied so the caller cannot move the bands later. Returning true marks
        // them consumed, and super is skipped, so they add no padding.
        lastInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (lastInsets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // Translating by the scroll offset keeps the bands on the visible edges. Example: at
            // 720 by 1280 with insets top 50, bottom 96, left 0 and right 0, the bands cover y 0
            // to 50 and y 1184 to 1280.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            scrimBounds.set(0, 0, width, lastInsets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - lastInsets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, lastInsets.top, lastInsets.left, height - lastInsets.bottom);
            // The side bands span only from the top inset down to height minus the bottom inset,
            // so the corners are painted once.
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(width - lastInsets.right, lastInsets.top, width, height - lastInsets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);

            // Undoes the translation applied after save.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // The callback lets an animated or stateful scrim invalidate this view. Detaching
            // clears it so the drawable stops referring to the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Stores a callback for inset changes.
     *
     * @param callback the callback to store
     */
    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }

    public static interface InsetsCallback {
    }
}
