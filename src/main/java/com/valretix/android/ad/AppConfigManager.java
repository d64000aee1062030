/*
 * Keeps the app-wide ad server configuration. fetchAppConfig requests it with the app key and
 * channel, clamps the carousel interval and stores the carousel settings locally. It then caches
 * the object in memory and passes a small JSON of feature switches to AdPlugin. getCachedConfig
 * serves the in-memory copy, falling back to the local database the first time. When the request
 * fails with a server error while the network is up, DomainHelper is asked to refresh the API
 * domain so later requests can reach another host.
 */
package com.valretix.android.ad;

import android.content.Context;

import com.valretix.android.ad.bean.AdServerConfig;
import com.valretix.android.ad.bean.GlobalDownloadConfig;
import com.valretix.android.ad.bean.GlobalInstallConfig;
import com.valretix.android.ad.bean.GlobalQuitConfig;
import com.valretix.lib.config.ConfigLoader;
import com.valretix.lib.internal.ResponseCallback;
import com.valretix.lib.internal.ServerError;
import com.valretix.lib.security.DisplayUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppConfigManager
{

    /**
     * Comes from the first getInstance call; contexts passed to later calls are ignored.
     */
    Context context;
    /**
     * Sole instance.
     */
    private static AppConfigManager instance;

    /**
     * Null until it is first loaded from the database or replaced by a successful fetch.
     */
    private AdServerConfig cachedConfig;

    private AppConfigManager(Context context)
    {
        this.context = context;
    }

    /**
     * Lazily creates the single instance; synchronized so that concurrent first calls cannot build
     * two.
     */
    public static synchronized AppConfigManager getInstance(Context context)
    {
        if (instance == null) {
            instance = new AppConfigManager(context);
        }
        return instance;
    }

    public final AdServerConfig getCachedConfig()
    {
        // Only the first call with no cached value reads the database. After that the in-memory
        // object is returned, including the one set by fetchAppConfig.
        if (cachedConfig == null) {
            cachedConfig = AdLocalDatabase.getInstance(context).loadGlobalConfig();
        }
        return cachedConfig;
    }

    /**
     * Ask the server for custom app configurations.
     */
    public final void fetchAppConfig() {
        final AdPlugin plugin = AdPlugin.getInstance();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("appkey", plugin.getConsumerKey());
        params.put("channel_id", plugin.getChannel());
        final StringBuilder sbUrl = new StringBuilder();
        // apiUrl may have been replaced by DomainHelper, so the host follows the most recently
        // applied domain.
        sbUrl.append(ConfigLoader.apiUrl).append("adsconfig/configapp");
        AdLocalDatabase.AdStyle.requestClass("GET", sbUrl.toString(), params, 0, AdServerConfig.class,
                new ResponseCallback() {

                    /**
                     * Save the application configuration.
                     */
                    @Override
                    public void onSuccess(Object response) {
                        AdServerConfig config = (AdServerConfig) response;
                        // Intervals under 15 seconds are replaced with 20 seconds, not 15. A
                        // server value of 10000 ms becomes 20000, while 15000 stays as is.
                        if (config.carousel_interval < 15 * 1000L) {
                            config.carousel_interval = 20 * 1000L;
                        }
                        // Save the config to local.
                        AdLocalDatabase.getInstance(context)
                                .saveGlobalConfig(config.carousel, config.carousel_interval);
                        // Cached before the missing sections are filled, but it is the same
                        // object, so the cache also sees the defaults added below.
                        cachedConfig = config;

                        // Fill in missing config sections.
                        if (config.install == null) {
                            // A missing install section defaults to sound on; the downloader and
                            // quit sections use their constructors' defaults. These fills must
                            // come before buildConfigJson, which reads all three sections
                            // directly.
                            config.install = new GlobalInstallConfig();
                            config.install.sound = true;
                        }
                        if (config.downloader == null) {
                            config.downloader = new GlobalDownloadConfig();
                        }
                        if (config.quit == null) {
                            config.quit = new GlobalQuitConfig();
                        }
                        final String funConfig =
                                buildConfigJson(config);
                        // Update AdPlugin's fun config.
                        plugin.updateFunConfig(funConfig);
                    }

                    @Override
                    public void onError(ServerError error) {
                        // Refresh the domain on back-end errors.
                        if (DisplayUtil.isNetworkAvailable(context)
                                && error.err_code >= 500) {
                            // Only codes of 500 or more, and only with a network, trigger a domain
                            // refresh. Client errors and offline failures leave the domain alone.
                            DomainHelper domainHelper = DomainHelper.getInstance(context);
                            domainHelper.fetchDomain();
                        }
                    }
                }
        );
    }

    /**
     * Maps install.sound, downloader.pause and quit.quitapptips to allow_voice, allow_pause and
     * allow_quit. Returns null for a null config or when JSONObject rejects a value.
     */
    private static String buildConfigJson(AdServerConfig info)
    {
        if (info != null)
        {
            try
            {
                JSONObject json = new JSONObject();
                json.put("allow_voice", info.install.sound);
                json.put("allow_pause", info.downloader.pause);
                json.put("allow_quit", info.quit.quitapptips);
                return json.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Leaves context null; getInstance never uses this constructor.
     */
    public AppConfigManager()
    {
    }

    /**
     * Throws a NullPointerException without a message on null; otherwise returns the argument so
     * the check can be used inline.
     */
    public static <T> T checkNotNull(T reference)
    {
        if (reference == null)
        {
            throw new NullPointerException();
        }
        return reference;
    }

    /**
     * Throws an IllegalArgumentException without a message when the condition is false.
     */
    public static void checkArgument(boolean expression)
    {
        if (!expression)
        {
            throw new IllegalArgumentException();
        }
    }

}
