/*
 * fromFile decodes the file with Movie and, when that fails or gives a zero size, decodes it as a
 * single bitmap instead. Callers drive playback through setLevel: onLevelChange moves the Movie's
 * time, and draw scales the current frame into the bounds. The intrinsic size is the picture's
 * size times the display density, and setAlpha and setColorFilter act on the one shared paint.
 */
package com.valretix.android.ad.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Plays a GIF file frame by frame: the level is the time in 10 ms steps, wrapped to the GIF's
 * duration. A GIF that Movie cannot decode shows its first frame as a still picture.
 */
public class GifDrawable extends Drawable {
    private final Movie movie;
    private final Bitmap firstFrame;
    private final float density;
    /**
     * FILTER_BITMAP_FLAG smooths the scaling done in draw; setAlpha and setColorFilter change this
     * paint, so they affect every later draw.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private GifDrawable(Resources res, Movie movie, Bitmap firstFrame) {
        this.movie = movie;
        this.firstFrame = firstFrame;
        this.density = res.getDisplayMetrics().density;
    }

    public static GifDrawable fromFile(Resources res, String path) {
        Movie movie = Movie.decodeFile(path);
        // A zero width or height would make draw's scale factors infinite, so such a Movie is
        // replaced by the bitmap path.
        if (movie != null && movie.width() > 0 && movie.height() > 0) {
            return new GifDrawable(res, movie, null);
        }
        // decodeFile can return null; then draw paints nothing and both intrinsic sizes are 0.
        return new GifDrawable(res, null, BitmapFactory.decodeFile(path));
    }

    @Override
    protected boolean onLevelChange(int level) {
        if (movie == null) {
            // A still picture never changes with the level, and returning false keeps setLevel
            // from invalidating it.
            return false;
        }
        int duration = movie.duration();
        // Level 250 is 2500 ms, which a 1000 ms GIF wraps to 500; a duration of 0 pins the time to
        // the first frame.
        int time = duration > 0 ? level * 10 % duration : 0;
        // Returning true makes setLevel invalidate the drawable, so the new frame is drawn.
        return movie.setTime(time);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (movie != null) {
            // save and restore keep the translate and scale from leaking into later drawing on the
            // same canvas.
            canvas.save();
            canvas.translate(bounds.left, bounds.top);
            // Each axis is scaled on its own: a 100x50 GIF in 200x200 bounds gets factors 2 and 4,
            // so the aspect ratio is not kept.
            canvas.scale((float) bounds.width() / movie.width(), (float) bounds.height() / movie.height());
            movie.draw(canvas, 0, 0, paint);
            canvas.restore();
        } else if (firstFrame != null) {
            canvas.drawBitmap(firstFrame, null, bounds, paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // A 100 px wide GIF at density 2.0 reports 200.
        return (int) ((movie != null ? movie.width() : firstFrame != null ? firstFrame.getWidth() : 0) * density);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) ((movie != null ? movie.height() : firstFrame != null ? firstFrame.getHeight() : 0) * density);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever the picture's pixels are.
        return PixelFormat.TRANSLUCENT;
    }
}
