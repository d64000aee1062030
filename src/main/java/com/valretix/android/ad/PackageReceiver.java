/*
 * Reacts to package install and removal broadcasts. It strips the package: prefix from the intent
 * data, then notifies the filter manager, drops cached products for that package, recollects
 * installed ids and restarts all native ads.
 */
package com.valretix.android.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.valretix.android.ad.customized.NativeAdFactory;
import com.valretix.android.ad.filter.FilterProviderManager;
import com.valretix.android.ad.provider.ProviderManager;

final class PackageReceiver extends BroadcastReceiver
{
  PackageReceiver(AdReceiverManager manager)
  {
  }

  public final void onReceive(Context context, Intent intent)
  {
    String packageName = intent.getDataString().replace("package:", "");
    // An empty name after stripping skips all four updates.
    if (!TextUtils.isEmpty(packageName))
    {
      FilterProviderManager.getInstance(context).onPackageChanged(packageName);
      ProviderManager.removeCachedProducts(packageName);
      PackageInfoCollector.getInstance().startCollect();
      NativeAdFactory.startAll();
    }
  }
}
