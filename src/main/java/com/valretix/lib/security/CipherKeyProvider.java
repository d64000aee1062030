/*
 * Derives device-bound strings. getUdid hashes the Android ID plus the build serial. getKey hashes
 * the package name plus that value, so the key differs for each app on one device.
 */
package com.valretix.lib.security;

import android.content.Context;

import com.valretix.android.ad.AdReceiverManager;

/**
 * @描述: 由设备信息派生的标识与密钥
 */
public final class CipherKeyProvider {

    private CipherKeyProvider() {
    }

    /**
     * 本机配置文件的DES密钥 (取前8字节), 由设备标识和包名派生
     */
    public static String getKey(Context context) {
        return AdReceiverManager.md5(context.getPackageName() + getUdid(context));
    }

    /**
     * 设备的稳定标识
     */
    public static String getUdid(Context context) {
        return AdReceiverManager.md5(DisplayUtil.getDeviceId(context) + android.os.Build.SERIAL);
    }
}
