/*
 * Extends FrameLayout so that a key listener also gets the key events that normal dispatch left
 * unhandled. setOnKeyListener keeps the listener in a field and also registers it with the base
 * view.
 */
package com.valretix.android.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.FrameLayout;

public final class KeyFrameLayout extends FrameLayout {
    private OnKeyListener keyListener;
    
    public KeyFrameLayout(Context context) {
        super(context);
    }
    
    private KeyFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public final boolean dispatchKeyEvent(KeyEvent e) {
        // The listener's answer becomes the result only when super returned false; with no
        // listener, the event stays unhandled.
        boolean handled = super.dispatchKeyEvent(e);
        if (handled) {
            return handled;
        } else if (keyListener != null) {
            return keyListener.onKey(this, e.getKeyCode(), e);
        }
        return false;
    }
    
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public final void setOnKeyListener(OnKeyListener key) {
        this.keyListener = key;
        super.setOnKeyListener(key);
    }
}
