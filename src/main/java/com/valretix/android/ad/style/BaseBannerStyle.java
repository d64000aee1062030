/*
 * Banner branch of Style that declares no members; BannerAdDetailedStyle extends it.
 */
package com.valretix.android.ad.style;

public class BaseBannerStyle extends Style {

}
