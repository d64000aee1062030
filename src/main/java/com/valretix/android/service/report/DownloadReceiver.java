/*
 * Turns a ss_download_cancel broadcast into a pause of the named download. The broadcast is acted
 * on only when it carries an md5 string extra and a cancel_type int other than -1; otherwise it is
 * ignored.
 */
package com.valretix.android.service.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class DownloadReceiver extends BroadcastReceiver {

    /**
     * 任务管理实体
     */
    private DownloadManager manager;

    DownloadReceiver(DownloadManager manager){
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("DownloadManager", "DownloadReceiver action:" + action);
        if("ss_download_cancel".equals(action)) {
            int cancelType = intent.getIntExtra("cancel_type", -1);
            String md5;
            if(intent.getExtras() != null && (md5 = intent.getExtras().getString("md5")) != null && cancelType != -1) {
                manager.pauseDownload(md5);
            }
        }
    }
}
