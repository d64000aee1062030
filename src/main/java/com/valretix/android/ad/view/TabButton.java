/*
 * Swaps a text view between normal and pressed backgrounds, and optionally text colours, as touch
 * events arrive. setBackgrounds stores both drawables and applies the normal one at once. Colour
 * switching is off until setTextColors turns it on, and each touch event is still passed to the
 * TextView handler after the look is changed.
 */
package com.valretix.android.ad.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Tab style button.
 * 
 */
public final class TabButton extends TextView {
    
    private Drawable normalBackground;
    private Drawable pressedBackground;
    private int normalTextColor;
    private int pressedTextColor;
    @SuppressWarnings("unused")
    private static String TAG = "TabView";
    /**
     * When false, touch handling changes only the background; setTextColors sets it and
     * disableTextColorSwitch clears it.
     */
    private boolean isColorSwitchEnabled;
    
    
    public TabButton(Context context) {
        super(context);
    }
    
    /**
     * 
     * @param context
     * @param attrs
     */
    private TabButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Sets the normal/pressed backgrounds.
     * @param normal
     * @param pressed
     */
    public final void setBackgrounds(Drawable normal, Drawable pressed) {
        normalBackground = normal;
        pressedBackground = pressed;
        setBackgroundDrawable(normalBackground);
    }
    
    /**
     * Sets the different text colors.
     * @param normal
     * @param pressed
     */
    private void setTextColors(int normal, int pressed) {
        normalTextColor = normal;
        pressedTextColor = pressed;
        setTextColor(normalTextColor);
        isColorSwitchEnabled = true;
    }
    
    /**
     * Disables the text color switch.
     */
    private void disableTextColorSwitch() {
        isColorSwitchEnabled = false;
    }
    
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Each case only picks a look; the event always reaches TextView's own handler afterwards,
        // so the return value and click handling come from there.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setBackgroundDrawable(normalBackground);
                if (isColorSwitchEnabled) {
                    setTextColor(normalTextColor);
                }
                break;
            case MotionEvent.ACTION_DOWN:
                setBackgroundDrawable(pressedBackground);
                if (isColorSwitchEnabled) {
                    setTextColor(pressedTextColor);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Coordinates are relative to this view, so the inside range is 0 to width and 0
                // to height inclusive: with width 100, x of 101 resets the look while x of 100
                // does not.
                int x = (int) event.getX();
                int y = (int)event.getY();
                int width = getWidth();
                int height = getHeight();
                // A finger off any edge resets the look; moving back inside does not restore it.
                if (x < 0 || y < 0 || x > width || y > height) {
                    setBackgroundDrawable(normalBackground);
                    if (isColorSwitchEnabled) {
                        setTextColor(normalTextColor);
                    }
                    break;
                }
                break;
            default:break;
        }
        return super.onTouchEvent(event);
    }
}
