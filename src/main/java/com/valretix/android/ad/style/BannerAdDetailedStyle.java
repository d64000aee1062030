/*
 * Banner style that adds a BannerTextStyleConfig to what BaseBannerStyle carries.
 */
package com.valretix.android.ad.style;

public class BannerAdDetailedStyle extends BaseBannerStyle {

	public BannerTextStyleConfig bannerTextStyleConfig;

}
