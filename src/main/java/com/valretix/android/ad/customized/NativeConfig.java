package com.valretix.android.ad.customized;

import com.valretix.lib.internal.EmptyHolder;

/**
 * 原生广告配置文件
 */
public class NativeConfig extends EmptyHolder {

    /**
     * 是否需要客户端排序
     */
    public boolean c_ctrl;
}
