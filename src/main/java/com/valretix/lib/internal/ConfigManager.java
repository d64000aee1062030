/*
 * Loads JSON key-value files from the app's assets into in-memory maps and serves their values as
 * strings, with an empty string for anything missing. getInstance builds a single instance lazily.
 * Its constructor reads RSA_config.txt first, because loadSkynetConfig needs that file's publicKey
 * to decrypt skynet_config.txt. Other asset files are parsed on demand by loadNestedConfig and
 * read back through getNestedValue. Every asset read goes through readAsset, which caches the text
 * per file name and caches failures as empty strings.
 */
package com.valretix.lib.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import com.valretix.lib.config.ConfigLoader;
import com.valretix.lib.security.RsaCrypto;

/**
 * config file loader
 *
 */
public final class ConfigManager {
    /**
     * Config manager
     */
    private static volatile ConfigManager sInstance = null;
    /**
     * A zero-length array serving as the monitor for creating the instance.
     */
    private static final byte[] LOCK = new byte[0];

    /**
     * singleton
     */
    public static ConfigManager getInstance(Context context) {
        // Double-checked locking: the volatile field lets the second check see an instance
        // published by another thread, and the lock stops two threads from both constructing one.
        // The context argument is used on the first call alone, and later calls ignore it.
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    // Keeping the application context means the singleton does not hold on to a
                    // caller's shorter-lived context.
                    sInstance = new ConfigManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private Context context;


    /**
     * skynet_config config data
     */
    private HashMap<String, String> skynetConfig = new HashMap<>();

    /**
     * Cache assets file contents
     */
    private ConcurrentHashMap<String, String> assetCache = new ConcurrentHashMap<>();
    /**
     * Cache nest config
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> nestedConfigs = new ConcurrentHashMap<>();

    /**
     * RSA config
     */
    private HashMap<String, String> rsaConfig = new HashMap<>();


    private ConfigManager(Context ctx) {
        context = ctx;
        // The order matters because loadSkynetConfig reads publicKey from rsaConfig; reversing
        // these calls would make it decrypt with an empty key string.
        loadRsaConfig();
        loadSkynetConfig();
    }

    /**
     * skynet configuration file
     */
    private void loadSkynetConfig() {
        String cfg = readAsset("skynet_config.txt");
        if (cfg.equals("")) {
            return;
        }
        try {
            // The encrypted form is a JSON array of Base64 strings. Each string is decrypted on
            // its own with the public key, and the plain pieces are joined in array order before
            // URL decoding.
            JSONArray array = new JSONArray(cfg);
            String pk = rsaConfig.get("publicKey");
            // A missing publicKey is passed to RsaCrypto as an empty string rather than null.
            if(pk == null) pk = "";
            StringBuffer sb = new StringBuffer();
            int len = array.length();
            Base64 decoder = new Base64();
            for(int i = 0; i < len; i ++) {
                byte[] data = decoder.decode(array.getString(i));
                byte[] tmp = RsaCrypto.decryptWithPublicKey(data, pk);
                sb.append(new String(tmp));
            }
            // The joined text is URL-encoded UTF-8, so %7B becomes {, and the result must parse as
            // a JSON object whose values are read as strings.
            String plainCfg = URLDecoder.decode(sb.toString(), "utf-8");
            // When ConfigLoader.foundEasterEgg is set, the whole decrypted config text is written
            // to the log.
            if (ConfigLoader.foundEasterEgg)
                Log.i("RSA", "skynet_config.txt=" + plainCfg);
            JSONObject json = new JSONObject(plainCfg);
            Iterator<?> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                skynetConfig.put(key, json.getString(key));
            }
        } catch (Exception e){
            // Any failure in the decrypt path lands here, for example a file holding a JSON object
            // where an array is expected, and the raw file is then tried as plain JSON. Keys put
            // before the failure stay in the map.
            e.printStackTrace();
            // Fall back to reading the file as plain JSON
            try {
                JSONObject json = new JSONObject(cfg);
                Iterator<?> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next().toString();
                    skynetConfig.put(key, json.getString(key));
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Get values in skynet_config.txt.
     *
     * @param key target key
     * @return value
     */
    public final String getSkynetValue(String key) {
        String value = skynetConfig.get(key);
        // Missing keys come back as empty strings, so callers can't tell a missing key from an
        // empty value.
        return value == null ? "" : value;
    }

    /**
     * Load the nested config file
     */
    public final void loadNestedConfig(String filename) {
        // A second load of the same file reparses the cached text from readAsset instead of
        // reopening the asset.
        String cfg = readAsset(filename);
        if (cfg.equals("")) {
            return;
        }
        ConcurrentHashMap<String, String> dic = null;
        JSONObject json;
        try {
            json = new JSONObject(cfg);
            Iterator<?> keys = json.keys();
            while (keys.hasNext()) {
                // The map is created lazily, so a JSON object with no keys leaves dic null and
                // nothing is stored for this file.
                if (dic == null) {
                    dic = new ConcurrentHashMap<>();
                }
                String key = keys.next().toString();
                dic.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            // Malformed JSON returns without touching nestedConfigs, so any map stored earlier
            // under this name is kept.
            return;
        }
        if (dic != null) {
            // A later successful load replaces the whole map stored for this file name.
            nestedConfigs.put(filename, dic);
        }
    }

    /**
     * Get value in nested config file.
     *
     * @param filename filename
     * @param key      target key
     * @return value
     */
    public final String getNestedValue(String filename, String key) {
        ConcurrentHashMap<String, String> dic = nestedConfigs.get(filename);
        // A file that was never loaded, failed to parse or held no keys reads as an empty string
        // for every key.
        if (dic == null) {
            return "";
        }
        String value = dic.get(key);
        return value == null ? "" : value;
    }


    /**
     * Read asset files.
     *
     * @param filename filename
     * @return contents
     */
    public final synchronized String readAsset(String filename) {
        // Null or empty names return an empty string without touching the cache; the synchronized
        // method keeps concurrent callers from opening the same uncached asset twice.
        if (TextUtils.isEmpty(filename)) {
            return "";
        }
        // Read file contents from cache.
        String content = assetCache.get(filename);
        if (content != null) {
            return content;
        }
        InputStream is = null;
        ByteArrayOutputStream os = null;
        try {
            is = context.getAssets().open(filename);
            byte[] buf = new byte[1024];
            int sz = is.read(buf);
            os = new ByteArrayOutputStream(1024);
            // read returns -1 at end of stream, which ends the loop, and the output stream grows
            // past its initial 1024 bytes as needed.
            while (sz > 0) {
                os.write(buf, 0, sz);
                sz = is.read(buf);
            }
            // toString decodes with the platform default charset.
            content = os.toString();
            assetCache.put(filename, content);
            return content;
        } catch (IOException e) {
            // The failure is cached as an empty string, so later calls never reopen a missing
            // asset and see the same result as for an empty file.
            assetCache.put(filename, "");
            return "";
        } finally {
            // Both streams are closed whatever the outcome, and close errors are ignored so they
            // can't replace the returned content.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * Load the RSA configuration file
     */
    private void loadRsaConfig() {
        String cfg = readAsset("RSA_config.txt");
        if (cfg.equals("")) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(cfg);
            Iterator<?> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                rsaConfig.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            // Malformed JSON leaves rsaConfig empty or holding the keys read so far, and
            // loadSkynetConfig then falls back to an empty key.
            e.printStackTrace();
        }
    }

    /**
     * Get value in RSA configuration files.
     *
     * @param key target key
     * @return value
     */
    private String getRsaValue(String key) {
        String value = rsaConfig.get(key);
        // This follows the same empty-string convention for missing keys as the other getters.
        return value == null ? "" : value;
    }
}
