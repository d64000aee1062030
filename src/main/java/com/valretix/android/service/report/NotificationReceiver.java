/*
 * Handles taps on download notifications, taking the download key from the fragment of the data
 * Uri. A pause tap pauses only when the manager's config allows pausing. A continue tap restarts
 * the download when a network is available; otherwise it shows a toast and posts the
 * tap-to-continue notification again so the user can retry.
 */
package com.valretix.android.service.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valretix.android.service.ServiceDatabase.FunctionConfig;
import com.valretix.android.service.ServicePlugin;
import com.valretix.lib.security.DisplayUtil;

final class NotificationReceiver extends BroadcastReceiver {

    /**
     * 任务管理实体
     */
    private DownloadManager manager;

    NotificationReceiver(DownloadManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("ss_download_pause_action".equals(action)) {
            // Uses the config the manager loaded in start; when it is null or does not allow
            // pausing, the pause tap does nothing.
            FunctionConfig functionConfig = manager.serviceConfig;
            if(functionConfig != null && functionConfig.allowDownloadPause){
                Uri data = intent.getData();
                String fragment;
                // "".endsWith(fragment) is true only for an empty fragment, so this accepts any
                // non-empty key.
                if((fragment = data.getFragment()) != null && !"".endsWith(fragment)){
                    manager.pauseDownload(fragment);
                    return;
                }
            }
        }else if("ss_download_continue_action".equals(action)) {
            Uri data = intent.getData();
            String fragment;
            if((fragment = data.getFragment()) != null && !"".endsWith(fragment)) {
                if(DisplayUtil.isNetworkAvailable(manager.context)) {
                    manager.startDownload(fragment);
                } else {
                    manager.showToast(ServicePlugin.getInstance().getString("download_check_network"));
                    manager.showContinueNotification(2, fragment);
                }

            }
        }
    }
}
