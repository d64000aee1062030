/*
 * Decides per ad block whether it may show, using a list of block entries fetched from the server.
 * fetchBlockConfig downloads the list as raw JSON, checks that Gson can read it as a list of
 * BlockInfo, and only then stores the text in SharedPreferences. isBlockEnabled rereads and parses
 * that text on every call and turns the matching entry's rate into a random yes or no. Failed
 * downloads and unparsable bodies leave the previously stored list in place.
 */
package com.valretix.android.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.valretix.android.ad.bean.BlockInfo;
import com.google.gson.Gson;
import com.valretix.lib.config.ConfigLoader;
import com.valretix.lib.internal.ResponseCallback;
import com.valretix.lib.internal.ServerError;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public final class BlockConfigManager
{

    private static final String TAG = "BlockConfigManager";
    private static BlockConfigManager mInstance;

    private BlockConfigManager()
    {
    }

    /**
     * Lazily created, synchronized single instance that holds no state; everything lives in
     * SharedPreferences.
     */
    public static synchronized BlockConfigManager getInstance() 
    {
        if (mInstance == null) {
            mInstance = new BlockConfigManager();
        }
        return mInstance;
    }

    /**
     * Ask the server for block configurations.
     */
    public final void fetchBlockConfig() {
        AdPlugin plugin = AdPlugin.getInstance();
        
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appkey", plugin.getConsumerKey());
        params.put("channel_id", plugin.getChannel());
        final StringBuilder sbUrl = new StringBuilder();
        sbUrl.append(ConfigLoader.apiUrl).append("adsconfig/blockinfo");
        // Requested as a String so that the exact body can be stored and parsed again later.
        AdLocalDatabase.AdStyle.requestClass("GET", sbUrl.toString(), params, 0, String.class, 
            new ResponseCallback() {
                
                @Override
                public void onSuccess(Object response) {
                    String body = (String) response;
                    try {
                        // Save the block config once it parses.
                        Type type = new com.google.gson.reflect.TypeToken<List<BlockInfo>>() {}.getType();
                        // The parsed result is discarded; parsing only makes a malformed body
                        // throw before it can overwrite the stored list.
                        new Gson().fromJson(body, type);
                        BlockConfigManager.saveBlockConfig(body);
                    } catch (Exception e) {
                        if (AdConfig.debugEnabled) {
                            e.printStackTrace();
                        }
                    }
                }
                
                @Override
                public void onError(ServerError error) {
                    // Errors are ignored, so the last stored list stays in effect.
                    return;
                }
            }
        );
    }
    
    private static void saveBlockConfig(String json) {
        Context context = AdPlugin.getInstance().getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("valretix_sp", Context.MODE_PRIVATE);
        // commit writes synchronously on the calling thread and replaces any earlier list.
        sp.edit().putString("block_config", json).commit();
    }
    
    /**
     * Returns null when nothing is stored, the stored text is empty, or it fails to parse;
     * isBlockEnabled treats all three as having no config.
     */
    private List<BlockInfo> getCachedBlockInfos() {
        Context context = AdPlugin.getInstance().getApplicationContext();
        SharedPreferences sp = context.getSharedPreferences("valretix_sp", Context.MODE_PRIVATE);
        String json = sp.getString("block_config", null);
        if (json == null || json.equals("")) {
            return null;
        }
        try {
            Type type = new com.google.gson.reflect.TypeToken<List<BlockInfo>>() {}.getType();
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            if (AdConfig.debugEnabled) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    public final boolean isBlockEnabled(String block_id) {
        // Blocks are enabled when no block config is cached.
        if (block_id == null || "".equals(block_id)) {
            // A null or empty id is refused even when no config exists.
            return false;
        }
        List<BlockInfo> blockInfos = getCachedBlockInfos();
        if (blockInfos == null || blockInfos.size() <= 0) {
            return true;
        }
        BlockInfo blockInfo = null;
        // The first entry with a matching block_id wins; later duplicates are ignored.
        for (BlockInfo info : blockInfos) {
            if (block_id.equals(info.block_id)) {
                blockInfo = info;
                break;
            }
        }
        // With a non-empty list, an id that is not in it is disabled rather than allowed.
        if (blockInfo == null) {
            if (AdConfig.debugEnabled) {
                Log.w(TAG, "This app don't have block_id:" + block_id);
            }
            return false;
        }
        return isRateHit(blockInfo.rate);
    }

    /**
     * Returns true with the given probability (0 to 1).
     */
    private static boolean isRateHit(float rate)
    {
        // The rate is scaled to a whole percentage, truncating: 0.3 gives 30. nextInt(100) yields
        // 0 to 99, so t of 30 hits for 30 of the 100 values. A rate of 1 or more always hits, and
        // 0 or less never does.
        int t = (int)(100 * rate);
        int i = new Random().nextInt(100);
        if (t > i)
        {
            return true;
        }

        return false;
    }
}
