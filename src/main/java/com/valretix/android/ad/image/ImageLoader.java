package com.valretix.android.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdReceiverManager;
import com.valretix.d.b.a.g;
import com.valretix.d.b.c_2;
import com.valretix.d.b.d_2;
import com.valretix.d.b.e_2;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Single shared loader. The context passed to the first getInstance call is kept, and contexts
 * passed later are ignored.
 */
public final class ImageLoader {
    private Context context;
    private com.valretix.d.a.a.b.a fileNameGenerator = null;
    private static ImageLoader instance = null;
    private d_2 loader = null;
    /**
     * Bound to the main looper, so the LoadListener callbacks run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private ImageLoader(Context context) {
        this.context = context;
        fileNameGenerator = new com.valretix.d.a.a.b.a();
        e_2 configuration = new e_2.a(this.context)
                .a(THREAD_COUNT)
                .a()
                .a(new LruBitmapCache(MEMORY_CACHE_COUNT))
                .b(1024 * 1024 * 2)
                .a(new com.valretix.d.a.a.a.b(new File(AdConfig.pictureDir)))
                .a(fileNameGenerator)
                .a(g.FIFO)
                .b();
        loader = d_2.a();
        loader.a(configuration);
    }

    public static synchronized ImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ImageLoader(context);
        }
        return instance;
    }

    public Bitmap getBitmap(int width, int height, String url) {
        String key = buildKey(width, height, url);
        // Entries are weak references, so a stored bitmap can be collected at any time, and then
        // null is returned as on a miss.
        WeakReference<Bitmap> tem = weakBitmaps.get(key);
        Bitmap bitmap = tem != null ? tem.get() : null;
        return bitmap;
    }

    public void putBitmap(int width, int height, Bitmap bitmap, String url) {
        WeakReference<Bitmap> mBitmap =new WeakReference<>(bitmap);
        String key = buildKey(width, height, url);
        weakBitmaps.put(key, mBitmap);
    }

    /**
     * The key depends on URL and size, so the same URL at two sizes gives two entries. For
     * example, url "p.png" at 100 by 50 hashes "p.png-100x50".
     */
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
     * Runs on a new background thread, so the listener callbacks are not on the main thread.
     */
    public void preloadImages(final ArrayList<String> urls, final BatchLoadListener listener){
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The position counts only non-null, non-empty URLs. For example, with a null URL
                // second in the list, the third URL reports position 1.
                int i = 0;
                for (String url : urls) {
                    if(url == null || "".equals(url)){
                        continue;
                    }
                    Bitmap bitmap = loader.a(url, defaultOptions());
                    if (bitmap != null) {
                        listener.onImageLoaded(i, url);
                    }
                    // The position still advances when a load returns null, so positions of loaded
                    // images can skip.
                    i++;
                }
                // Called once after every URL has been tried, whether or not any of them loaded.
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
    public void loadImage(String url, com.valretix.d.b.g.a options, ImageSize size, LoadListener listener) {
        // A null URL or size returns without ever calling the listener.
        if(size==null||url==null)return;
        com.valretix.d.b.a.e targetSize = new com.valretix.d.b.a.e(size.width, size.height);
        c_2 option = buildOptions(options);
        loader.a(url, targetSize, option, new ImageLoadAdapter(listener));
    }

    //图片最后保存到本地的路径
    public interface LoadListener {
        void onLoaded(Bitmap bitmap, String path);
    }


    /**
     * 根据指定的配置加载图片，并通过回调返回
     */
    public void loadImageWithOptions(String url, com.valretix.d.b.g.a options, LoadListener listener) {
        // A null URL returns without ever calling the listener.
        if(url==null)return;
        c_2 option = buildOptions(options);
        loader.a(url, option,new ImageLoadAdapter(listener));
    }

    /**
     * 按指定尺寸加载图片，并通过回调返回
     */
    public void loadImageWithSize(String url,  ImageSize size, LoadListener listener) {
        if(size==null||url==null)return;
        com.valretix.d.b.a.e targetSize = new com.valretix.d.b.a.e(size.width, size.height);
        c_2 option = buildOptions(null);
        loader.a(url, targetSize, option,new ImageLoadAdapter(listener));
    }

    /**
     * 使用默认配置加载图片，并通过回调返回
     */
    public void loadImageDefault(String url, LoadListener listener) {
        if(url==null)return;
        c_2 option = buildOptions(null);
        loader.a(url, option,new ImageLoadAdapter(listener));
    }
    /**
     * 图片加载完成后在主线程回调，并传回图片在本地的保存路径
     */
    final class ImageLoadAdapter extends com.valretix.d.b.f.a {
        private ImageLoader owner = ImageLoader.this;
        LoadListener listener;

        public ImageLoadAdapter(LoadListener listener) {
            this.listener = listener;
        }

        @Override
        public void a(String imageUri, final Bitmap loadedBitmap) {
            // The reported path is pictureDir plus the generated file name, the same path
            // Ad.isPicCached checks.
            String url = owner.fileNameGenerator.a(imageUri);
            final String fileName = AdConfig.pictureDir+ url;
            owner.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener may be null; then the result is dropped.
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
        c_2 option = buildOptions(null);
        loader.a(backUrl, imgView,option);
    }

    /**
     * 根据自定的配置显示图片
     *
     * @param contentUri 图片地址
     * @param imgView    要显示的图片视图
     * @param imageOptions   自定的显示配置
     */
    public void displayImageWithOptions(String contentUri, ImageView imgView, c_2 imageOptions) {
        loader.a(contentUri, imgView, imageOptions);
    }

    private c_2 defaultOptions() {
        return buildOptions(null);
    }

    /**
     * Both branches set the same options, and only the non-null branch also applies the given
     * input. A radius of 0 means no rounded corners.
     */
    private static c_2 buildOptions(com.valretix.d.b.g.a input){
        c_2 optionObject = null;
        if (input != null){
            optionObject = new c_2.a()
                        .a((Drawable)null)
                        .b(null)
                        .c(null)
                        .a(true)
                        .b(true)
                        .c(true)
                        .a(input)
                        .a(new RoundedTransformation(0))
                        .a();
        }else{
            optionObject = new c_2.a()
                        .a((Drawable)null)
                        .b(null)
                        .c(null)
                        .a(true)
                        .b(true)
                        .c(true)
                        .a(new RoundedTransformation(0))
                        .a();
        }

        return optionObject;
    }
}
