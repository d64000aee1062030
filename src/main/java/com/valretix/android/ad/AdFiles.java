/*
 * Helpers for ad pictures and sizes. getLocalPath names the image loader's cache file for a URL,
 * resolvePath prefers that file when it exists, and getExtension reads a GIF header because those
 * cache names carry no extension. The size helpers go through DisplayUtil, and getScreenSize takes
 * AdPlugin's application context, so AdPlugin must be set up first.
 */
package com.valretix.android.ad;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.valretix.lib.security.DisplayUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Paths of cached ad pictures and the screen sizes ads are laid out with.
 */
public final class AdFiles {

    /**
     * toIconBitmap multiplies this by the density: at density 2.0 an icon is 120 by 120 px.
     */
    private static final int ICON_SIZE_DP = 60;

    private AdFiles() {
    }

    /**
     * The file the image loader caches url under: pictureDir plus the same generated name.
     */
    public static String getLocalPath(String url) {
        // The name must come from the same HashCodeFileNameGenerator the loader uses, or the path
        // will not match the cached file; pictureDir is joined directly, so it has to end with a
        // separator.
        return AdConfig.pictureDir + new HashCodeFileNameGenerator().generate(url);
    }

    /**
     * The cached file of item when it exists, otherwise item itself.
     */
    public static String resolvePath(String item) {
        String path = getLocalPath(item);
        // The original string is returned when nothing is cached, so callers get either a local
        // path or the URL itself.
        return new File(path).exists() ? path : item;
    }

    /**
     * Ad.screen_type's values: 1 portrait, 0 landscape.
     */
    public static int getScreenType(Context context) {
        return DisplayUtil.getOrientation(context);
    }

    /**
     * The share of the screen an ad takes; a missing ratio takes the whole screen.
     */
    public static float getScale(float screenRatio) {
        // A ratio of 0 or below becomes 1, the full screen; 0.8 stays 0.8.
        return screenRatio > 0 ? screenRatio : 1f;
    }

    public static int[] getScreenSize() {
        return DisplayUtil.getScreenSize(AdPlugin.getInstance().getApplicationContext());
    }

    /**
     * The popup's size before getScale is applied: the whole screen, in px.
     */
    public static int[] getAdSize() {
        return getScreenSize();
    }

    /**
     * "gif" for a GIF (cached files have no extension, so the GIF8 signature is read), otherwise
     * the text after the last dot, or "".
     */
    public static String getExtension(String path) {
        byte[] head = new byte[4];
        try {
            InputStream in = new FileInputStream(path);
            try {
                // The file must yield all four bytes in one read; a shorter file, or any other
                // signature, falls back to the name.
                if (in.read(head) == 4 && "GIF8".equals(new String(head, "US-ASCII"))) {
                    return "gif";
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // not readable: fall back to the name
        }
        // A null path also lands here, because opening it throws and is caught, and it returns "";
        // "a.png" gives "png" and a name without a dot gives "".
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return dot < 0 ? "" : path.substring(dot + 1);
    }

    public static Bitmap toIconBitmap(Context context, Bitmap bitmap) {
        int size = (int) (ICON_SIZE_DP * DisplayUtil.getDensity(context));
        // Always square, so a picture that is not square is stretched to fit.
        return Bitmap.createScaledBitmap(bitmap, size, size, true);
    }

    /**
     * For example 1536 gives "1.50K" and 3145728 gives "3.00M".
     */
    public static String formatFileSize(long size) {
        // 1023 gives "1023B" and 1024 gives "1.00K"; the format uses the default locale, so the
        // decimal mark can differ between devices.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return String.format("%.2fK", size / 1024f);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format("%.2fM", size / 1024f / 1024f);
        }
        return String.format("%.2fG", size / 1024f / 1024f / 1024f);
    }
}
