/*
 * Requests the game configuration for this app key and channel from the current API base URL. The
 * raw String body goes to the caller's callback without being stored.
 */
package com.valretix.android.ad;

import com.valretix.lib.config.ConfigLoader;
import com.valretix.lib.internal.ResponseCallback;

import java.util.HashMap;

public final class GameConfigManager
{

    private static GameConfigManager mInstance;

    private GameConfigManager()
    {
    }

    public static synchronized GameConfigManager getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new GameConfigManager();
        }
        return mInstance;
    }

    /**
     * Static, so it needs no instance; the object from getInstance holds no state.
     */
    public static void fetchGameConfig(ResponseCallback callback)
    {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appkey", AdPlugin.getInstance().getConsumerKey());
        params.put("channel_id", AdPlugin.getInstance().getChannel());
        StringBuilder url = new StringBuilder();
        url.append(ConfigLoader.apiUrl).append("adsconfig/gameconfig");
        AdLocalDatabase.AdStyle.requestClass("GET", url.toString(), params, 0, String.class, callback);
    }

}
