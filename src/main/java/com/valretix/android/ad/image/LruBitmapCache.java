package com.valretix.android.ad.image;

import android.graphics.Bitmap;

import com.valretix.d.a.b.b;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Eviction follows insertion order, because reading an entry does not move its key in the keys
 * list.
 */
public final class LruBitmapCache implements b{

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
        Bitmap temp = this.cache.put(key,bitmap);
        keys.add(key);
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
        Bitmap temp = this.cache.get(key);
        return temp;
    }

    private void removeBitmap(String key){
        if(key == null)throw new NullPointerException("key == null");
        Bitmap bitmap = this.cache.remove(key);
        // Removed bitmaps are recycled as well.
        if(bitmap!=null&&!bitmap.isRecycled()){
            bitmap.recycle();
        }
    }

    @Override
    public final Collection<String> a() {
        // Returns a copy so that callers can iterate over it while the cache changes.
        return new HashSet<String>(this.cache.keySet());
    }

    @Override
    public final void b() {
        this.cache.clear();
    }

    @Override
    public final Object a(Object o_key){

        String key = (String)o_key;
        return this.getBitmap(key);
    }

    /**
     * Removes the entry for {@code key} if it exists.
     */
    @Override
    public final void b( Object o_key) {
       this.removeBitmap((String)o_key);
    }

    /**
     * Caches {@code value} for {@code key}, evicting the oldest entry when the
     * cache is full.
     * @return always {@code true}.
     */
    @Override
    public final boolean a(Object o_key, Object o_value) {
        String key = (String)o_key;
        Bitmap value = (Bitmap)o_value;

        return this.putAndTrim(key,value);
    }
}
