/*
 * Wraps the Universal Image Loader singleton in one shared configuration, and offers
 * callback-based loading, view display and background preloading of ad pictures. The first
 * getInstance call builds that configuration and initialises the library; the disk cache lives
 * under AdConfig.pictureDir and uses hash-code file names. The load methods wrap each listener in
 * ImageLoadAdapter, which reports the bitmap and its disk path on the main thread. A separate
 * weak-reference map, keyed by URL and size, lets callers store decoded bitmaps and fetch them
 * again.
 */
package com.valretix.android.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdReceiverManager;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public final class ImageLoader {
    private Context context;
    /**
     * The disk cache names its files with this instance, and ImageLoadAdapter uses it again to
     * rebuild those names, so both sides agree on each picture's path.
     */
    private com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator fileNameGenerator = null;
    private static ImageLoader instance = null;
    private com.nostra13.universalimageloader.core.ImageLoader loader = null;
    /**
     * Bound to the main looper, so load callbacks reach listeners on the UI thread whichever
     * thread the library finishes on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private ImageLoader(Context context) {
        this.context = context;
        fileNameGenerator = new com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator();
        // Three download threads take tasks first in, first out. Only one size of each image is
        // kept in memory, and UnlimitedDiskCache never evicts files by total size.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this.context)
                .threadPoolSize(THREAD_COUNT)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruBitmapCache(MEMORY_CACHE_COUNT))
                .memoryCacheSize(1024 * 1024 * 2)
                .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(new File(AdConfig.pictureDir)))
                .diskCacheFileNameGenerator(fileNameGenerator)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .build();
        loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        loader.init(configuration);
    }

    /**
     * Synchronized so that two first callers cannot build two configurations. Only the first
     * context is kept; contexts passed in later calls are ignored.
     */
    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    /**
     * Returns null both when nothing was stored for this URL and size and when the stored bitmap
     * has already been garbage-collected.
     */
    public Bitmap getBitmap(int width, int height, String url) {
        String key = buildKey(width, height, url);
        WeakReference<Bitmap> ref = weakBitmaps.get(key);
        return ref != null ? ref.get() : null;
    }

    /**
     * Holds the bitmap only weakly, so storing it does not keep it alive. A second put for the
     * same URL and size replaces the earlier entry.
     */
    public void putBitmap(int width, int height, Bitmap bitmap, String url) {
        WeakReference<Bitmap> ref =new WeakReference<>(bitmap);
        String key = buildKey(width, height, url);
        weakBitmaps.put(key, ref);
    }

    private static String buildKey(int width, int height, String url) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(url);
        buffer.append("-");
        buffer.append(width);
        buffer.append("x");
        buffer.append(height);

        return AdReceiverManager.md5(buffer.toString());
    }

    /**
     * 设置内存保存图片数量
     */
    private static final int MEMORY_CACHE_COUNT = 10;
    /**
     * 设置下载图片的线程池大小
     */
    private static final int THREAD_COUNT = 3;

    private HashMap<String, WeakReference<Bitmap>> weakBitmaps = new HashMap<String, WeakReference<Bitmap>>();


    public static interface BatchLoadListener{
        public void onFinished();
        public void onImageFailed();
        public void onImageLoaded(int position,String url);
    }
    /**
     * Loads the URLs one after another on a new plain thread, so onImageLoaded and onFinished run
     * on that thread and not on the main one. onFinished comes once, after the last URL, whether
     * or not the loads succeeded.
     */
    public void preloadImages(final ArrayList<String> urls, final BatchLoadListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The position counts only non-empty URLs, failed ones included. For [a, "", b]
                // where a fails, b is reported at position 1.
                int i = 0;
                for (String url : urls) {
                    if(url == null || "".equals(url)){
                        continue;
                    }
                    // Blocks this thread until the image is decoded. With the default options the
                    // image is also stored in the memory cache and the disk cache.
                    Bitmap bitmap = loader.loadImageSync(url, defaultOptions());
                    if (bitmap != null) {
                        listener.onImageLoaded(i, url);
                    }
                    i++;
                }
                listener.onFinished();
            }
        }).start();
    }


    public static final class ImageSize {
        public int width;
        public int height;
    }
    /**
     * 按指定尺寸和配置加载图片，并通过回调返回
     */
    public void loadImage(String url, com.nostra13.universalimageloader.core.process.BitmapProcessor options, ImageSize size, LoadListener listener) {
        // A null URL or a null size returns without ever calling the listener.
        if(size==null||url==null)return;
        com.nostra13.universalimageloader.core.assist.ImageSize targetSize = new com.nostra13.universalimageloader.core.assist.ImageSize(size.width, size.height);
        DisplayImageOptions option = buildOptions(options);
        loader.loadImage(url, targetSize, option, new ImageLoadAdapter(listener));
    }

    //图片最后保存到本地的路径
    public interface LoadListener {
        void onLoaded(Bitmap bitmap, String path);
    }


    /**
     * 根据指定的配置加载图片，并通过回调返回
     */
    public void loadImageWithOptions(String url, com.nostra13.universalimageloader.core.process.BitmapProcessor options, LoadListener listener) {
        if(url==null)return;
        DisplayImageOptions option = buildOptions(options);
        loader.loadImage(url, option,new ImageLoadAdapter(listener));
    }

    /**
     * 按指定尺寸加载图片，并通过回调返回
     */
    public void loadImageWithSize(String url,  ImageSize size, LoadListener listener) {
        if(size==null||url==null)return;
        com.nostra13.universalimageloader.core.assist.ImageSize targetSize = new com.nostra13.universalimageloader.core.assist.ImageSize(size.width, size.height);
        DisplayImageOptions option = buildOptions(null);
        loader.loadImage(url, targetSize, option,new ImageLoadAdapter(listener));
    }

    /**
     * 使用默认配置加载图片，并通过回调返回
     */
    public void loadImageDefault(String url, LoadListener listener) {
        if(url==null)return;
        DisplayImageOptions option = buildOptions(null);
        loader.loadImage(url, option,new ImageLoadAdapter(listener));
    }
    /**
     * 图片加载完成后在主线程回调，并传回图片在本地的保存路径
     */
    final class ImageLoadAdapter extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
        private ImageLoader owner = ImageLoader.this;
        LoadListener listener;

        public ImageLoadAdapter(LoadListener listener) {
            this.listener = listener;
        }

        /**
         * Only completion is overridden, so a failed or cancelled load never reaches the
         * LoadListener.
         */
        @Override
        public void onLoadingComplete(String imageUri, android.view.View view, final Bitmap loadedBitmap) {
            // Builds the path the same way the disk cache names its files; Ad.isPicCached checks
            // this same path. The file's existence is not checked here.
            String url = owner.fileNameGenerator.generate(imageUri);
            final String fileName = AdConfig.pictureDir+ url;
            // Posting moves the callback to the main thread. A null listener turns the load into
            // fire-and-forget.
            owner.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLoaded(loadedBitmap, fileName);
                    }
                }
            });
        }
    }

    /**
     * 使用默认配置显示图片
     */
    public void displayImage(String backUrl, ImageView imgView) {
        // The options come from buildOptions, so the view shows nothing while loading or after a
        // failure, and the bitmap is set through RoundedTransformation.
        DisplayImageOptions option = buildOptions(null);
        loader.displayImage(backUrl, imgView,option);
    }

    /**
     * 根据自定的配置显示图片
     *
     * @param contentUri 图片地址
     * @param imgView    要显示的图片视图
     * @param imageOptions   自定的显示配置
     */
    public void displayImageWithOptions(String contentUri, ImageView imgView, DisplayImageOptions imageOptions) {
        loader.displayImage(contentUri, imgView, imageOptions);
    }

    private DisplayImageOptions defaultOptions() {
        return buildOptions(null);
    }

    /**
     * Both branches cache in memory and on disk, honour EXIF orientation, show no placeholder
     * images and display with corner radius 0. The only difference is that the first branch adds
     * the processor as a pre-processor.
     */
    private static DisplayImageOptions buildOptions(com.nostra13.universalimageloader.core.process.BitmapProcessor input){
        DisplayImageOptions optionObject = null;
        if (input != null){
            optionObject = new DisplayImageOptions.Builder()
                        .showImageOnLoading((Drawable)null)
                        .showImageForEmptyUri((Drawable)null)
                        .showImageOnFail((Drawable)null)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .preProcessor(input)
                        .displayer(new RoundedTransformation(0))
                        .build();
        }else{
            optionObject = new DisplayImageOptions.Builder()
                        .showImageOnLoading((Drawable)null)
                        .showImageForEmptyUri((Drawable)null)
                        .showImageOnFail((Drawable)null)
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .considerExifParams(true)
                        .displayer(new RoundedTransformation(0))
                        .build();
        }

        return optionObject;
    }
}
