/*
 * TextView that always reports itself focused and passes on only gains of view focus or window
 * focus, so focus-driven TextView behaviour such as a marquee keeps running after real focus moves
 * elsewhere.
 */
package com.lanrelio.newappbebvoo;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView{
    public ScrollingTextView(Context context) {
            super(context);
    }
    public ScrollingTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
    }
    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
    }
    
    /**
     * @see android.view.View#isFocused()
     */   
    @Override  
    public boolean isFocused() {  
        // Always true, so TextView code that checks focus treats this view as focused.
        return true;  
    }  

    /**
     * @see android.widget.TextView#onFocusChanged(boolean, int, android.graphics.Rect)
     */
    @Override  
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {  
        // A loss of focus is not passed to TextView, which therefore never handles losing it.
        if(focused)  
            super.onFocusChanged(focused, direction, previouslyFocusedRect);  
    }  

    /** 
     * @see android.view.View#onWindowFocusChanged(boolean) 
     */
    @Override  
    public void onWindowFocusChanged(boolean focused) {  
        // A loss of window focus is likewise dropped, and only gaining it reaches the superclass.
        if (focused)  
            super.onWindowFocusChanged(focused);  
    }   
}
