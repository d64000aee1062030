/*
 * Forwards each received callback broadcast to NativeAdFactory with its action and its adid and
 * path extras, then dismisses the list ad.
 */
package com.valretix.android.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valretix.android.ad.customized.NativeAdFactory;
import com.valretix.android.ad.view.AdManager;

final class ActionReceiver extends BroadcastReceiver
{
  public final void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    NativeAdFactory.dispatchCallback(action,
        intent != null ? intent.getStringExtra("adid") : null,
        intent != null ? intent.getStringExtra("path") : null);
    // Runs after every dispatch, whatever the action was.
    AdManager.dismissListAd();
  }
}
