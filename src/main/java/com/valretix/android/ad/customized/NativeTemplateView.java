/*
 * Base view for ad templates. It converts a dp height limit to pixels using the screen density and
 * adds a full-width, wrap-content LinearLayout as its first child. The subclass then fills that
 * layout in initViews. refresh is the hook CustomizedNativeAd.refreshViews calls to redraw.
 */
package com.valretix.android.ad.customized;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valretix.lib.security.DisplayUtil;

/**
 * 自定义原生广告的显示
 */
public abstract class NativeTemplateView extends RelativeLayout {

	protected Context context;
	protected int maxHeight;
	protected float density;
	protected LinearLayout contentLayout;
	protected ViewGroup parentContainer = null;
	private int styleId = 0;
	
	/**
	 * templateStyle is not stored. initViews runs inside this constructor, so a subclass's own
	 * field initializers have not yet run when it is called.
	 */
	public NativeTemplateView(Context context, int templateStyle, final int maxHeightDp) {
		super(context);
		this.density = DisplayUtil.getDensity(context);
		// For example, 100 dp at density 2.0 gives 200 px; the int cast truncates any fraction.
		this.maxHeight = (int) (maxHeightDp * this.density);
		this.context = context;
		
		contentLayout = new LinearLayout(context);
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(contentLayout, lp);
		initViews(context);
	}
	
	/**
	 * Repeats the constructor's setup; calling it would add a second content layout and run
	 * initViews again.
	 */
	private void initLayout(Context context) {
		contentLayout = new LinearLayout(context);
		LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		addView(contentLayout, lp);
		initViews(context);
	}
	
	protected abstract void initViews(Context context);
	
	public abstract void refresh();
}
