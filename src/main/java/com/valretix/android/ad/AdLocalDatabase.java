/*
 * Stores the ad SDK's local SQLite state: a log of app start times, the latest ad-filter and
 * global carousel settings, per-hash install-filter percentages, ad style configs keyed by
 * subType, block and type, and server-collected package ids. Every database method works through
 * the single instance held in a static field, so getInstance must run first. Until then, readers
 * return -1, 0, null or a default config, and writers return without doing anything. The ad-filter
 * and global-config tables are cleared before each insert, so each holds one row. Keyed tables are
 * upserted: the code first queries for a match, then chooses update or insert. Nested classes
 * carry loaded rows plus static helpers for file paths, charset conversion and HTTP requests.
 */
package com.valretix.android.ad;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import com.valretix.android.ad.bean.AdServerConfig;
import com.valretix.android.ad.bean.CollectedPackages;
import com.valretix.android.ad.bean.PackageInfo;
import com.valretix.android.service.ServiceConfig;
import com.valretix.lib.db.BaseDatabase;
import com.valretix.lib.net.RetryPolicy;
import com.valretix.lib.internal.ResponseCallback;
import com.valretix.lib.internal.RequestExecutor;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

@SuppressWarnings("unused")
public final class AdLocalDatabase extends BaseDatabase {
    
    /**
     * Table names are joined into SQL by string concatenation, not bound as parameters, so each
     * must stay a plain SQL identifier.
     */
    private static final String startTimesTable = "start_times";
    private static final String adFiltersTable = "ad_filters";
    private static final String globalConfigTable = "global_config";
    private static final String filterInstallTable = "filter_install";
    private static final String adStyleConfigTable = "adstyle_config";
    private static final String collectedPkgConfigTable = "collected_pkg_config";
    /**
     * Created lazily by getInstance. The data methods read this field rather than this, so they
     * only do work once getInstance has run.
     */
    private static AdLocalDatabase instance = null;
    
    
    /**
     * Private so getInstance is the only way to build one; "ad" and schema version 4 go to
     * BaseDatabase.
     */
    private AdLocalDatabase(Context context) {
        super(context, "ad", 4);
    }
    
    /**
     * A zero-length array is enough to serve as the monitor for getInstance.
     */
    private static byte[] lock = new byte[0];
    /*
     * 单例模式
     */
    public static AdLocalDatabase getInstance(Context context) {
        
        // The null check and the creation both happen under the lock, so concurrent first calls
        // build only one instance. Later calls ignore their context argument.
        synchronized (lock) {
            if (null == instance) {
                instance  = new AdLocalDatabase(context);
            }
        }
        return instance;
    }
    
    @Override
    protected final void onCreateTables(SQLiteDatabase db) {
        // Runs the base class's table setup before the ad tables are added.
        super.onCreateTables(db);

        // IF NOT EXISTS makes each statement idempotent, which onUpgradeTables relies on when it
        // calls this method again. The date column holds todayDate's year-month-day text, so
        // per-day counts are plain string matches.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +startTimesTable
                + "(_id INTEGER PRIMARY KEY autoincrement, date TEXT,timestamp INTEGER)");
        
        db.execSQL("CREATE TABLE IF NOT EXISTS " +adFiltersTable
                + "(_id INTEGER PRIMARY KEY autoincrement, config TEXT,timestamp INTEGER)");
        
        db.execSQL("CREATE TABLE IF NOT EXISTS " +globalConfigTable
                + "(_id INTEGER PRIMARY KEY autoincrement, config TEXT, carousel INTEGER ,carousel_interval INTEGER, timestamp INTEGER)");
        
