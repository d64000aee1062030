package com.valretix.android.ad.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.valretix.d.b.c.b;

/**
 * Passes the bitmap on as a RoundedDrawable built from this object's a and b values as corner
 * radius and margin.
 */
public final class RoundedTransformation extends b {

    public RoundedTransformation(int cornerRadius) {
        super(cornerRadius);
    }

    private RoundedTransformation(int cornerRadius, int margin) {
        super(cornerRadius, margin);
    }

    @Override
    public final void a(Bitmap bitmap, com.valretix.d.b.e.a interfaces) {
        // Any other target type is left untouched.
        if(interfaces instanceof com.valretix.d.b.e.b){
            RoundedDrawable drawable = new RoundedDrawable(bitmap, this.a, this.b);
            interfaces.a(drawable);
        }
    }

    public final static class RoundedDrawable extends b.a {
        RoundedDrawable(Bitmap bitmap, int cornerRadius, int margin) {
            super(bitmap, cornerRadius, margin);
        }

        @Override
        protected final void onBoundsChange(Rect rect) {
            super.onBoundsChange(rect);
        }
    }
}
