/*
 * Gives a RelativeLayout the same key fallback as KeyFrameLayout: key events that normal dispatch
 * left unhandled are offered to the listener set through setOnKeyListener, which stores it locally
 * and registers it with the base view.
 */
package com.valretix.android.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

public final class KeyRelativeLayout extends RelativeLayout {
    private OnKeyListener keyListener;
    
    public KeyRelativeLayout(Context context) {
        super(context);
    }
    
    private KeyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Only an unhandled event reaches keyListener, and its return value then decides whether
        // the event counts as consumed.
        boolean handled = super.dispatchKeyEvent(event);
        if (handled) {
            return handled;
        } else if (keyListener != null) {
            return keyListener.onKey(this, event.getKeyCode(), event);
        }
        return false;
    }
    
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public final void setOnKeyListener(OnKeyListener keyListener) {
        this.keyListener = keyListener;
        super.setOnKeyListener(keyListener);
    }
}
