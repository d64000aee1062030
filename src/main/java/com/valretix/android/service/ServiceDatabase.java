/*
 * Keeps one shared SQLite database, service.db under ServiceConfig.BASE_DIR, that records
 * ad-driven downloads, game open times, install notices, ad analysis events, payment amounts and
 * several one-row configuration tables. initialize must run first: until it sets the static db
 * handle, each accessor sees null and returns early with null, false, -1 or nothing. Each accessor
 * is a static method that reads or writes one table through db and turns rows into small public
 * holder classes such as DownloadRecord, GameLog, InstallNotice and AdAnalysis. Most of them catch
 * their own exceptions and hand back a default instead of throwing. The schema comes from
 * onCreate, and any version increase drops every table and rebuilds it empty.
 */
package com.valretix.android.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.valretix.android.ad.AdLocalDatabase;
import com.valretix.android.service.bean.PushConfig;
import com.valretix.android.service.notice.InstallNoticeConfig;
import com.valretix.android.service.report.DownloadListener;
import com.google.gson.Gson;
import com.valretix.lib.database.Database;
import com.valretix.lib.database.DatabaseHelper;
import com.valretix.lib.security.DisplayUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends the library DatabaseHelper with this schema; initialize builds one instance and keeps
 * the Database it opens in the static db field.
 */
public final class ServiceDatabase extends DatabaseHelper {
    private static final String TAG = "SQL";

    /**
     * Path of another database file that initialize deletes if present; it sits in the same
     * BASE_DIR as SERVICE_DB_PATH.
     */
    private static final String VALRETIX_DB_PATH = ServiceConfig.BASE_DIR + "valretix.db";
    private static final String SERVICE_DB_PATH = ServiceConfig.BASE_DIR + "service.db";
    private static String DB_NAME = "service.db";
    /**
     * Raising this number makes onUpgrade drop every table on the next open, so all stored
     * downloads, logs, notices and configs are lost.
     */
    private static final int DB_VERSION = 3;

    /**
     * Shared handle used by every static accessor; it stays null until initialize succeeds, and
     * while it is null each accessor does nothing.
     */
    public static Database db;

    /**
     * Passes the full file path, the name "service" and DB_VERSION to DatabaseHelper; open is
     * called on the result only inside initialize.
     */
    public ServiceDatabase() {
        super(SERVICE_DB_PATH, "service", DB_VERSION);
    }

    /**
     * The method is synchronized and returns at once when db is already set. It also returns
     * without opening anything when DisplayUtil.canWriteStorage reports false, which leaves db
     * null so a later call can try again.
     */
    public static synchronized void initialize(Context context){
        if(db != null){
            return;
        }
        if(!DisplayUtil.canWriteStorage(context)){
            return;
        }
        // Any valretix.db left in the same base directory is removed before service.db is opened.
        // This only runs on the call that actually opens the database.
        File file = new File(VALRETIX_DB_PATH);
        if(file.exists()){
            file.delete();
        }
        db = new ServiceDatabase().open();
    }

    /**
     * Table and column names shared by the queries and by onCreate and onUpgrade; an existing
     * database keeps its old names until DB_VERSION is raised. The downloads table has no constant
     * and is spelled out as a literal in each query.
     */
    private static final String TABLE_GAMES_LOG = "games_log";

    private static final String COLUMN_TARGET_PKG = "targetPkg";

    private static final String COLUMN_GAME_NAME = "game_name";

    private static final String COLUMN_LAST_OPEN_TIME = "last_open_time";

    private static final String TABLE_INSTALL_NOTICE_CONFIG = "install_notice_config";

    private static final String TABLE_INSTALL_NOTICE = "install_notice";

    private static final String TABLE_AD_ANALYSIS = "ad_analysis";

    private static final String TABLE_RECORD_PAYMENT = "record_payment";

    private static final String TABLE_PUSH_CONFIG = "push_config";

    private static final String TABLE_FUNCTION_CONFIG = "function_config";

    private static final String TABLE_SHORTCUT = "shortcut_table";


    /**
     * One row of the downloads table. cursorToDownload fills it from the underscore-prefixed
     * columns, taking targetSize from _size and name from _name.
     */
    public static final class DownloadRecord {
        public String md5;
        public String path;
        public String url;
        public String targetPkg;
        private int reserved;
        public long targetSize;
        public int status;
        public String name;
        public int downloadType;
        public String adId;
        public String extras;
        public long time;


        /**
         * The argument order is md5, url, path, name, which differs from the field order, so
         * callers must match by position with care; targetPkg is not a parameter and is set
         * through withTargetPkg.
         */
        public DownloadRecord(final String md5, final String url, final String path, final String name,
                              final long targetSize, final int status, final int type, final String adId, final String extras, final long time) {
            this.md5 = md5;
            this.url = url;
            this.path = path;
            this.targetSize = targetSize;
            this.status = status;
            this.downloadType = type;
            this.adId = adId;
            this.extras = extras;
            this.time = time;
            this.name = name;
        }

        /**
         * Sets targetPkg and returns this same instance so the call can be chained after the
         * constructor, as cursorToDownload does.
         */
        public final DownloadRecord withTargetPkg(final String pkg) {
            this.targetPkg = pkg;
            return this;
        }

        /**
         * Debug text with md5, url, path, size, status, download type and ad id; name, targetPkg,
         * extras and time are left out.
         */
        @Override
        public final String toString() {
            final StringBuilder builder = new StringBuilder();
            builder.append("[md5=");
            builder.append(this.md5);
            builder.append(", url=");
            builder.append(this.url);
            builder.append(", path=");
            builder.append(this.path);
            builder.append(", targetSize=");
            builder.append(this.targetSize);
            builder.append(", status=");
            builder.append(this.status);
            builder.append(" downloadtype ");
            builder.append(this.downloadType);
            builder.append(" adid ");
            builder.append(this.adId);
            builder.append("]");
            return builder.toString();
        }

        /**
         * Shorter form with only md5 and path.
         */
        private String shortDescription() {
            final StringBuilder builder = new StringBuilder();
            builder.append("[md5=");
            builder.append(this.md5);
            builder.append(", path=");
            builder.append(this.path);
            builder.append("]");
            return builder.toString();
        }
    }

    /**
     * True when at least one downloads row has exactly this url and a _status of 2 or 3; false
     * when db is closed, no row matches or the query throws. insertDownload stores the url
     * trimmed, so an argument with spaces around it will not match.
     */
    private static boolean hasDownloadByUrl(final String url) {
        if (ServiceDatabase.db == null) {

            return false;
        } else {
            boolean hasDownload = false;
            Cursor cursor = null;
            try {
                cursor = ServiceDatabase.db
                        .rawQuery("SELECT _id FROM downloads WHERE _url=? and  (_status = 3 or _status = 2)", new
                                String[]{url});
                if (cursor.getCount() > 0) {
                    hasDownload = true;
                }
            } catch (final Exception e) {
                if (ServiceConfig.debug) {
                    e.printStackTrace();
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (final Exception e) {
                    }
                }
            }
            return hasDownload;
        }
    }

