/*
 * FrameLayout that paints a drawable from the insetForeground attribute over the system-window
 * insets: a top and a bottom strip across the full width, with left and right strips between them.
 * fitSystemWindows stores the insets, turns drawing on only if a drawable exists, and consumes the
 * insets so they are not passed on. The drawable's callback is set on attach and cleared on
 * detach.
 */
package com.lanrelio.newappbebvoo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

	private Drawable scrimDrawable;
	private Rect scrimBounds = new Rect();

	private Rect systemInsets;

	private InsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray attributes = context.obtainStyledAttributes(attrs,
				R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (attributes == null) {
			return;
		}
		scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		attributes.recycle();

		// Drawing stays off until fitSystemWindows provides insets.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		if (systemInsets != null && scrimDrawable != null) {
			int sc = canvas.save();
			// Translating by the scroll offset keeps the strips at the visible edges, and
			// restoreToCount undoes the translation.
			canvas.translate(getScrollX(), getScrollY());
			
			// Top
			scrimBounds.set(0, 0, width, systemInsets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - systemInsets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Left
			scrimBounds.set(0, systemInsets.top, systemInsets.left, height - systemInsets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Right
			scrimBounds.set(width - systemInsets.right, systemInsets.top, width, height - systemInsets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copies the insets, so later changes to the caller's Rect do not move the strips.
		systemInsets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true; // consume insets
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// Lets the drawable's invalidate requests reach this view. On detach the callback is
			// cleared so the drawable stops referring to the view.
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

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
	
	public interface InsetsCallback {
	}
}
