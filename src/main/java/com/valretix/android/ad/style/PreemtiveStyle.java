package com.valretix.android.ad.style;

/**
 * Subclass of Style that declares no members of its own.
 */
public class PreemtiveStyle extends Style {

}