    /**
     * Adds a download row with status STATUS_IDLE unless url is null, db is closed, or a row with
     * the same md5 already exists, so repeated calls for one md5 keep the first row and its
     * values.
     */
    public static void insertDownload(String md5, String targetPkg, String url, String name, int downloadType, String extra) {
        if (url == null) return;
        // An empty or null name is replaced by a value derived from the url by
        // AdLocalDatabase.AdFilter.encodeName; this runs before the db check.
        if (TextUtils.isEmpty(name)) {
            name = AdLocalDatabase.AdFilter.encodeName(url);
        }

        if (ServiceDatabase.db == null) return;
        // The downloads table has no key or unique constraint, so this lookup is the only thing
        // that keeps md5 values from repeating.
        if (getDownloadByMd5(md5) != null) {
            return;
        }
        try {
            final ContentValues values = new ContentValues();
            values.put("_md5", md5);
            values.put("_name", name);
            // Only the stored url is trimmed; _path is derived from the url exactly as passed in.
            values.put("_url", url.trim());
            values.put("_path", AdLocalDatabase.AdFilter.filePath(url));
            // _targetpkg is NOT NULL in the schema, so a null targetPkg makes the row insert fail
            // and no row is added.
            values.put("_targetpkg", targetPkg);
            values.put("_status", DownloadListener.STATUS_IDLE);
            values.put("_downloadtype", downloadType);
            values.put("_extras", extra);
            try {
                // The ad id is copied from the "aid" key of extra into its own column; if extra is
                // not a JSON object or lacks that key, _adid stays unset and the row is still
                // inserted.
                JSONObject json = new JSONObject(extra);
                if (json.has("aid")) {
                    values.put("_adid", json.getString("aid"));
                }
            } catch (Exception e) {

            }
            // _size is not written here, so it keeps the schema default of -1 until updateDownload
            // sets it.
            values.put("_time", System.currentTimeMillis());
            ServiceDatabase.db.insert("downloads", values);
        } catch (final Exception e) {
            if (ServiceConfig.debug) {
                Log.e(ServiceDatabase.TAG, "inserDownloadLog fail", e);
            }
        }
    }


