/*
 * Builds a |-separated list of ids for those packages in a server-supplied list that are installed
 * on the device. fetchConfig requests the list, sending the last_modify stamp kept in shared
 * preferences. A non-empty answer is stored in AdLocalDatabase on a ConfigSaveThread whose
 * callback then calls startCollect; an empty answer or an error calls startCollect at once.
 * startCollect runs collectTask on a new thread, which reads the stored list, keeps the installed
 * entries and replaces collectedIds, which getCollectedIds returns.
 */
package com.valretix.android.ad;

import android.content.Context;
import android.util.Log;

import com.valretix.android.ad.bean.CollectedPackages;
import com.valretix.android.ad.bean.PackageInfo;
import com.valretix.lib.config.ConfigLoader;
import com.valretix.lib.internal.ResponseCallback;
import com.valretix.lib.internal.ServerError;
import com.valretix.lib.security.DisplayUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class PackageInfoCollector
{
  private static final String TAG = "PackageInfoCollector";
  private static String lastModifyKey = "collect_pkg_timestamp";
  private static String separator = "|";
  private static PackageInfoCollector instance;
  /**
   * Set while collectTask runs, so that startCollect skips starting another run.
   */
  private boolean collecting;
  private StringBuilder collectedIds = new StringBuilder();
  private Runnable collectTask = new Runnable()
  {
    public final void run()
    {
      StringBuilder ids = new StringBuilder();
      StringBuilder pkgs = new StringBuilder();
      // Counts the entries already appended, so the separator goes only between items: ids 3 and 7
      // give "3|7".
      int i = 0;
      PackageInfoCollector.this.collecting = true;
      Context context = AdPlugin.getInstance().getApplicationContext();
      AdLocalDatabase.getInstance(context);
      ArrayList<PackageInfo> packageList = AdLocalDatabase.loadCollectedPackages();
      // A null list clears collecting before returning, otherwise startCollect would never run
      // again; collectedIds keeps its previous content.
      if (packageList == null)
      {
        if (AdConfig.debugEnabled)
          Log.d(TAG, "Collected package is empty!");
        PackageInfoCollector.this.collecting = false;
        return;
      }
      Iterator<PackageInfo> iterator = packageList.iterator();
      while (true)
      {
        if (!iterator.hasNext())
        {
          PackageInfoCollector.this.collecting = false;
          PackageInfoCollector.this.collectedIds.setLength(0);
          // Swapped in only after the loop ends, so a reader never sees a partly built list.
          // Between setLength and this assignment, a reader may get an empty string.
          PackageInfoCollector.this.collectedIds = ids;
          if (!AdConfig.debugEnabled)
            break;
          Log.d(TAG, "collected ids:" + PackageInfoCollector.this.collectedIds.toString());
          Log.d(TAG, "collected pkgs:" + pkgs.toString());
          break;
        }
        PackageInfo info = iterator.next();
        // only packages installed on the device are reported
        if (!DisplayUtil.isAppInstalled(context, info.pkg))
          continue;
        if (i != 0)
        {
          ids.append(PackageInfoCollector.separator);
          pkgs.append(PackageInfoCollector.separator);
        }
        ids.append(info.id);
        pkgs.append(info.pkg);
        i++;
      }
    }
  };

  private PackageInfoCollector()
  {
  }

  public static synchronized PackageInfoCollector getInstance()
  {
    if (instance == null)
      instance = new PackageInfoCollector();
    return instance;
  }

  public final void fetchConfig()
  {
    AdPlugin plugin = AdPlugin.getInstance();
    HashMap<String, Object> params = new HashMap<String, Object>();
    params.put("appkey", plugin.getConsumerKey());
    params.put("channel_id", plugin.getChannel());
    // -1 is sent when no stamp has been saved yet.
    String lastModify = loadLastModify();
    params.put("last_modify", lastModify);
    ResponseCallback callback = new ResponseCallback()
    {
      @Override
      public final void onError(ServerError error)
      {
        if (AdConfig.debugEnabled)
          Log.d(TAG, error.toString());
        PackageInfoCollector.this.startCollect();
      }

      @Override
      public final void onSuccess(Object result)
      {
        // A null result does nothing, so no collection follows in that case.
        if (result != null)
        {
          CollectedPackages packages = (CollectedPackages)result;
          if ((packages.pkgs != null) && (packages.pkgs.size() > 0))
          {
            // The stamp is saved before the list is stored, so the next request sends it even if
            // the save thread has not finished.
            PackageInfoCollector.saveLastModify(packages.last_modify);
            new PackageInfoCollector.ConfigSaveThread(packages, new PackageInfoCollector.CollectCallback(this)).start();
            return;
          }
          if (AdConfig.debugEnabled)
            Log.d(TAG, "Don't need to update collected package config");
          PackageInfoCollector.this.startCollect();
        }
      }
    };
    AdLocalDatabase.AdStyle.requestClass("GET", ConfigLoader.apiUrl + "adsconfig/packageinfo", params, 0, CollectedPackages.class, callback);
  }

  private static String loadLastModify()
  {
    return AdPlugin.getInstance().getApplicationContext().getSharedPreferences("ad_preferences", Context.MODE_PRIVATE).getString(lastModifyKey, "-1");
  }

  private static void saveLastModify(String lastModify)
  {
    // Null or empty stamps are ignored so that the stored value is never wiped.
    if ((lastModify == null) || ("".equals(lastModify)))
      return;
    AdPlugin.getInstance().getApplicationContext().getSharedPreferences("ad_preferences", Context.MODE_PRIVATE).edit().putString(lastModifyKey, lastModify).commit();
  }

  public final String getCollectedIds()
  {
    return this.collectedIds.toString();
  }

  public final void startCollect()
  {
    if (this.collecting)
      return;
    new Thread(this.collectTask).start();
  }

  /**
   * onFinished reruns collection on the singleton once the new package list has been stored.
   */
  static class CollectCallback
  {
    final ResponseCallback listener;

    CollectCallback(ResponseCallback listener)
    {
      this.listener = listener;
    }

    public void onFinished()
    {
      PackageInfoCollector.getInstance().startCollect();
    }
  }

  final class ConfigSaveThread extends Thread
  {
    private CollectedPackages packages;
    private PackageInfoCollector.CollectCallback callback;

    public ConfigSaveThread(CollectedPackages packages, PackageInfoCollector.CollectCallback callback)
    {
      this.packages = packages;
      this.callback = callback;
    }

    public final void run()
    {
      super.run();
      AdLocalDatabase.getInstance(AdPlugin.getInstance().getApplicationContext());
      // Saving must complete before the callback runs, so that collectTask reads the new list.
      AdLocalDatabase.saveCollectedPackages(this.packages);
      if (this.callback != null)
        this.callback.onFinished();
    }
  }
}
