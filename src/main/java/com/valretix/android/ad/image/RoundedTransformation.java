/*
 * Displays each loaded bitmap through the image library's rounded-corner drawable, using the
 * radius and margin given at construction. ImageLoader's buildOptions always passes radius 0, so
 * corners stay square there. The nested drawable only delegates to the library's own class.
 */
package com.valretix.android.ad.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Passes the bitmap on as a RoundedDrawable built from this object's cornerRadius and margin values as corner
 * radius and margin.
 */
public final class RoundedTransformation extends RoundedBitmapDisplayer {

    public RoundedTransformation(int cornerRadius) {
        super(cornerRadius);
    }

    private RoundedTransformation(int cornerRadius, int margin) {
        super(cornerRadius, margin);
    }

    @Override
    public final void display(Bitmap bitmap, ImageAware interfaces, LoadedFrom loadedFrom) {
        // Only targets that wrap an ImageView receive the drawable. Any other ImageAware is left
        // unchanged, and the bitmap is not shown on it.
        if(interfaces instanceof ImageViewAware){
            // cornerRadius and margin are fields inherited from RoundedBitmapDisplayer, set by
            // whichever constructor built this displayer.
            RoundedDrawable drawable = new RoundedDrawable(bitmap, this.cornerRadius, this.margin);
            interfaces.setImageDrawable(drawable);
        }
    }

    public final static class RoundedDrawable extends RoundedBitmapDisplayer.RoundedDrawable {
        RoundedDrawable(Bitmap bitmap, int cornerRadius, int margin) {
            super(bitmap, cornerRadius, margin);
        }

        @Override
        protected final void onBoundsChange(Rect rect) {
            super.onBoundsChange(rect);
        }
    }
}