        // percent is stored as TEXT and parsed to a float on read. hash is the lookup key for
        // upserts but is not declared unique.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +filterInstallTable
                + "(_id INTEGER PRIMARY KEY autoincrement, pkg_list TEXT, hash INTEGER,percent TEXT)");
        
        // subType and type are TEXT columns filled from ints. Lookups pass String.valueOf of the
        // ints, so the stored and queried forms match.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +adStyleConfigTable
                + "(_id INTEGER PRIMARY KEY autoincrement, timestamp INTEGER,subType TEXT,block_id TEXT,type TEXT,ad_config TEXT)");
        
        // pid is the key used by saveCollectedPackages to decide between update and insert.
        db.execSQL("CREATE TABLE IF NOT EXISTS " +collectedPkgConfigTable
                + "(_id INTEGER PRIMARY KEY autoincrement, pid INTEGER,pkg TEXT)");
    }
    
    @Override
    protected final void onUpgradeTables(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgradeTables(db, oldVersion, newVersion);
        // Five tables are dropped and rebuilt, so any version change empties the start log,
        // filters, global config, install filters and styles. The collected-package table is not
        // dropped, so its rows carry over.
        db.execSQL("DROP TABLE IF EXISTS " + startTimesTable);
        db.execSQL("DROP TABLE IF EXISTS " + adFiltersTable);
        db.execSQL("DROP TABLE IF EXISTS " + globalConfigTable);
        db.execSQL("DROP TABLE IF EXISTS " + filterInstallTable);
        db.execSQL("DROP TABLE IF EXISTS " + adStyleConfigTable);
        onCreateTables(db);
    }
    
    
    
    /**
     * 记录每次启动时间
     */
    public final void recordStartTime() {
        if (null == instance) {
            return ;
        }
        ContentValues  cv =  new ContentValues();
        cv.put("date", todayDate());
        cv.put("timestamp", System.currentTimeMillis());
        instance.getDatabase().insert(startTimesTable, cv);
    }
    /**
     * 获取今日应用启动次数
     */
    public final int countStartTimesToday() {
        // Counts rows whose date equals today's string in the device's default time zone; three
        // recordStartTime calls today give 3.
        String date = todayDate();
        if (null == instance) {
            return -1;
        }
        Cursor cursor = instance.getDatabase().rawQuery("SELECT * FROM " + startTimesTable+" WHERE date = ?",
                new String[] { date });
        int result = 0;
        if (null != cursor) {
            result = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
    
    
    @SuppressWarnings("unused")
    private static int countStartTimesOn(String date) {
        if (null == instance) {
            return -1;
        }
        Cursor cursor = instance.getDatabase().rawQuery("SELECT * FROM " + startTimesTable+" WHERE date = ?",
                new String[] { date });
        int result = 0;
        if (null != cursor) {
            result = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
    
    /**
     * 获取当前已经启动过多少次
     */
    static public int countStartTimes() {
        if (null == instance) {
            return  -1;
        }
        // Only the row count matters, so just _id is selected; this is the total number of starts
        // across all days.
        Cursor cursor = instance.getDatabase().rawQuery("SELECT _id FROM " + startTimesTable,
                null);
        int result = 0;
        if (null != cursor) {
            result = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
    /**
     * 获取到当前已经打开过多少天了（即有多少天程序被启动过）
     */
    static public int countDistinctStartDays() {
        if (null == instance) {
            return  -1;
        }
        // Counts days with at least one start; five starts spread over two dates give 2.
        Cursor cursor = instance.getDatabase().rawQuery("SELECT distinct date FROM " + startTimesTable,
                null);
        int result = 0;
        if (null != cursor) {
            result = cursor.getCount();
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }
    
    /**
     *  获取最近两次打开之间的间隔
     */
    static public int daysBetweenLastStarts() {
        if (null == instance) {
            return  -1;
        }
        // Takes the two newest rows and returns their gap in whole days. For example, latest
        // 1,000,000,000 ms and previous 827,200,000 ms differ by 172,800,000, which is 2 days.
        // Fewer than two rows, or a zero timestamp, yields 0 rather than -1.
        Cursor cursor = instance.getDatabase().rawQuery("SELECT * FROM " + startTimesTable+" ORDER BY timestamp DESC LIMIT 2",
                null);
        try {
            // Get the last start time;
            if(null != cursor && cursor.getCount() == 2) {
                cursor.moveToFirst();
                long latest = cursor.getLong(cursor.getColumnIndex("timestamp"));
                if(latest == 0) {
                    return 0;
                }
                cursor.moveToNext();
                long previous = cursor.getLong(cursor.getColumnIndex("timestamp"));
                if(previous == 0) {
                    return 0;
                }
                // Integer division truncates, so a 47-hour gap gives 1.
                return (int) ((latest-previous)/DateUtils.DAY_IN_MILLIS);
            }else {
                return 0;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
    }
    
    public static int daysSinceFirstStart() {
        int result = -1;
        if (null == instance) {
            return  result;
        }
        // The first row returned without an ORDER BY is taken as the first start. Elapsed whole
        // days are measured against now, so 36 hours ago gives 1. No rows or a zero timestamp
        // leaves -1.
        Cursor cursor = instance.getDatabase().rawQuery("SELECT * FROM " + startTimesTable+" LIMIT 1",
                null);
        try {
         if(null != cursor && cursor.moveToFirst()) {
             long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
             if(timestamp == 0) {
                 return result;
             }
             long current = System.currentTimeMillis();
             result =  (int) ( (current-timestamp)/DateUtils.DAY_IN_MILLIS);
         }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
         return result;
    }
    
   @SuppressLint("SimpleDateFormat")
private static String todayDate() {
        // A fresh formatter is built per call with the default locale and time zone. The pattern
        // yields zero-padded year-month-day text, matching the stored date column.
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        return format.format(date);
    }
    
   /**
    * Deleting before inserting keeps at most one row. A null config returns before the delete, so
    * the previous filter survives.
    */
   public static void saveAdFilters(String config) {
       if(null == instance || null == config) {
           return ;
       }
        instance.getDatabase().delete(adFiltersTable, null, null); 
        ContentValues  cv =  new ContentValues();
        cv.put("config", config);
        cv.put("timestamp", System.currentTimeMillis());
        instance.getDatabase().insert(adFiltersTable, cv);
   }
    
   public static void  clearAdFilters() {
       if(null == instance) {
           return ;
       }
        instance.getDatabase().delete(adFiltersTable, null, null); 
   } 
   
   public static void  clearAdStyles() {
       if(null == instance) {
           return ;
       }
       instance.getDatabase().delete(adStyleConfigTable, null, null);
   } 
    
   public final AdFilter loadAdFilter() {
        if(null == instance) {
            return  null;
        }
        Cursor cursor = instance.getDatabase().rawQuery("SELECT * FROM " + adFiltersTable,
                null);
        // Returns the single row kept by saveAdFilters, or null when the table is empty.
        if( null != cursor && cursor.moveToFirst() && cursor.getCount()>0) {//只保留一条数据
            cursor.moveToFirst();
            AdFilter adFilter = new AdFilter();
            cursor.getInt(cursor.getColumnIndex("_id"));
            adFilter.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            adFilter.config = cursor.getString(cursor.getColumnIndex("config"));
            if (cursor != null) {
                cursor.close();
            }
            return adFilter;
        }
        if (cursor != null) {
            cursor.close();
        }
        return null;
    }
    
    /**
     * Holds the row read by loadAdFilter, plus static helpers for scaling a distance and locating
     * downloaded APK files.
     */
    public static class AdFilter {
        
        private AdLocalDatabase owner = null;
        public int rowId;
        public long timestamp;
        public String config;
        
        public AdFilter(AdLocalDatabase base) {
        }
        public AdFilter(){}
        /**
         * Piecewise-linear curve with slopes 3, 2, 1 and 0.5, and breakpoints at 10, 20 and 40.
         * The recursive call adds the value reached at the previous breakpoint, so the curve has
         * no jumps: f(10)=30, f(20)=50, f(40)=70, f(25)=5+50=55, f(50)=5+70=75. Negative inputs
         * fall into the first branch, so -2 gives -6.
         */
        public static float scaleDistance(float  x) {
            float result = 0;
            if(x <= 10) {
                result = x*3;
            }else if(x<=20) {
                result = 2 *(x-10) + scaleDistance(10);
            }else if(x <= 40) {
                result = 1*(x-20)+scaleDistance(20);
            }else {
                result = (float) (0.5*(x-40)+scaleDistance(40));
            }
            return result;
        }
        
        /**
         * No separator is inserted, so APK_DIR must already end with one. A null url makes
         * encodeName return null, and string concatenation then appends the text "null".
         */
        public static String filePath(String url) {
            return ServiceConfig.APK_DIR + encodeName(url);    
        }
       
        
        public static boolean fileExists(String url) {
            File file = new File(filePath(url));
            return file.exists();
        }
        
        public static String encodeName(String url) {
            return url==null?null:AdReceiverManager.md5(url);
        }   
        
    }
    
    /**
     * Replaces the single global-config row. The boolean is stored as 1 or 0. Any exception is
     * swallowed and printed only in debug mode.
     */
    public static void saveGlobalConfig(boolean carousel,long interval) {
        try {
            if(null == instance) {
                return ;
            }
            instance.getDatabase().delete(globalConfigTable, null, null);
            ContentValues  cv =  new ContentValues();
            cv.put("carousel", carousel?1:0);
            cv.put("carousel_interval", interval);
            cv.put("timestamp", System.currentTimeMillis());
            instance.getDatabase().insert(globalConfigTable, cv);
        } catch (Exception e) {
            if(AdConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
        
    }
    
    /**
     * Fallback used when there is no instance, no stored row, or the read throws.
     */
    private static AdServerConfig defaultGlobalConfig() {
        AdServerConfig config = new AdServerConfig();
        config.carousel = true;
        config.carousel_interval = 20000;
        return config;
    }
    
    /*
     * load sdk global config
     */
    public final AdServerConfig loadGlobalConfig() {
        if(null == instance) {
            return defaultGlobalConfig();
        }
        Cursor cursor = null;
        try {
             cursor = instance.getDatabase().rawQuery("SELECT * FROM " + globalConfigTable,
                    null);
             // Only the first row is read. carousel is true only when the stored value is exactly
             // 1.
             if( null != cursor  && cursor.getCount()>0) {
                 cursor.moveToFirst();
                 AdServerConfig config = new AdServerConfig();
                 config.carousel = cursor.getInt(cursor.getColumnIndex("carousel")) ==1?true:false;
                 config.carousel_interval = cursor.getLong(cursor.getColumnIndex("carousel_interval"));
                 config.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                 return config;
             }
        } catch (Exception e) {
            // fall back to the default config below
        }finally {
            if(null != cursor) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
         return defaultGlobalConfig();
    }
    
    
    
    /**
     * Three outcomes: the parsed percent of the first row with this hash, -1 when no row matches,
     * and 0 when there is no instance or any exception occurs, including a non-numeric percent.
     * saveFilterInstall treats -1 as "no row yet".
     */
    private static float filterInstallPercent(long hash) {
        if(null == instance) {
            return 0;
        }
        Cursor cursor = null;
        try {
             cursor = instance.getDatabase().rawQuery("select * from " + filterInstallTable+" where hash = ?", new String[] {Long.toString(hash)});
             if( null != cursor && cursor.moveToFirst()) {
                 String percent = cursor.getString(cursor.getColumnIndexOrThrow("percent"));
                 return Float.parseFloat(percent);
             }
        } catch (Exception e) {
            if(AdConfig.debugEnabled) {
                e.printStackTrace();
            }
            return 0;
        }finally {
            if(null != cursor) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    if(AdConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return -1;
    }
    
    @SuppressWarnings("unused")
    private void saveAdStyle(String adConfig,int subType,String blockId,int type) {
         if(null == instance) {
             return ;
         }
         ContentValues  cv =  new ContentValues();
         cv.put("timestamp", System.currentTimeMillis());
         cv.put("ad_config", adConfig);
         cv.put("subType", subType);
         cv.put("block_id", blockId);
         cv.put("type", type);
         if(null != loadAdStyle(subType, blockId, type)) {
             instance.getDatabase().update(adStyleConfigTable, cv,"subType=? and block_id=? and type=?",
                     new String[]{String.valueOf(subType),blockId,String.valueOf(type)});
         }else {
             instance.getDatabase().insert(adStyleConfigTable, cv); 
         }
    }

    
    public final void saveFilterInstall(String pkg,long hash,String percent) {
         if(null == instance) {
             return ;
         }
         // -1 means no row carries this hash, so the row is inserted. Any other value, including
         // the 0 returned after a read failure, updates every row with this hash.
         float old = filterInstallPercent(hash);
         try {
             ContentValues  cv =  new ContentValues();
             cv.put("pkg_list", pkg);
             cv.put("hash", hash);
             cv.put("percent", percent);
             if(old == -1) {
                 instance.getDatabase().insert(filterInstallTable, cv);
             }else {
                 instance.getDatabase().update(filterInstallTable, cv, "hash = ?", new String[]{String.valueOf(hash)});
             }
         } catch (Exception e) {
             if(AdConfig.debugEnabled) {
                 e.printStackTrace();
             }
        }
    }
    

    
    /**
     * A null filter returns every row. Otherwise rows are kept when pkg_list contains filter as a
     * substring, so "com.a" matches "com.a.b,com.c". A failure mid-scan returns the rows gathered
     * so far. Before getInstance the result is null, not empty.
     */
    public final ArrayList<FilterRecord> loadFilterInstalls(String filter) {
        if(null == instance ) {
            return  null;
        }
        ArrayList<FilterRecord>  result = new ArrayList<FilterRecord>();
        String sql = "select * from "+filterInstallTable;
        Cursor cursor = null;
        try {
            cursor = instance.getDatabase().rawQuery(sql, null);
            while (null != cursor && cursor.moveToNext()) {
                String tmp = cursor.getString(cursor.getColumnIndex("pkg_list"));
                if(filter == null) {
                    FilterRecord filterRecord = new FilterRecord();
                    filterRecord.pkgList = tmp;
                    filterRecord.percent = cursor.getString(cursor.getColumnIndex("percent"));
                    filterRecord.hash = cursor.getLong(cursor.getColumnIndex("hash"));
                    result.add(filterRecord);
                }else {
                    if( null != tmp && tmp.contains(filter)) {
                        FilterRecord filterRecord = new FilterRecord();
                        filterRecord.pkgList = tmp;
                        filterRecord.percent = cursor.getString(cursor.getColumnIndex("percent"));
                        filterRecord.hash = cursor.getLong(cursor.getColumnIndex("hash"));
                        result.add(filterRecord);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(null != cursor) {
                cursor.close();
            }
        }
        return result;
    }
    
    /*
     * load all pkgs which are collected
     */
    public static ArrayList<PackageInfo> loadCollectedPackages() {
        if(null == instance ) {
            return  null;
        }
        ArrayList<PackageInfo>  result = new ArrayList<PackageInfo>();
        String sql = "select * from "+collectedPkgConfigTable;
        Cursor cursor = null;
        try {
            cursor = instance.getDatabase().rawQuery(sql, null);
            while (null != cursor && cursor.moveToNext()) {          
                    PackageInfo pkginfo = new PackageInfo();
                    // pid is stored as an integer and turned back into the string id that
                    // PackageInfo carries.
                    pkginfo.id = Integer.toString(cursor.getInt(cursor.getColumnIndex("pid")));
                    pkginfo.pkg = cursor.getString(cursor.getColumnIndex("pkg"));
                    result.add(pkginfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(null != cursor) {
                cursor.close();
            }
        }
        return result;
    }
    
    /**
     * Saves the collected packages, updating rows whose pid already exists.
     * @param pkgs collected packages to save in sqlite
     */
    public static void saveCollectedPackages(CollectedPackages pkgs) {
        // Null, missing or empty input returns at once without touching the table.
        if(null == instance || null == pkgs || pkgs.pkgs==null || pkgs.pkgs.size() <=0) {
            return ;
        }
        try {
            for(PackageInfo pkgInfo : pkgs.pkgs) {
                ContentValues  cv =  new ContentValues();
                // A non-numeric id throws NumberFormatException here. The outer catch then ends
                // the loop, so packages earlier in the list stay saved and later ones are skipped.
                cv.put("pid", Integer.parseInt(pkgInfo.id));
                cv.put("pkg", pkgInfo.pkg);
                Cursor cursor = instance.getDatabase().rawQuery("select * from " + collectedPkgConfigTable + " where pid = ? ", new String[] { pkgInfo.id });
                if (null != cursor && cursor.getCount() > 0) {
                    instance.getDatabase().update(collectedPkgConfigTable, cv, "pid=?",
                            new String[] { pkgInfo.id });
                } else {
                    instance.getDatabase().insert(collectedPkgConfigTable, cv);
                }
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            if(AdConfig.debugEnabled) {
                e.printStackTrace();
            }
            
        }
    }
    
    /**
     * Holds one filter_install row as returned by loadFilterInstalls, plus charset conversion
     * helpers.
     */
    public static class FilterRecord {
        private AdLocalDatabase owner = null;
        public String pkgList;
        public String percent;
        public long hash;
        
        public FilterRecord(AdLocalDatabase base) {
        }
        
        public FilterRecord(){}
        
        private static byte[] encodeLatin1(String content) {
            return encodeWith(content, "ISO-8859-1");
        }
        
        private static byte[] encodeAscii(String content) {
            return encodeWith(content, "US-ASCII");
        }
        
        /**
         * Java's UTF-16 encoder writes big-endian with a leading byte-order mark, so "A" becomes
         * four bytes. The BE and LE variants write no mark, giving two bytes.
         */
        private static byte[] encodeUtf16(String content) {
            return encodeWith(content, "UTF-16");
        }
        
        private static byte[] encodeUtf16Be(String content) {
            return encodeWith(content, "UTF-16BE");
        }
        
        private static byte[] encodeUtf16Le(String content) {
            return encodeWith(content, "UTF-16LE");
        }
        
        public static byte[] encodeUtf8(String content) {
            return encodeWith(content, "UTF-8");
        }
        
        private static IllegalStateException charsetError(String charsetName, UnsupportedEncodingException e) {
            return new IllegalStateException(charsetName + ": " + e);
        }
        /**
         * Null input gives null. An unsupported charset name becomes an IllegalStateException
         * carrying the name and the original exception's text.
         */
        public static byte[] encodeWith(String content, String charsetName) {
            if (content == null) {
                return null;
            }
            try {
                return content.getBytes(charsetName);
            } catch (UnsupportedEncodingException e) {
                throw charsetError(charsetName, e);
            }
        }
       
        /**
         * Null input gives null. Malformed byte sequences are replaced by the String constructor
         * rather than rejected. An unknown charset name is reported as in encodeWith.
         */
        public static String decodeWith(byte[] bytes, String charsetName) {
            if (bytes == null) {
                return null;
            }
            try {
                return new String(bytes, charsetName);
            } catch (UnsupportedEncodingException e) {
                throw charsetError(charsetName, e);
            }
        }
        
        private static String decodeLatin1(byte[] bytes) {
            return decodeWith(bytes, "ISO-8859-1");
        }
        
        private static String decodeAscii(byte[] bytes) {
            return decodeWith(bytes, "US-ASCII");
        }
        
        private static String decodeUtf16(byte[] bytes) {
            return decodeWith(bytes, "UTF-16");
        }
        
        private static String decodeUtf16Be(byte[] bytes) {
            return decodeWith(bytes, "UTF-16BE");
        }
        
        private static String decodeUtf16Le(byte[] bytes) {
            return decodeWith(bytes, "UTF-16LE");
        }
        
        public static String decodeUtf8(byte[] bytes) {
            return decodeWith(bytes, "UTF-8");
        }
    }
    

    /**
     * Returns the first row matching all three keys, or null when none matches or the query
     * throws. Only ad_config is copied into the returned AdStyle; saveAdStyle uses the non-null
     * result as an existence check.
     */
    public final AdStyle loadAdStyle(int subType,String block_id ,int type){
        if(null == instance) {
            return  null;
        }
         Cursor cursor = null;
         try {
        cursor = instance.getDatabase().rawQuery("select * from "+adStyleConfigTable+" where subType=? and block_id=? and type=?",
                             new String[]{String.valueOf(subType),block_id,String.valueOf(type)});
            if(null != cursor && cursor.moveToFirst()) {
                AdStyle style = new AdStyle();
                cursor.getLong(cursor.getColumnIndex("timestamp"));
                style.adConfig =  cursor.getString(cursor.getColumnIndex("ad_config"));
                cursor.getString(cursor.getColumnIndex("subType"));
                cursor.getString(cursor.getColumnIndex("block_id"));
                cursor.getString(cursor.getColumnIndex("type"));
                return style;
            }
        } catch (Exception e) {
            if(AdConfig.debugEnabled) {
                e.printStackTrace();
            }
        }finally {
            if(null != cursor) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    if(AdConfig.debugEnabled) {
                        e.printStackTrace();
                    }
                }
            }
        }
         return null;
     }
    
    /**
     * Holds a style row, along with static request helpers that send through RequestExecutor using
     * the user agent built by AdPlugin.
     */
    public static class AdStyle{
         public long timestamp;
         public String adConfig;
         public  String subType;
         public String blockId;
         public String type;
         private AdLocalDatabase owner = null;
        public AdStyle(AdLocalDatabase base) {
        }
        public AdStyle(){}

        // Requests below are sent with the SDK's user agent
        public static void requestClass(String method, String url, HashMap<String,Object> params,int limit,Class<?> clazz,
                ResponseCallback callback) {
            // Hands the method, url, params, target class and callback to RequestExecutor, with 0
            // in the size position and a user agent generated at call time.
            RequestExecutor.request(method, url, params, 0,clazz,AdPlugin.getInstance().generateUserAgent(),callback);
        }

        public static void requestType(String method, String url, HashMap<String,Object> params,int limit,Type clazz,
                ResponseCallback callback) {
            RequestExecutor.request(method, url, params, 0,clazz,AdPlugin.getInstance().generateUserAgent(),callback);
        }

        private static void requestWithListener(String method, String url, HashMap<String,Object> params,int limit,Class<?> clazz,RetryPolicy policy,
                ResponseCallback callback) {
            // This is the only helper here that forwards its limit argument, together with the
            // extra flag and the retry policy.
            RequestExecutor.request(method, url, params, limit,clazz,AdPlugin.getInstance().generateUserAgent(),true,policy,callback);
        }

        private static void requestArray(String method, String url, JSONArray array, Class<?> clazz, ResponseCallback callback) {
            // Sends a JSON array body instead of a parameter map, passing the fixed 16777216 in
            // the size position.
            RequestExecutor.request(method, url, array, 16777216, clazz,AdPlugin.getInstance().generateUserAgent(), callback);
        }

        private static Object requestObjectClass(String method, String url, HashMap<String,Object> params, Class<?> clazz) {
            // Returns requestSync's result directly instead of reporting it through a callback.
            return RequestExecutor.requestSync(method, url, params, 16777216, clazz,AdPlugin.getInstance().generateUserAgent());
        }

        public static Object requestObjectType(String method, String url, HashMap<String,Object> params, Type clazz) {
            return RequestExecutor.requestSync(method, url, params, 16777216, clazz,AdPlugin.getInstance().generateUserAgent());
        }

        /**
         * Uses the caller's userAgent instead of asking AdPlugin, so no plugin instance is needed.
         */
        private static Object requestArrayWithAgent(String method, String url, JSONArray array, Class<?> clazz,String userAgent) {
            return RequestExecutor.requestSync(method, url, array, 16777216, clazz,userAgent);
        }
     }

}
