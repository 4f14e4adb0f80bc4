/*
 * RelativeLayout that draws the insetForeground drawable, read through the ScrimInsetsFrameLayout
 * attribute set, over the areas covered by system-window insets. Full-width strips cover the top
 * and bottom, and narrower strips cover the left and right between them. Insets arrive through
 * fitSystemWindows, which stores a copy, enables drawing if there is a drawable, schedules a
 * redraw and returns true so the insets are consumed.
 */
package com.lanrelio.newappbebvoo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

	private Drawable scrimDrawable;
	private Rect scrimBounds = new Rect();

	private Rect systemInsets;

	private InsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs,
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

		// Drawing stays disabled until fitSystemWindows runs.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		// Nothing is drawn until insets have arrived and a drawable was found in the attributes.
		if (systemInsets != null && scrimDrawable != null) {
			int sc = canvas.save();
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
		// Stored as a copy, independent of the caller's Rect.
		systemInsets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		// Returning true keeps the insets from being applied further down the view tree.
		return true; // consume insets
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			// Clearing the callback on detach stops the drawable from referring to a view that is
			// no longer in a window.
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
	
	public interface InsetsCallback {
	}
}
