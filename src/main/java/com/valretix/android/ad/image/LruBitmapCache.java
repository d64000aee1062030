package com.valretix.android.ad.image;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Eviction follows insertion order, because reading an entry does not move its key in the keys
 * list.
 */
public final class LruBitmapCache implements MemoryCache{

    private int maxSize=10;
    private HashMap<String,Bitmap> cache=new HashMap<String,Bitmap>();
    private ArrayList<String> keys = new ArrayList<String>();

    // The size argument is not used; the limit keeps its default value.
    public LruBitmapCache(int size){
    }

    private boolean putAndTrim(String key,Bitmap bitmap){
        // Trimming before the insert keeps at most maxSize entries. With the limit of 10, the
        // eleventh put evicts the oldest entry first.
        this.trimToSize();
        Bitmap replaced = this.cache.put(key,bitmap);
        // A key put again moves to the end, and the bitmap it replaces is recycled like an
        // evicted one.
        keys.remove(key);
        keys.add(key);
        if(replaced!=null&&replaced!=bitmap&&!replaced.isRecycled()){
            replaced.recycle();
        }
        return true;
    }

    private void trimToSize(){
        if(this.cache.size()>=maxSize){
            String key = keys.get(0);
            Bitmap old = this.cache.remove(key);
            keys.remove(key);
            if(old!=null&&!old.isRecycled()){
                // Evicted bitmaps are recycled, so a caller still holding one can no longer draw
                // it.
                old.recycle();
            }
        }
    }

    private Bitmap getBitmap(String key){
        return this.cache.get(key);
    }

    private void removeBitmap(String key){
        if(key == null)throw new NullPointerException("key == null");
        Bitmap bitmap = this.cache.remove(key);
        keys.remove(key);
        // Removed bitmaps are recycled as well.
        if(bitmap!=null&&!bitmap.isRecycled()){
            bitmap.recycle();
        }
    }

    @Override
    public final Collection<String> keys() {
        // Returns a copy so that callers can iterate over it while the cache changes.
        return new HashSet<String>(this.cache.keySet());
    }

    @Override
    public final void clear() {
        this.cache.clear();
        keys.clear();
    }

    @Override
    public final Bitmap get(String key){

        return this.getBitmap(key);
    }

    /**
     * Removes the entry for {@code key} if it exists.
     */
    @Override
    public final Bitmap remove(String key) {
       Bitmap bitmap = this.getBitmap(key);
       this.removeBitmap(key);
       return bitmap;
    }

    /**
     * Caches {@code value} for {@code key}, evicting the oldest entry when the
     * cache is full.
     * @return always {@code true}.
     */
    @Override
    public final boolean put(String key, Bitmap value) {
        return this.putAndTrim(key,value);
    }
}
