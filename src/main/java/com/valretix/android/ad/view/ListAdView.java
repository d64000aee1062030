/*
 * Shows ad products in a popup list with a title bar and a close button. initContent builds the
 * views, and requestAd asks a provider for products. Each non-empty result is posted to the
 * handler as a ListShowTask, which fills the list and wires item clicks. It shows the popup only
 * if the products arrived within the plugin timeout, measured from lastStartTime. display resets
 * that start time, and the back key or the close button hides the popup. listView, adapter,
 * placementId and lastStartTime are package-visible so ListShowTask and ItemClickListener can read
 * and replace them.
 */
package com.valretix.android.ad.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.provider.AdErrorListener;
import com.valretix.android.ad.provider.AdProvider;
import com.valretix.android.ad.provider.ProviderManager;
import com.valretix.lib.security.DisplayUtil;

import java.util.ArrayList;

/**
 * 推广墙
 */
public final class ListAdView extends AdPopupWindow {

	private static final String TAG = "ListAdView";

	/**
	 * These view ids let the list view be placed below the title bar with a RelativeLayout BELOW
	 * rule.
	 */
	private static final int ID_TITLE_BAR = 110;
	private static final int ID_TITLE = 111;
	private static final int ID_CLOSE = 112;

	/**
	 * Elapsed-realtime start of the current load; it is set in the constructor and on each
	 * display, and ListShowTask compares it with the plugin timeout.
	 */
	long lastStartTime = 0;

	ListView listView;
	ListAdapter adapter;
	String placementId;
	
	public ListAdView(Activity context, String placementId) {
		super(context, 0);
		this.placementId = placementId;
		lastStartTime = SystemClock.elapsedRealtime();
	}
	
	@Override
	protected void initContent() {

		AdPlugin plugin = AdPlugin.getInstance();
		
		// 焦点
		container.setFocusable(true);
		// Focus lets the container receive the back key handled by the key listener that show
		// installs.
		container.requestFocus(View.FOCUS_DOWN);
		
		int bgColor = Color.argb(255, 234, 234, 234);
		RelativeLayout parent = contentLayout;
		parent.setBackgroundColor(bgColor);
		
		float density = DisplayUtil.getDensity(activity);
		
		// 标题栏
		RelativeLayout titleBar = new RelativeLayout(activity);
		titleBar.setId(ID_TITLE_BAR);
		titleBar.setBackgroundDrawable(plugin.getDrawable("valretix_tbanner.9.png"));
		// Sizes are in dp scaled by density: at density 2.0 this bar is 130 px tall.
		parent.addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, (int)(65 * density)));
		
		// 标题
		TextView title = new TextView(activity);
		title.setId(ID_TITLE);
		title.setText(plugin.getString("ad_list_title"));
		title.setShadowLayer(1, 0, 2, Color.WHITE);
		title.setTextSize(22.0f);
		title.setTextColor(Color.WHITE);
		LayoutParams titleParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParam.topMargin = (int)(12 * density);
		titleParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleBar.addView(title, titleParam);
		
		// 关闭按钮
		TabButton close = new TabButton(activity);
		close.setId(ID_CLOSE);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		close.setBackgrounds(
				plugin.getDrawable("valretix_btn_close_normal.png"),
				plugin.getDrawable("valretix_btn_close_down.png")
		);
		LayoutParams clParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		clParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		clParam.addRule(RelativeLayout.CENTER_VERTICAL);
		titleBar.addView(close, clParam);
		
		// List View
		listView = new ListView(activity);
		// The adapter starts empty; ListShowTask later swaps in a new adapter that holds the
		// fetched products.
		adapter = new ListAdapter(activity, placementId, new ArrayList<Product>());
		listView.setAdapter(adapter);
		listView.setDivider(null);
		listView.setDividerHeight((int)(5 * density));
		listView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		LayoutParams lvParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		// Relies on the title bar id set above; without it the list would overlap the bar.
		lvParam.addRule(RelativeLayout.BELOW, ID_TITLE_BAR);
		lvParam.leftMargin = (int)(10 * density);
		lvParam.topMargin = (int)(6 * density);
		parent.addView(listView, lvParam);
		listView.setPadding(0, 0, (int)(10 * density), 0); // 右侧的空间用于被滚动条覆盖
		listView.setSelector(createSelector());
	}

	/**
	 * 为每个LIST ITEM设置点击样式
	 */
	private static Drawable createSelector()
	{
		StateListDrawable state = new StateListDrawable();
		try {
			int color = Color.argb(255, 180, 150, 66); // 点击颜色
			Drawable bgPressed = new ColorDrawable(color);
			Drawable bgNormal = new ColorDrawable(Color.TRANSPARENT);
			state.addState( new int[]{android.R.attr.state_focused, android.R.attr.state_enabled}, bgPressed);
			state.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, bgPressed);
			state.addState( new int[]{android.R.attr.state_selected, android.R.attr.state_enabled}, bgPressed);
			// StateListDrawable uses the first matching state set, so this empty catch-all must be
			// added last or it would hide the pressed color.
			state.addState( new int[] {}, bgNormal);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}
	
	@Override
	protected void requestAd(int adType) {
		// adType is not used; the provider is always created with the same fixed arguments plus
		// this view's placement id.
		AdProvider provider = ProviderManager.createProvider(3, 0, this.placementId);
		provider.setErrorListener(new AdErrorListener(){

			@Override
			public void onProducts(ArrayList<Product> products) {
				// Null or empty results are dropped, so nothing is shown and isDataReady is not
				// touched.
				if(products != null && products.size() > 0){
					showProducts(products);
				}
				
			}

			@Override
			public void onPicturesReady(ArrayList<Product> products) {
				
			}

			@Override
			public void onFailed() {
				
			}
		});
	}
	private void showProducts(ArrayList<Product> products) {
		// The list update runs later as a Runnable on the handler, not inside the provider
		// callback.
		handler.post(new ListShowTask(this, products));
	}
	
	@Override
	protected Animation createShowAnimation(AnimationListener animationListener) {
		return null;
	}

	@Override
	protected void show() {
		// Installed just before showing so the back key closes the popup; returning true consumes
		// it, and other keys pass on.
		container.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK)  // 返回键关闭窗口
			   {
				   hide();
				   return true;
			   }
		           
			   return false;
			}
		});
		
		super.show();
	}

	@Override
	public void display(){
		// Reset before posting so the timeout in ListShowTask counts from this request. For
		// example, display at 10000 ms and products at 12500 ms give 2500 ms elapsed.
		lastStartTime = SystemClock.elapsedRealtime();
		handler.post(new Runnable() {
			@Override
			public void run() {
				 // The qualified super call runs the parent's display from inside the Runnable, on
				 // the handler.
				 ListAdView.super.display();
			}
		});
		
		
	}
	
	public void initContainer(){
		 // adapter stays null until initContent runs, so the refresh is skipped before then.
		 if (adapter != null) { 
			 adapter.notifyDataSetChanged(); 
		 } 
	}
	
	@Override
	public void hide(){
		super.hide();
	}

}
