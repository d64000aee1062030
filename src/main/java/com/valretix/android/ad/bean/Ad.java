/*
 * Holds one ad as the server describes it, and answers two questions about its picture: whether it
 * has a URL at all, and whether that picture is already stored in the local picture directory.
 */
package com.valretix.android.ad.bean;

import com.valretix.android.ad.AdConfig;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.valretix.lib.internal.EmptyHolder;

import java.io.File;

/**
 * 广告对象
 */
public class Ad extends EmptyHolder {
    public static final String CLASS_NAME = "Ad";

    public int type; //单个广告的类型
    public String ad_info_id; //广告的服务器id
    public String ad_name; //广告名称

    public String ad_desc; //广告描述

    public boolean show_detail; //是否直接显示详情页
    public String ad_pic_url; //图片链接
    public String ad_target; //链接地址
    public String ad_click_type_object;

    public long show_time; //展示时间

    /**
     * 大图显示相关
     */
    public int screen_type; //背景图类型
    public float screen_ratio; //宽/高

    /**
     * An ad is shown only with a picture URL.
     */
    public final boolean isValid(){
        return this.ad_pic_url != null && !"".equals(this.ad_pic_url);
    }

    /**
     * Looks for the file that ImageLoader's disk cache writes: AdConfig.pictureDir plus the
     * hash-code name of the URL. A null or empty URL counts as not cached.
     */
    public final boolean isPicCached(){
        if(this.ad_pic_url==null||"".equals(this.ad_pic_url)){
            return false;
        }
        String fileName = AdConfig.pictureDir + new HashCodeFileNameGenerator().generate(this.ad_pic_url);
        File file = new File(fileName);
        return file.exists();
    }
}