    /**
     * Applies values to every row with this md5; the keys must be the underscore column names such
     * as _status or _size.
     */
    public static void updateDownload(final String md5, final ContentValues values) {
        if (ServiceDatabase.db == null) {

            return;
        }

        try {
            ServiceDatabase.db.update("downloads", values, "_md5=?", new String[]{md5});
        } catch (final Exception e) {
            if (ServiceConfig.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces _extras on every row with this md5; nothing changes when no row matches.
     */
    public static void updateDownloadExtras(String md5, String extras) {
        if (ServiceDatabase.db == null) {

            return;
        }

        try {
            ServiceDatabase.db
                    .execSQL("update downloads set _extras = ? where _md5 = ?",
                            new Object[]{extras, md5});
        } catch (final Exception e) {
            if (ServiceConfig.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * downloadType is an int, so it is concatenated into the statement, while md5 is bound as a
     * parameter.
     */
    public static void updateDownloadType(int downloadType, String md5) {
        if (ServiceDatabase.db == null) {

            return;
        }

        try {
            ServiceDatabase.db
                    .execSQL("update downloads set _downloadtype = " + downloadType + " where _md5 = ?",
                            new Object[]{md5});
        } catch (final Exception e) {
            if (ServiceConfig.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns at most the two newest rows in STATUS_WAITING, newest _time first. An empty list
     * means there were none or the query failed; null means db is closed.
     */
    public static ArrayList<DownloadRecord> getRunningDownloads() {
        if (ServiceDatabase.db == null) {

            return null;
        } else {
            final ArrayList<DownloadRecord> list = new ArrayList<DownloadRecord>();
            Cursor cursor = null;
            try {
                cursor = ServiceDatabase.db
                        .rawQuery("SELECT * FROM downloads WHERE _status=? order by _time desc limit 2", new
                                String[]{String.valueOf(DownloadListener.STATUS_WAITING)});
                while (cursor != null && cursor.moveToNext()) {
                    list.add(cursorToDownload(cursor));
                }
            } catch (final Exception e) {
                if (ServiceConfig.debug) {
                    e.printStackTrace();
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (final Exception e) {
                    }
                }
            }
            return list;
        }
    }

    /**
     * Returns the first row with this md5 or null; insertDownload relies on it to skip duplicates.
     */
    public static DownloadRecord getDownloadByMd5(final String md5) {
        if (ServiceDatabase.db == null) {

            return null;
        } else {
            DownloadRecord download = null;
            Cursor cursor = null;
            try {
                cursor = ServiceDatabase.db.rawQuery("SELECT * FROM downloads WHERE _md5=?",
                        new String[]{md5});
                if (cursor.moveToNext()) {
                    download = cursorToDownload(cursor);
                }
            } catch (final Exception e) {
                if (ServiceConfig.debug) {
                    e.printStackTrace();
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (final Exception e) {
                    }
                }
            }
            return download;
        }
    }

    /**
     * Same shape as getRunningDownloads for any status: at most two rows, newest first, with the
     * limit passed as a bound string.
     */
    public static ArrayList<DownloadRecord> getDownloadsByStatus(int status) {
        if (ServiceDatabase.db == null) {

            return null;
        } else {
            Cursor cursor = null;
            final ArrayList<DownloadRecord> list = new ArrayList<DownloadRecord>();
            try {
                cursor = ServiceDatabase.db
                        .rawQuery("SELECT * FROM downloads WHERE _status = ? ORDER BY _time desc limit ?",
                                new String[]{Integer.toString(status), Integer
                                        .toString(2)});
                while (cursor != null && cursor.moveToNext()) {
                    DownloadRecord download = cursorToDownload(cursor);
                    if (download != null) {
                        list.add(download);
                    }
                }
            } catch (final Exception e) {
                if (ServiceConfig.debug) {
                    e.printStackTrace();
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (final Exception e) {
                    }
                }
            }
            return list;
        }
    }

    /**
     * Returns a list of at most one record: the newest STATUS_COMPLETED row whose _time is later
     * than time. _time is the insert time written by insertDownload, not the moment the status
     * changed, so a download inserted before time never matches even if it finished after it.
     */
    public static ArrayList<DownloadRecord> getRecentDownloads(long time) {
        if (ServiceDatabase.db == null) {

            return null;
        } else {
            Cursor cursor = null;
            ArrayList<DownloadRecord> recentList = new ArrayList<DownloadRecord>();
            final String sql = "SELECT * FROM downloads WHERE _status = ? and _time > ? ORDER BY _time desc limit 1";
            try {
                cursor = ServiceDatabase.db.rawQuery(sql, new String[]{Integer.toString(DownloadListener.STATUS_COMPLETED), Long.toString(time)});
                while (cursor != null && cursor.moveToNext()) {
                    DownloadRecord download = cursorToDownload(cursor);
                    if (download != null) {
                        recentList.add(download);
                    }
                }
            } catch (final Exception e) {
                if (ServiceConfig.debug) {
                    e.printStackTrace();
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (final Exception e) {
                    }
                }
            }
            return recentList;
        }
    }

    /**
     * Scoring entry used only by getSortedAdIds; bid holds the product id of the same JSON item.
     */
    public static final class AdWeight {
        public String bid;
        public String adId;
        public int weight;

        @Override
        public final String toString() {
            return new StringBuilder()
                    .append("bid:").append(this.bid)
                    .append(",adid:").append(this.adId)
                    .append(",weight:").append(this.weight).toString();
        }
    }

    /**
     * Orders the given ad ids by how often type-2 ad_analysis rows mention them and returns the
     * ids as ArrayList.toString text, for example "[a7, a3]". Each item must be an object with
     * string keys adid and pid. A missing key or a null array throws inside the try, and the ids
     * scored before that point are returned unsorted.
     */
    public static String getSortedAdIds(JSONArray adIds) {
        if (ServiceDatabase.db == null) {
            return null;
        } else {
            Cursor cursor = null;
            Cursor productCursor = null;
            ArrayList<AdWeight> sortedList = new ArrayList<AdWeight>();
            // Each query is capped at recentLimit rows, so each count runs from 0 to 5. Worked
            // example: an ad id with 3 matching rows and a product id with 8 gives 3*10 + 5*1 =
            // 35. The product part never exceeds 5, so one extra ad-id row (worth 10) outweighs
            // any product difference.
            final int recentLimit = 5;
            final int adIdWeight = 10;
            final int bidWeight = 1;
            try {
                for (int i = 0; i < adIds.length(); i++) {
                    final JSONObject adIdJson = adIds.getJSONObject(i);
                    // 广告id热度
                    final String adid = adIdJson.getString("adid");
                    // The type is bound as the string "2"; both queries count only type-2 rows,
                    // the same type hasRecentRequestType4 reads.
                    cursor = ServiceDatabase.db.rawQuery("SELECT * FROM ad_analysis WHERE adid = ? and type = ? ORDER BY _id desc limit " + recentLimit, new String[]{adid, "2"});
                    final AdWeight weight = new AdWeight();
                    weight.adId = adid;
                    weight.weight = ((cursor != null) ? cursor.getCount() : 0) * adIdWeight;

                    // bid热度
                    String productId = adIdJson.getString("pid");
                    productCursor = ServiceDatabase.db.rawQuery("SELECT * FROM ad_analysis WHERE product_id = ? and type = ? ORDER BY _id desc limit " + recentLimit, new String[]{productId, "2"});
                    weight.weight += ((productCursor != null ? productCursor.getCount() : 0) * bidWeight);
                    weight.bid = productId;
                    sortedList.add(weight);
                    // Counted, both cursors are closed before the next pass opens new ones.
                    cursor.close();
                    productCursor.close();
                }
                // The comparator returns 1 whenever the left weight is at least the right one, so
                // the list ends in ascending weight order and the least-seen ad ids come first in
                // the result.
                Collections.sort(sortedList, new Comparator<AdWeight>() {

                    private int compareByWeight(AdWeight entry, AdWeight other) {
                        return entry.weight >= other.weight ? 1 : -1;
                    }

                    @Override
                    public final int compare(final AdWeight left, final AdWeight right) {
                        return compareByWeight(left, right);
                    }
                });
                if (ServiceConfig.debug) {
                    Log.d(ServiceDatabase.TAG, "sortedList:" + sortedList);
                }
            } catch (final Exception e) {
                if (ServiceConfig.debug) {
                    e.printStackTrace();
                }
            } finally {
                // Covers a pass that threw between opening and closing its cursors; each close has
                // its own try so a failure in one does not skip the other.
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (final Exception e) {
                }
                try {
                    if (productCursor != null) {
                        productCursor.close();
                    }
                } catch (final Exception e) {
                }
            }
            final ArrayList<String> sortedAdIdsList = new ArrayList<String>();
            for (final AdWeight weight : sortedList) {
                sortedAdIdsList.add(weight.adId);
            }
            return sortedAdIdsList.toString();
        }
    }

    /**
     * True if any type-2 ad_analysis row for productId, stamped after local midnight today, has
     * extras JSON with request_type 4. Rows are read newest first, and the loop stops at the first
     * match. Rows whose extras do not parse or lack request_type are skipped.
     */
    public static boolean hasRecentRequestType4(String productId) {
        if (ServiceDatabase.db == null) {
            return false;
        } else {
            boolean hasRecentRequestType4 = false;
            Cursor cursor = null;
            // Midnight is found by subtracting the time of day from now: at 14:30:15 that is
            // (14*3600 + 30*60 + 15) * 1000 = 52,215,000 ms taken off the current time.
            final Date date = new Date();
            final long todayStartTimestamp = System.currentTimeMillis() -
                    (date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds())
                            * 1000; // 今天零点的毫秒时间戳
            try {
                cursor = ServiceDatabase.db
                        .rawQuery("SELECT * FROM ad_analysis WHERE product_id = ? and type = ? ORDER BY timestamp desc ",
                                new String[]{productId, Integer.toString(2)});
                while (cursor != null && cursor.moveToNext()) {
                    final long timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    if (timestamp > todayStartTimestamp) {
                        final String extras = cursor.getString(cursor.getColumnIndexOrThrow("extras"));
                        try {
                            final JSONObject extrasJson = new JSONObject(extras);
                            final int requestType = extrasJson.getInt("request_type");
                            hasRecentRequestType4 = (requestType == 4);
                            if (hasRecentRequestType4) {
                                break;
                            }
                        } catch (final Exception e) {
                        }
                    }
                }
            } catch (final Exception e) {
                if (ServiceConfig.debug) {
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (final Exception e) {
                }
            }
            return hasRecentRequestType4;
        }
    }


    /**
     * Returns the first row for the package in query order, or null. cursorToDownload returns null
     * only when db is closed, so in practice this is simply the first row.
     */
    public static DownloadRecord getDownloadByTargetPkg(String pkg) {
        if (ServiceDatabase.db == null) {

            return null;
        } else {
            DownloadRecord download = null;
            Cursor cursor = null;
            try {
                cursor = ServiceDatabase.db.rawQuery("SELECT * FROM downloads WHERE _targetpkg = ?",
                        new String[]{pkg});
                while (cursor.moveToNext()) {
                    DownloadRecord rs = cursorToDownload(cursor);
                    if (rs != null) {
                        download = rs;
                        break;
                    }
                }
            } catch (final Exception e) {
                if (ServiceConfig.debug) {
                    e.printStackTrace();
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (final Exception e) {
                    }
                }
            }
            return download;
        }
    }

    /**
     * Scans the package's rows and returns the first whose extras JSON has a product_v ending with
     * ver. The test is a suffix match, so ver "10" matches both "10" and "1.2.10". Rows with
     * unparseable extras or no product_v are skipped, and their stack trace is printed whatever
     * the debug flag says.
     */
    public static DownloadRecord getDownloadByPkgAndVersion(String pkg, String ver) {
        if (ServiceDatabase.db == null) {

            return null;
        } else {
            DownloadRecord download = null;
            Cursor cursor = null;
            try {
                cursor = ServiceDatabase.db.rawQuery("SELECT * FROM downloads WHERE _targetpkg = ?",
                        new String[]{pkg});
                while (cursor.moveToNext()) {
                    DownloadRecord rs = cursorToDownload(cursor);
                    if (rs != null) {
                        try {
                            JSONObject json = new JSONObject(rs.extras);
                            String v = json.getString("product_v");
                            if (v != null && v.endsWith(ver)) {
                                download = rs;
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (final Exception e) {
                if (ServiceConfig.debug) {
                    e.printStackTrace();
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (final Exception e) {
                    }
                }
            }
            return download;
        }
    }

    /**
     * Maps the row the cursor is on to a DownloadRecord without moving the cursor, so the caller
     * must position it first. Returns null only when db is closed.
     */
    private static DownloadRecord cursorToDownload(Cursor cursor) {
        if (db == null) return null;
        final String md5 = cursor.getString(cursor.getColumnIndex("_md5"));
        final String url = cursor.getString(cursor.getColumnIndex("_url"));
        final String path = cursor.getString(cursor.getColumnIndex("_path"));
        // _size defaults to -1 in the schema, so a record whose size was never updated reads back
        // as -1.
        final long target = cursor.getLong(cursor.getColumnIndex("_size"));
        final int status = cursor.getInt(cursor.getColumnIndex("_status"));
        final String targetpkg = cursor.getString(cursor.getColumnIndex("_targetpkg"));
        final int downloadtype = cursor.getInt(cursor.getColumnIndex("_downloadtype"));
        final String adid = cursor.getString(cursor.getColumnIndex("_adid"));
        final String extras = cursor.getString(cursor.getColumnIndex("_extras"));
        final long time = cursor.getLong(cursor.getColumnIndex("_time"));
        final String title = cursor.getString(cursor.getColumnIndex("_name"));
        return new DownloadRecord(md5, url, path, title, target, status, downloadtype, adid, extras, time).withTargetPkg(targetpkg);
    }

    /**
     * find the first download entry (maybe none) which has the specified
     * packageName.
     */
    private static DownloadRecord findFirstDownloadByPkg(final String packageName) {
        if (ServiceDatabase.db == null) {

            return null;
        } else {
            final String sql = "select * from downloads where _targetpkg = ?";
            Cursor c = null;
            try {
                c = ServiceDatabase.db.rawQuery(sql, new String[]{packageName});
                if (c != null && c.moveToNext()) {
                    return ServiceDatabase.cursorToDownload(c);
                }
            } catch (final Exception e) {
                if (ServiceConfig.debug) {
                    e.printStackTrace();
                }
            } finally {
                if (c != null) {
                    try {
                        c.close();
                    } catch (final Exception e) {
                    }
                }
            }
            return null;
        }
    }

    /**
     * Removes every download row for the package, not just the first.
     */
    private static void deleteDownloadsByPkg(final String packageName) {
        if (ServiceDatabase.db == null) {

            return;
        }
        try {
            ServiceDatabase.db
                    .execSQL("delete from downloads where _targetpkg = ?", new Object[]{packageName});
        } catch (final Exception e) {
            if (ServiceConfig.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes every row with this md5; there is normally one, given the duplicate check in
     * insertDownload.
     */
    private static void deleteDownloadByMd5(final String md5) {
        if (ServiceDatabase.db == null) {

            return;
        }
        try {
            ServiceDatabase.db.execSQL("delete from downloads where _md5 = ?", new Object[]{md5});
        } catch (final Exception e) {
            if (ServiceConfig.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a new games_log row stamped with the current time. appkey is NOT NULL in the schema, so
     * a null appkey makes the row insert fail.
     */
    private static void insertGameLog(String targetPkg, String gameName, String appkey, String channel) {
        if (ServiceDatabase.db == null) {

            return;
        }
        final ContentValues values = new ContentValues();
        try {
            values.put(COLUMN_TARGET_PKG, targetPkg);
            values.put(COLUMN_GAME_NAME, gameName);
            values.put("appkey", appkey);
            values.put("channel", channel);
            values.put(COLUMN_LAST_OPEN_TIME, System.currentTimeMillis());
            ServiceDatabase.db.add(TABLE_GAMES_LOG, values);
        } catch (Exception e) {
            if (ServiceConfig.debug) {
                Log.e(ServiceDatabase.TAG, e.toString());
            }
        }
    }

    /**
     * Records that pkg was just opened. If games_log already has rows for it, all of them get the
     * new time, name, appkey and channel; otherwise a new row is inserted.
     */
    static void upsertGameLog(String pkg, String name, String appkey, String channel) {
        if (ServiceDatabase.db == null) return;
        // A null channel becomes empty. On the insert path the empty string is stored as is; on
        // the update path below it is replaced with CURRENT00000.
        if (channel == null) {
            channel = "";
        }
        Cursor cursor = null;
        try {
            cursor = ServiceDatabase.db.rawQuery("select * from games_log where targetPkg = ?", new String[]{pkg});
            if (cursor != null && cursor.getCount() > 0) {
                final ContentValues values = new ContentValues();
                values.put(COLUMN_LAST_OPEN_TIME, System.currentTimeMillis());
                values.put(COLUMN_GAME_NAME, name);
                values.put("appkey", appkey);
                if(null == channel || "".equals(channel))
                    channel = "CURRENT00000";
                values.put("channel", channel);
                ServiceDatabase.db.update(TABLE_GAMES_LOG, values, "targetPkg=?", new String[]{pkg});
                return;
            }

            ServiceDatabase.insertGameLog(pkg, name, appkey, channel);
        } catch (final Exception e) {
            if (ServiceConfig.debug) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Holder for one games_log row as read by getGameLogs and getLatestGameLog.
     */
    public static final class GameLog {

        public String appkey;

        public String channel;

        public String targetPkg;

        public String gameName;

        public long lastOpenTime;
    }

    /**
     * Returns every games_log row in table order. The list is empty when there are none or the
     * query fails, and null when db is closed.
     */
    public static ArrayList<GameLog> getGameLogs() {
        if (ServiceDatabase.db == null) {

            return null;
        } else {
            final ArrayList<GameLog> list = new ArrayList<GameLog>();
            Cursor cursor = null;
            try {
                cursor = ServiceDatabase.db.rawQuery("select * from games_log", null);
                while (cursor != null && cursor.moveToNext()) {
                    final GameLog log = new GameLog();
                    log.appkey = cursor.getString(cursor.getColumnIndexOrThrow("appkey"));
                    log.channel = cursor.getString(cursor.getColumnIndexOrThrow("channel"));
                    log.targetPkg = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TARGET_PKG));
                    log.gameName = cursor.getString(cursor
                            .getColumnIndexOrThrow(COLUMN_GAME_NAME));
                    log.lastOpenTime = cursor.getLong(cursor
                            .getColumnIndexOrThrow(COLUMN_LAST_OPEN_TIME));
                    list.add(log);
                }
            } catch (final Exception e) {
                if (ServiceConfig.debug) {
                    e.printStackTrace();
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (final Exception e) {
                    }
                }
            }
            return list;
        }
    }

    /**
     * Returns the most recently opened row for pkg, or null when none exists, db is closed, or
     * getColumnIndexOrThrow finds a column missing.
     */
    public static GameLog getLatestGameLog(String pkg) {
        if (ServiceDatabase.db == null) {
            return null;
        }

        GameLog gameLog = null;
        Cursor cursor = null;
        try {
            final String sqlStr = "select * from games_log where targetPkg=? order by last_open_time desc" +
                    " limit 1";
            if ((cursor = ServiceDatabase.db.rawQuery(sqlStr, new String[]{pkg})) != null && cursor.moveToNext()) {
                gameLog = new GameLog();
                gameLog.appkey = cursor.getString(cursor.getColumnIndexOrThrow("appkey"));
                gameLog.channel = cursor.getString(cursor.getColumnIndexOrThrow("channel"));
                gameLog.targetPkg = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TARGET_PKG));
                cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_GAME_NAME));
                gameLog.lastOpenTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_LAST_OPEN_TIME));
            }

        } catch (final Exception e) {
            if (ServiceConfig.debug) {
                e.printStackTrace();
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (final Exception e) {
                }
            }
        }

        return gameLog;
    }

    /**
     * Finds the least recently opened game that was last opened more than 7 whole days ago and is
     * still installed, and returns a map with the keys pkgName and gameName. Returns null if no
     * row qualifies, db is closed or the query fails.
     */
    private static HashMap<String, String> findStaleInstalledGame(Context context) {
        HashMap<String, String> map = null;
        if (ServiceDatabase.db == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = ServiceDatabase.db.rawQuery("SELECT * FROM games_log order by last_open_time",
                    null);
            long now = System.currentTimeMillis();
            boolean installed;
            long days;
            // the first game not opened for more than 7 days that is still installed
            do {
                // The inner loop skips rows opened within 7 days; the outer loop skips packages
                // that DisplayUtil.isAppInstalled reports as absent. Days use integer division, so
                // 8.5 days since the last open gives 8 and qualifies, while 7.9 gives 7 and is
                // skipped. Running out of rows returns the still-null map, and the finally block
                // closes the cursor.
                do {
                    if (!cursor.moveToNext()) {
                        return map;
                    }
                    long lastOpenTime = cursor.getLong(cursor
                            .getColumnIndex(COLUMN_LAST_OPEN_TIME));
                    days = (now - lastOpenTime) / DateUtils.DAY_IN_MILLIS;
                } while (days <= 7L);
                String pkgName = cursor.getString(cursor
                        .getColumnIndex(COLUMN_TARGET_PKG));
                installed = DisplayUtil.isAppInstalled(context, pkgName);
            } while (!installed);
            map = new HashMap<String, String>();
            String pkgName = cursor.getString(cursor
                    .getColumnIndex(COLUMN_TARGET_PKG));
            map.put("pkgName", pkgName);
            String gameName = cursor.getString(cursor
                    .getColumnIndex(COLUMN_GAME_NAME));
            map.put("gameName", gameName);
        } catch (Exception e) {
            if (ServiceConfig.debug) {
                e.printStackTrace();
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return map;
    }

    /**
     * install_notice_config holds a single row: the old one is deleted, then the config is stored
     * as Gson JSON with the current time. Errors are printed whatever the debug flag says.
     */
    public static void saveInstallNoticeConfig(final InstallNoticeConfig config) {
        if (ServiceDatabase.db == null) return;
        try {
            ServiceDatabase.db.execSQL("DELETE FROM " + TABLE_INSTALL_NOTICE_CONFIG, null);
            final ContentValues values = new ContentValues();
            final Gson parser = new Gson();
            values.put("config", parser.toJson(config));
            values.put("timestamp", System.currentTimeMillis());
            ServiceDatabase.db.add(TABLE_INSTALL_NOTICE_CONFIG, values);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates timestamp on every row of the table, which is the one saved config if any; with no
     * row it changes nothing.
     */
    public static void refreshInstallNoticeConfigTime() {
        if (ServiceDatabase.db == null) return;
        try {
            final ContentValues values = new ContentValues();
            values.put("timestamp", System.currentTimeMillis());
            ServiceDatabase.db.update(TABLE_INSTALL_NOTICE_CONFIG, values, null, null);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first stored row back through Gson and overwrites its timestamp with the column
     * value last written by saveInstallNoticeConfig or refreshInstallNoticeConfigTime. Returns
     * null when the table is empty, db is closed or parsing fails.
     */
    public static InstallNoticeConfig getInstallNoticeConfig() {
        if (ServiceDatabase.db == null) return null;
        Cursor cursor = null;
        try {
            cursor = ServiceDatabase.db
                    .rawQuery("SELECT * FROM " + TABLE_INSTALL_NOTICE_CONFIG, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final String configString = cursor
                        .getString(cursor.getColumnIndex("config"));
                final Gson parser = new Gson();
                final InstallNoticeConfig config = parser
                        .fromJson(configString, InstallNoticeConfig.class);
                config.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                return config;
            }

        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Holder for one install_notice row, identified by noticeKey.
     */
    public static final class InstallNotice {

        public String noticeKey;

        /**
         * the noticed times.
         */
        public int times;

        /**
         * the timestamp.
         */
        public long timestamp;
        /**
         * the notice path.
         */
        public String path;

        public String targetPkg;
    }

    /**
     * Removes every notice with this key.
     */
    public static void deleteInstallNotice(final String noticeKey) {
        if (ServiceDatabase.db == null) return;
        try {
            ServiceDatabase.db.execSQL("DELETE FROM " + TABLE_INSTALL_NOTICE + " WHERE notice_key=?", new
                    String[]{noticeKey});
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a fresh notice for noticeKey after removing any rows already using the key, so the
     * key is left with one row whose times counter restarts at 0.
     */
    public static void saveInstallNotice(final String noticeKey, final String path, final String targetPkg) {
        if (ServiceDatabase.db == null) {

            return;
        }
        Cursor cursor = null;
        try {
            cursor = ServiceDatabase.db.rawQuery("SELECT * FROM " + TABLE_INSTALL_NOTICE
                            + " WHERE notice_key = ?",
                    new String[]{noticeKey});
            if (cursor != null && cursor.getCount() > 0) {
                ServiceDatabase.db.execSQL("DELETE FROM " + TABLE_INSTALL_NOTICE + " where notice_key=?", new Object[]{noticeKey});
            }
            final ContentValues values = new ContentValues();
            values.put("times", 0);
            values.put("timestamp", System.currentTimeMillis());
            values.put("path", path);
            values.put("targetPkg", targetPkg);
            values.put("notice_key", noticeKey);
            ServiceDatabase.db.add(TABLE_INSTALL_NOTICE, values);
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads times from the first row for the key, then writes times + 1 and the current time to
     * every row with that key. Does nothing when the key is absent.
     */
    public static void incrementInstallNoticeTimes(final String noticeKey) {
        if (ServiceDatabase.db == null) return;
        Cursor cursor = null;
        try {
            cursor = ServiceDatabase.db.rawQuery("SELECT * FROM " + TABLE_INSTALL_NOTICE
                            + " WHERE notice_key = ?",
                    new String[]{noticeKey});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final int times = cursor.getInt(cursor.getColumnIndex("times"));
                final ContentValues values = new ContentValues();
                values.put("times", times + 1);
                values.put("timestamp", System.currentTimeMillis());
                ServiceDatabase.db.update(TABLE_INSTALL_NOTICE, values, "notice_key=?",
                        new String[]{noticeKey});

            }
        } catch (final Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns all notices in table order. The list is empty when there are none; the result is
     * null when db is closed or the query fails.
     */
    public static ArrayList<InstallNotice> getInstallNotices() {
        if (ServiceDatabase.db == null) {

            return null;
        }
        Cursor cursor = null;
        try {
            cursor = ServiceDatabase.db.rawQuery("SELECT * FROM " + TABLE_INSTALL_NOTICE,
                    null);
            final ArrayList<InstallNotice> noticesList = new ArrayList<InstallNotice>();
            while (cursor != null && cursor.moveToNext()) {
                final InstallNotice notice = new InstallNotice();
                notice.noticeKey = cursor.getString(cursor.getColumnIndex("notice_key"));
                notice.times = cursor.getInt(cursor.getColumnIndex("times"));
                notice.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                notice.path = cursor.getString(cursor.getColumnIndex("path"));
                notice.targetPkg = cursor.getString(cursor.getColumnIndex("targetPkg"));
                noticesList.add(notice);
            }
            return noticesList;
        } catch (final Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Holder for one ad_analysis row; the state column is not read into it.
     */
    public static final class AdAnalysis {

        public String adId;

        public String productId;

        public int type;

        public long timestamp;

        public String serialNumber;

        public String extras;
    }

    /**
     * Adds an event row with state left at its default of 0, which is what
     * getUnprocessedAdAnalysis looks for. Returns the result of db.insert, or -1 when db is closed
     * or an exception is thrown.
     */
    public static long insertAdAnalysis(final int type, final String productId, final String adId,
                                        final String serialNo, final String extras) {
        if (ServiceDatabase.db == null) {
            return -1;
        }
        try {
            final ContentValues values = new ContentValues();
            values.put("adid", adId);
            values.put("product_id", productId);
            values.put("type", type);
            values.put("timestamp", System.currentTimeMillis());
            values.put("serial_number", serialNo);
            values.put("extras", extras);
            return ServiceDatabase.db.insert(TABLE_AD_ANALYSIS, values);
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Sets state to 1 so the rows drop out of getUnprocessedAdAnalysis. With an empty or null
     * serialNumber, every row of that type and adId is marked across all serial numbers; otherwise
     * only rows that also match the serial number are marked.
     */
    public static void markAdAnalysisProcessed(final int type, final String serialNumber,
                                               final String adId) {
        if (ServiceDatabase.db == null) {

            return;
        }
        try {
            final ContentValues values = new ContentValues();
            values.put("state", 1);
            if (TextUtils.isEmpty(serialNumber)) {
                ServiceDatabase.db.update(TABLE_AD_ANALYSIS, values, "type=? and adid=?",
                        new String[]{Integer.toString(type), adId});
            } else {
                ServiceDatabase.db.update(TABLE_AD_ANALYSIS, values, "type=? and  serial_number=? and adid=?",
                        new String[]{Integer.toString(type), serialNumber, adId});
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like markAdAnalysisProcessed but ignores adid, so an empty serialNumber marks every row of
     * the type.
     */
    private static void markAdAnalysisProcessedByType(final int type, final String serialNumber) {
        if (ServiceDatabase.db == null) {

            return;
        }
        try {
            final ContentValues values = new ContentValues();
            values.put("state", 1);
            if (TextUtils.isEmpty(serialNumber)) {
                ServiceDatabase.db.update(TABLE_AD_ANALYSIS, values, "type=?",
                        new String[]{Integer.toString(type)});
            } else {
                ServiceDatabase.db.update(TABLE_AD_ANALYSIS, values, "type=? and  serial_number=?",
                        new String[]{Integer.toString(type), serialNumber});
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the newest row matching serialNo and type, and also adId when adId is non-null.
     * Returns null if none matches, db is closed or the query fails.
     */
    public static AdAnalysis findAdAnalysis(final int type, final String serialNo, final String adId) {
        if (ServiceDatabase.db == null) {

            return null;
        }
        Cursor cursor = null;
        AdAnalysis adAnalysis = null;
        try {
            if (adId == null) {

                cursor = ServiceDatabase.db.rawQuery("SELECT * FROM " + TABLE_AD_ANALYSIS
                                + " WHERE  serial_number = ? and type = ? ORDER BY timestamp desc",
                        new String[]{serialNo, Integer.toString(type)});

            } else {

                cursor = ServiceDatabase.db.rawQuery("SELECT * FROM " + TABLE_AD_ANALYSIS
                                + " WHERE adid = ? and serial_number = ? and type = ? ORDER BY timestamp desc",
                        new String[]{adId, serialNo, Integer.toString(type)});

            }

            // Only the first row is read, which is the newest by timestamp.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final AdAnalysis analysis = new AdAnalysis();
                analysis.adId = cursor.getString(cursor.getColumnIndex("adid"));
                analysis.productId = cursor.getString(cursor.getColumnIndex("product_id"));
                analysis.type = cursor.getInt(cursor.getColumnIndex("type"));
                analysis.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                analysis.serialNumber = cursor.getString(cursor.getColumnIndex("serial_number"));
                analysis.extras = cursor.getString(cursor.getColumnIndex("extras"));
                adAnalysis = analysis;
            }
            return adAnalysis;
        } catch (final Exception e) {
            if (ServiceConfig.debug) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns at most three rows with state 0, newest first; older unprocessed events are not
     * returned until newer ones are marked. The result is null when db is closed and holds
     * whatever was read before a failure.
     */
    public static ArrayList<AdAnalysis> getUnprocessedAdAnalysis() {
        if (ServiceDatabase.db == null) {

            return null;
        }
        Cursor cursor = null;
        final ArrayList<AdAnalysis> analysisList = new ArrayList<AdAnalysis>();
        try {
            cursor = ServiceDatabase.db
                    .rawQuery("SELECT * FROM " + TABLE_AD_ANALYSIS
                                    + " WHERE state = 0 ORDER BY timestamp desc limit 3",
                            null);
            while (cursor != null && cursor.moveToNext()) {
                final AdAnalysis analysis = new AdAnalysis();
                analysis.adId = cursor.getString(cursor.getColumnIndex("adid"));
                analysis.productId = cursor.getString(cursor.getColumnIndex("product_id"));
                analysis.type = cursor.getInt(cursor.getColumnIndex("type"));
                analysis.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                analysis.serialNumber = cursor.getString(cursor.getColumnIndex("serial_number"));
                analysis.extras = cursor.getString(cursor.getColumnIndex("extras"));
                analysisList.add(analysis);
            }
        } catch (final Exception e) {
            if (ServiceConfig.debug) {
                e.printStackTrace();
            }
        }
        return analysisList;
    }

    /**
     * Returns the newest row of the type. If either adId or productId is null, both filters are
     * dropped and the newest row of that type for any ad or product is returned.
     */
    private static AdAnalysis findLatestAdAnalysis(final int type, final String productId, final String adId) {
        if (ServiceDatabase.db == null) {

            return null;
        }
        Cursor cursor = null;
        AdAnalysis adAnalysis = null;
        try {
            if (adId == null || productId == null) {
                cursor = ServiceDatabase.db
                        .rawQuery("SELECT * FROM " + TABLE_AD_ANALYSIS + " WHERE type = ? ORDER BY timestamp desc",
                                new String[]{String.valueOf(type)});
            } else {

                cursor = ServiceDatabase.db.rawQuery("SELECT * FROM " + TABLE_AD_ANALYSIS
                                + " WHERE adid = ? and product_id = ? and type = ? ORDER BY timestamp " +
                                "desc",
                        new String[]{adId, productId, String.valueOf(type)});

            }

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                final AdAnalysis analysis = new AdAnalysis();
                analysis.adId = cursor.getString(cursor.getColumnIndex("adid"));
                analysis.productId = cursor.getString(cursor.getColumnIndex("product_id"));
                analysis.type = cursor.getInt(cursor.getColumnIndex("type"));
                analysis.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                analysis.serialNumber = cursor.getString(cursor.getColumnIndex("serial_number"));
                analysis.extras = cursor.getString(cursor.getColumnIndex("extras"));
                adAnalysis = analysis;
            }
        } catch (final Exception e) {
            if (ServiceConfig.debug) {
                e.printStackTrace();
            }
        }
        return adAnalysis;
    }

    /**
     * Stores price as text in the money column and productTitle in the pkg column, with the
     * current time.
     */
    public static void insertPaymentRecord(final String productTitle, final String price) {
        if (ServiceDatabase.db == null) {

            return;
        }
        try {
            final ContentValues values = new ContentValues();
            values.put("pkg", productTitle);
            values.put("money", price);
            values.put("timestamp", System.currentTimeMillis());
            ServiceDatabase.db.add(TABLE_RECORD_PAYMENT, values);
        } catch (final Exception e) {
            if (ServiceConfig.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sums every money value, each parsed with Float.valueOf. For rows "1.99" and "3" the result
     * is 4.99 as a float, and no rows gives 0. Returns -1 when db is closed or when any value
     * fails to parse, including a null value, because that throws and the partial sum is
     * discarded.
     */
    public static float getTotalPaymentMoney() {
        if (ServiceDatabase.db == null) {

            return -1.0F;
        }
        Cursor cursor = null;
        float money = 0.0F;
        try {
            cursor = ServiceDatabase.db.rawQuery("SELECT money from record_payment", null);
            while (cursor != null && cursor.moveToNext()) {
                final String priceStr = cursor.getString(cursor.getColumnIndex("money"));
                money += Float.valueOf(priceStr);
            }
            return money;
        } catch (final Exception e) {
            if (ServiceConfig.debug) {
                e.printStackTrace();
            }
            return -1.0F;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Keeps one row: it clears push_config, then stores the Gson JSON of config together with its
     * interval and timestamp fields in separate columns. A null config is ignored and the old row
     * stays.
     */
    public static void savePushConfig(PushConfig config) {
        if (ServiceDatabase.db == null || config == null) return;
        try {
            ServiceDatabase.db.execSQL("delete from " + TABLE_PUSH_CONFIG, null);
            final ContentValues values = new ContentValues();
            final Gson parser = new Gson();
            values.put("config", parser.toJson(config));
            values.put("valid_interval", config.interval);
            values.put("timestamp", config.timestamp);
            ServiceDatabase.db.add(TABLE_PUSH_CONFIG, values);

        } catch (final Exception e) {
            if (ServiceConfig.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the first row back through Gson and takes timestamp from its column, which
     * savePushConfig filled from config.timestamp. Returns null when nothing is stored, db is
     * closed or parsing fails.
     */
    public static PushConfig getPushConfig() {
        if (ServiceDatabase.db == null) {

            return null;
        }
        Cursor cursor = null;
        try {
            cursor = ServiceDatabase.db.rawQuery("select * from " + TABLE_PUSH_CONFIG + " limit 1",
                    null);
            if (cursor != null && cursor.moveToNext()) {
                final String config = cursor.getString(cursor.getColumnIndexOrThrow("config"));
                final Gson parser = new Gson();
                final PushConfig pushConfig = parser.fromJson(config, PushConfig.class);
                pushConfig.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                return pushConfig;
            }
        } catch (final Exception e) {
            if (ServiceConfig.debug) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (final Exception e) {
            }
        }
        return null;
    }

    /**
     * Three feature switches stored as 0 or 1 integers in function_config.
     */
    public static final class FunctionConfig {

        /**
         * 是否允许语音播报.
         */
        public boolean allowInstallNoticeVoice;

        public boolean allowDownloadPause;

        public boolean allowQuitValid;

    }

    /**
     * Returns null only when db is closed. Otherwise a config always comes back, read from the
     * first row or, when the table is empty or the read fails, set to the same defaults the schema
     * uses: voice on, pause off and quit off.
     */
    public static FunctionConfig getFunctionConfig() {
        if (ServiceDatabase.db == null) {
            Log.w(ServiceDatabase.TAG, "queryFunConfig the DB is not open!");
            return null;
        }
        Cursor cursor = null;
        final FunctionConfig funConfig = new FunctionConfig();
        try {
            cursor = ServiceDatabase.db.rawQuery("select * from " + TABLE_FUNCTION_CONFIG + " limit 1",
                    null);
            if (cursor != null && cursor.moveToNext()) {
                funConfig.allowInstallNoticeVoice = cursor.getInt(cursor
                        .getColumnIndexOrThrow("allow_install_notice_voice")) == 1;
                funConfig.allowDownloadPause = cursor.getInt(cursor
                        .getColumnIndexOrThrow("allow_download_pause")) == 1;
                funConfig.allowQuitValid = cursor.getInt(cursor
                        .getColumnIndexOrThrow("allow_quit_valid")) == 1;
            } else {
                funConfig.allowInstallNoticeVoice = true;
                funConfig.allowDownloadPause = false;
                funConfig.allowQuitValid = false;
            }
        } catch (final Exception e) {
            if (ServiceConfig.debug) {
                e.printStackTrace();
            }
            funConfig.allowInstallNoticeVoice = true;
            funConfig.allowDownloadPause = false;
            funConfig.allowQuitValid = false;
        } finally {
            try {
                if (null != cursor) {
                    cursor.close();
                }
            } catch (final Exception e) {
            }
        }
        return funConfig;
    }

    /**
     * Replaces the single row with config's three flags stored as 1 or 0. The delete runs before
     * config is read, so a null config leaves the table empty, and getFunctionConfig then returns
     * its defaults.
     */
    public static void saveFunctionConfig(final FunctionConfig config) {
        if (ServiceDatabase.db == null) return;
        try {
            ServiceDatabase.db.execSQL("delete from " + TABLE_FUNCTION_CONFIG, null);
            final ContentValues values = new ContentValues();
            values.put("allow_install_notice_voice", config.allowInstallNoticeVoice ? 1 : 0);
            values.put("allow_download_pause", config.allowDownloadPause ? 1 : 0);
            values.put("allow_quit_valid", config.allowQuitValid ? 1 : 0);
            ServiceDatabase.db.add(TABLE_FUNCTION_CONFIG, values);
        } catch (final Exception e) {
            if (ServiceConfig.debug) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Holder for one shortcut_table row.
     */
    public static final class ShortcutEntry {

        public String url;

        public int type;

        public String name;

        public String extras;

        public String pkg;

        public String icon;
    }

    /**
     * Appends a row without checking for an existing name, so one name can appear more than once.
     * Unlike most methods here, exceptions from add are not caught.
     */
    public static void saveShortcut(final ShortcutEntry record) {
        if (ServiceDatabase.db == null || record == null) return;
        final ContentValues values = new ContentValues();
        values.put("type", record.type);
        values.put("name", record.name);
        values.put("url", record.url);
        values.put("pkg", record.pkg);
        values.put("extras", record.extras);
        values.put("icon", record.icon);
        ServiceDatabase.db.add(TABLE_SHORTCUT, values);
    }

    /**
     * Returns every shortcut in table order, or null when db is closed. The query runs outside any
     * try, so its failure reaches the caller. A missing column makes getColumnIndexOrThrow throw
     * out of the loop, after the finally block has closed the cursor.
     */
    public static ArrayList<ShortcutEntry> getShortcuts() {
        if (ServiceDatabase.db == null) return null;
        final Cursor cursor = ServiceDatabase.db.rawQuery("SELECT * FROM " + TABLE_SHORTCUT,
                null);
        final ArrayList<ShortcutEntry> shortcuts = new ArrayList<ShortcutEntry>();
        try {
            while (cursor != null && cursor.moveToNext()) {
                final ShortcutEntry entry = new ShortcutEntry();
                entry.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                entry.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                entry.pkg = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                entry.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                entry.extras = cursor.getString(cursor.getColumnIndexOrThrow("extras"));
                entry.icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
                shortcuts.add(entry);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return shortcuts;
    }

    /**
     * Deletes every shortcut with this name; exceptions reach the caller.
     */
    public static void deleteShortcutByName(final String name) {
        if (ServiceDatabase.db == null) return;
        ServiceDatabase.db.delete(TABLE_SHORTCUT, "name = ?", new String[]{name});
    }

    /**
     * Runs the parent setup first, then creates each table only if it is absent. Unlike the
     * others, downloads has no _id or key. _md5, _name, _url, _path and _targetpkg are NOT NULL,
     * and _size and _status default to -1 and 1.
     */
    @Override
    protected final void onCreate(final SQLiteDatabase database) {
        super.onCreate(database);
        database.execSQL("CREATE TABLE IF NOT EXISTS downloads(_md5 TEXT NOT NULL , _name TEXT NOT NULL , _url TEXT NOT NULL, _path TEXT NOT NULL, _size INTEGER DEFAULT -1, _status INTEGER DEFAULT 1, _targetpkg TEXT NOT NULL, _downloadtype INTEGER,_adid TEXT,_extras TEXT,_time INTEGER)");

        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_GAMES_LOG + "(_id INTEGER PRIMARY KEY autoincrement, " + COLUMN_TARGET_PKG + " TEXT NOT NULL, " + COLUMN_GAME_NAME + " TEXT , " + COLUMN_LAST_OPEN_TIME + " INTEGER , " + "appkey TEXT NOT NULL, " + "channel TEXT )");
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_INSTALL_NOTICE_CONFIG + "(_id INTEGER PRIMARY KEY autoincrement, config TEXT NOT NULL, timestamp INTEGER)");
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_INSTALL_NOTICE + "(_id INTEGER PRIMARY KEY autoincrement, notice_key TEXT NOT NULL, times INTEGER DEFAULT 0," + "timestamp INTEGER" + ",path TEXT,targetPkg TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_AD_ANALYSIS + "(_id INTEGER PRIMARY KEY autoincrement, adid TEXT , product_id TEXT,type INTEGER DEFAULT 0,timestamp INTEGER,serial_number TEXT,extras TEXT,state INTEGER DEFAULT 0)");
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_RECORD_PAYMENT + "(_id INTEGER PRIMARY KEY autoincrement, pkg TEXT , money TEXT,timestamp INTEGER,extras TEXT)");
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_PUSH_CONFIG + "(_id INTEGER PRIMARY KEY autoincrement, config TEXT , valid_interval INTEGER,timestamp INTEGER)");
        // These column defaults match the fallback values in getFunctionConfig.
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_FUNCTION_CONFIG + "(_id INTEGER PRIMARY KEY autoincrement, allow_install_notice_voice INTEGER DEFAULT 1, allow_download_pause INTEGER DEFAULT 0,allow_quit_valid INTEGER DEFAULT 0)");
        database.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_SHORTCUT + "(_id INTEGER PRIMARY KEY autoincrement, type INTEGER DEFAULT 0, name TEXT,url TEXT,pkg TEXT,icon TEXT,extras TEXT)");

    }

    /**
     * Any move to a higher version drops all nine tables and recreates them empty through
     * onCreate. A call with newV not above oldV changes nothing after the debug log.
     */
    @Override
    protected final void onUpgrade(final SQLiteDatabase database, final int oldV, final int newV) {
        if (ServiceConfig.debug) {
            Log.i(ServiceDatabase.TAG, "Upgrading alarms database from version " + oldV + " to " + newV + ", which will destroy all old data");
        }
        if (newV <= oldV) {
            return;
        }
        database.execSQL("DROP TABLE IF EXISTS downloads");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_GAMES_LOG);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_INSTALL_NOTICE_CONFIG);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_INSTALL_NOTICE);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_AD_ANALYSIS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORD_PAYMENT);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PUSH_CONFIG);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_FUNCTION_CONFIG);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_SHORTCUT);
        onCreate(database);
    }

    /**
     * Closes the shared handle but leaves db set, so a later initialize returns at its first check
     * and does not reopen the file.
     */
    public static void close() {
        if (ServiceDatabase.db != null) {
            ServiceDatabase.db.close();
        }
    }
}
