/*
 * Builds one fixed-height row of an ad list and fills it from a Product. The constructor builds
 * the child views once through createLayout and gives each a constant id. bind later finds those
 * children by the same ids, sets the title, description, icon image and button look, and attaches
 * a click listener. For products that are not installed, the button label depends on an integer
 * state that getInstallState reads from the click-type JSON. The ids must match between
 * createLayout and bind, and createLayout needs the context field to be set before it runs.
 */
package com.valretix.android.ad.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.action.ActionManager;
import com.valretix.android.ad.bean.Ad;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.bean.SourceProduct;
import com.valretix.android.ad.image.ImageLoader;
import com.valretix.android.ad.image.RoundedTransformation;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.valretix.lib.security.DisplayUtil;

import org.json.JSONObject;

final class AdListItemView extends RelativeLayout {
	/**
	 * These child ids are used two ways: as RelativeLayout rule anchors in createLayout and as
	 * keys for findViewById in bind, so changing one value affects both.
	 */
	private static final int ICON_ID = 100;
	private static final int TITLE_ID = 101;
	private static final int DESC_ID = 102;
	private static final int BUTTON_ID = 103;
	private static final int BUTTON_TEXT_ID = 104;
	private static final int BUTTON_CONTAINER_ID = 105;
	private static final int LINK_LIGHT_ID = 106;
	private static final int LINK_LINE_ID = 107;
	/**
	 * Icon size and row height are in dp and are multiplied by the screen density; at density 2.0
	 * the icon becomes 180 by 180 px and the row 232 px tall.
	 */
	private static final int ICON_WIDTH = 90;
	private static final int ICON_HEIGHT = 90;
	private static final int ITEM_HEIGHT = 116;
	/**
	 * Read only inside the click listener that bind installs, where it is passed to
	 * SourceProduct.fromProduct.
	 */
	private String slotId;
	/**
	 * Root of the row's children; bind searches it for every child view.
	 */
	private RelativeLayout contentLayout;
	/**
	 * createLayout builds the button, its label and the light image with this field rather than
	 * its parameter, so it has to be set first.
	 */
	private Context context;
	
	public AdListItemView(Context context, String slotId) {
		super(context);
		// Assigning the context before createLayout matters, because createLayout passes
		// this.context to TabButton and two other views.
		this.context = context;
		contentLayout = createLayout(context);
		// The content fills the width and is ITEM_HEIGHT dp tall, truncated to int; at density 1.5
		// that is 174 px.
		addView(contentLayout, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, (int) (DisplayUtil.getDensity(context) * ITEM_HEIGHT)));
		// Assigned after the layout is built, which is enough because only the click listener
		// reads it, and that runs later.
		this.slotId = slotId;
		
	}

	private void initViews(Context context) {
		float density = DisplayUtil.getDensity(context);
		AdPlugin adPlugin = AdPlugin.getInstance();
		final int titleTextColor = Color.argb(0xff, 0x33, 0x33, 0x33);
		final int subTextColor = Color.argb(0xff, 0x99, 0x99, 0x99);
		final RelativeLayout contentLayout = new RelativeLayout(context);
		contentLayout.setBackgroundDrawable(adPlugin.getDrawable("valretix_list_item_bg.9.png"));
		/* Init density */ {
			density = DisplayUtil.getDensity(context);
		}
		/* Configure icon */ {
			final ImageView view = new ImageView(context);
			view.setBackgroundDrawable(adPlugin.getDrawable("valretix_default_icon.png"));
			view.setId(ICON_ID);
			final RelativeLayout.LayoutParams param;
			param = new RelativeLayout.LayoutParams(
				(int) (ICON_WIDTH * density),
				(int) (ICON_HEIGHT * density));
			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			param.addRule(RelativeLayout.CENTER_VERTICAL);
			param.leftMargin = (int) (12 * density);
			param.topMargin = (int) (13 * density);
			contentLayout.addView(view, param);
		}
		/* Configure line */ {
			final ImageView view = new ImageView(context);
			view.setVisibility(View.GONE);
			view.setId(LINK_LINE_ID);
			view.setBackgroundDrawable(adPlugin.getDrawable("valretix_linkonepx.png"));
			final RelativeLayout.LayoutParams param;
			param = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			param.addRule(ALIGN_PARENT_BOTTOM);
			contentLayout.addView(view, param);
		}
		/* Configure button */ {
			final LinearLayout container = new LinearLayout(context);
			container.setId(BUTTON_CONTAINER_ID);
			container.setGravity(Gravity.CENTER);
			container.setOrientation(LinearLayout.VERTICAL);
			{
				RelativeLayout.LayoutParams param;
				param = new RelativeLayout.LayoutParams((int) (100 * density),
						ViewGroup.LayoutParams.WRAP_CONTENT);
				param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				param.addRule(RelativeLayout.CENTER_VERTICAL);
				param.rightMargin = (int) (5 * density);
				contentLayout.addView(container, param);
			}
			{
				final TabButton button = new TabButton(this.context);
				button.setClickable(true);
				button.setId(BUTTON_ID);
				final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				container.addView(button, param);
			}
			/* Configure button text */ {
				final TextView view = new TextView(this.context);
				view.setId(BUTTON_TEXT_ID);
				view.setTextSize(14.0f);
				view.setTextColor(titleTextColor);
				view.setLines(1);
				view.setTypeface(Typeface.create("", Typeface.BOLD));
				final LinearLayout.LayoutParams params;
				params = new LinearLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);				
				params.topMargin = (int) (5 * density);
				container.addView(view, params);
			}
		}
		/* Configure link light */ {
			final ImageView linkLight = new ImageView(this.context);
			linkLight.setBackgroundDrawable(adPlugin.getDrawable("valretix_link_light.png"));
			linkLight.setId(LINK_LIGHT_ID);
			final RelativeLayout.LayoutParams param;
			param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.LEFT_OF, BUTTON_CONTAINER_ID);
			param.addRule(RelativeLayout.CENTER_VERTICAL);
			param.rightMargin = (int) (5 * density);
			contentLayout.addView(linkLight, param);
		}
		/* Configure title */ {
			final TextView textView = new TextView(context);
			textView.setTextSize(20f);
			textView.setTextColor(titleTextColor);
			textView.setSingleLine();
			textView.setEllipsize(TruncateAt.END);
			textView.setId(TITLE_ID);
			final RelativeLayout.LayoutParams param;
			param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.leftMargin = (int) (10 * density);
			param.topMargin = (int) (10 * density);
			param.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
			param.addRule(RelativeLayout.LEFT_OF, LINK_LIGHT_ID);
			contentLayout.addView(textView, param);
		}
		/* Configure description */ {
			final TextView textView = new TextView(context);
			textView.setId(DESC_ID);
			textView.setTextSize(14f);
			textView.setTextColor(subTextColor);
			textView.setLines(2);
			textView.setEllipsize(TruncateAt.END);
			final RelativeLayout.LayoutParams param;
			param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.leftMargin = (int) (10 * density);
			param.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
			param.addRule(RelativeLayout.BELOW, TITLE_ID);
			param.addRule(RelativeLayout.LEFT_OF, LINK_LIGHT_ID);
			contentLayout.addView(textView, param);
		}
		this.contentLayout = contentLayout;
		addView(this.contentLayout,
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
						(int) (density * ITEM_HEIGHT)));
	}
	
	/**
	 * Builds the row's view tree and returns it unattached; the constructor adds it. Rules refer
	 * to sibling ids, so the title and description sit between ICON_ID and LINK_LIGHT_ID, and the
	 * light image sits left of BUTTON_CONTAINER_ID.
	 */
	private RelativeLayout createLayout(Context context) {
		float density;
		AdPlugin adPlugin = AdPlugin.getInstance();
		// Dark gray is used for the title and button label, and lighter gray for the description.
		final int titleTextColor = Color.argb(0xff, 0x33, 0x33, 0x33);
		final int subTextColor = Color.argb(0xff, 0x99, 0x99, 0x99);
		final RelativeLayout contentLayout = new RelativeLayout(context);
		contentLayout.setBackgroundDrawable(adPlugin.getDrawable("valretix_list_item_bg.9.png"));
		/* Init density */ {
			// Scale factor that turns the dp constants below into pixels.
			density = DisplayUtil.getDensity(context);
		}
		/* Configure icon */ {
			final ImageView view = new ImageView(context);
			view.setBackgroundDrawable(adPlugin.getDrawable("valretix_default_icon.png"));
			view.setId(ICON_ID);
			final RelativeLayout.LayoutParams param;
			param = new RelativeLayout.LayoutParams(
				(int) (ICON_WIDTH * density),
				(int) (ICON_HEIGHT * density));
			// The icon is pinned to the left edge and centred vertically, with margins of 12 dp on
			// the left and 13 dp on top.
			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			param.addRule(RelativeLayout.CENTER_VERTICAL);
			param.leftMargin = (int) (12 * density);
			param.topMargin = (int) (13 * density);
			contentLayout.addView(view, param);
		}
		/* Configure line */ {
			final ImageView view = new ImageView(context);
			// GONE takes up no space, and bind never changes this view's visibility.
			view.setVisibility(View.GONE);
			view.setId(LINK_LINE_ID);
			view.setBackgroundDrawable(adPlugin.getDrawable("valretix_linkonepx.png"));
			final RelativeLayout.LayoutParams param;
			param = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			param.addRule(ALIGN_PARENT_BOTTOM);
			contentLayout.addView(view, param);
		}
		/* Configure button */ {
			// A vertical column, centred, with the TabButton above its text label.
			final LinearLayout container = new LinearLayout(context);
			container.setId(BUTTON_CONTAINER_ID);
			container.setGravity(Gravity.CENTER);
			container.setOrientation(LinearLayout.VERTICAL);
			{
				RelativeLayout.LayoutParams param;
				// The column is 100 dp wide and aligned right with a 5 dp margin; at density 2.0
				// it is 200 px wide.
				param = new RelativeLayout.LayoutParams((int) (100 * density),
						ViewGroup.LayoutParams.WRAP_CONTENT);
				param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				param.addRule(RelativeLayout.CENTER_VERTICAL);
				param.rightMargin = (int) (5 * density);
				contentLayout.addView(container, param);
			}
			{
				// bind later finds this button through the container by BUTTON_ID, then sets its
				// backgrounds and click listener.
				final TabButton button = new TabButton(this.context);
				button.setClickable(true);
				button.setId(BUTTON_ID);
				final LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				container.addView(button, param);
			}
			/* Configure button text */ {
				// The label is a single bold line at 14 sp, with a 5 dp gap below the button.
				final TextView view = new TextView(this.context);
				view.setId(BUTTON_TEXT_ID);
				view.setTextSize(14.0f);
				view.setTextColor(titleTextColor);
				view.setLines(1);
				view.setTypeface(Typeface.create("", Typeface.BOLD));
				final LinearLayout.LayoutParams params;
				params = new LinearLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT);				
				params.topMargin = (int) (5 * density);
				container.addView(view, params);
			}
		}
		/* Configure link light */ {
			// Sits just left of the button column, so it marks the right edge for the title and
			// description.
			final ImageView linkLight = new ImageView(this.context);
			linkLight.setBackgroundDrawable(adPlugin.getDrawable("valretix_link_light.png"));
			linkLight.setId(LINK_LIGHT_ID);
			final RelativeLayout.LayoutParams param;
			param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.LEFT_OF, BUTTON_CONTAINER_ID);
			param.addRule(RelativeLayout.CENTER_VERTICAL);
			param.rightMargin = (int) (5 * density);
			contentLayout.addView(linkLight, param);
		}
		/* Configure title */ {
			// A single line at 20 sp, cut with an ellipsis at the end when it does not fit between
			// the icon and the light image.
			final TextView textView = new TextView(context);
			textView.setTextSize(20f);
			textView.setTextColor(titleTextColor);
			textView.setSingleLine();
			textView.setEllipsize(TruncateAt.END);
			textView.setId(TITLE_ID);
			final RelativeLayout.LayoutParams param;
			param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.leftMargin = (int) (10 * density);
			param.topMargin = (int) (10 * density);
			param.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
			param.addRule(RelativeLayout.LEFT_OF, LINK_LIGHT_ID);
			contentLayout.addView(textView, param);
		}
		/* Configure description */ {
			// Exactly two lines at 14 sp below the title, with an ellipsis after the second line.
			final TextView textView = new TextView(context);
			textView.setId(DESC_ID);
			textView.setTextSize(14f);
			textView.setTextColor(subTextColor);
			textView.setLines(2);
			textView.setEllipsize(TruncateAt.END);
			final RelativeLayout.LayoutParams param;
			param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, 
				RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.leftMargin = (int) (10 * density);
			param.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
			param.addRule(RelativeLayout.BELOW, TITLE_ID);
			param.addRule(RelativeLayout.LEFT_OF, LINK_LIGHT_ID);
			contentLayout.addView(textView, param);
		}
		return contentLayout;
	}

	/**
	 * Fills the row from a product's ad details and its package state. It can be called again on
	 * the same row, because each call replaces the text, images and click listener.
	 */
	public final void bind(final Product product) {
		// Makes the row visible again in case it was hidden before this bind.
		setVisibility(View.VISIBLE);
		// Ad details used below for the title, description and icon URL; a null ad_info_detail
		// fails here.
		Ad adInfo = product.ad_info_detail;
		if (contentLayout != null) {
			final ImageView icon;
			final TextView title;
			final TextView desc;
			final View buttonContainer;
			final TabButton button;
			final TextView buttonText;
			icon = (ImageView) contentLayout.findViewById(ICON_ID);
			title = (TextView) contentLayout.findViewById(TITLE_ID);
			desc = (TextView) contentLayout.findViewById(DESC_ID);
			buttonContainer = contentLayout.findViewById(BUTTON_CONTAINER_ID);
			button = (TabButton) buttonContainer.findViewById(BUTTON_ID);
			// Each bind installs a new listener that captures the current product, so a click
			// always acts on the last bound product.
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {					
					// The analysis event is reported before the action runs, and both get the same
					// SourceProduct built from this product and the row's slotId.
					final SourceProduct sourceProduct = SourceProduct.fromProduct(product, slotId, 3, 0);
					AdPlugin.getInstance().adAnalysis(4, sourceProduct);
					ActionManager.getInstance().performAction(sourceProduct, null);
				}
			});
			buttonText = (TextView) buttonContainer
					.findViewById(BUTTON_TEXT_ID);
			AdPlugin adPlugin = AdPlugin.getInstance();
			if (title != null && desc != null) {
				title.setText(product.ad_info_detail.ad_name);
				desc.setText(product.ad_info_detail.ad_desc);
				// If the product's package is already installed, only the label changes, and the
				// button backgrounds are left as they were.
				if (DisplayUtil.isAppInstalled(context, product.product_package)) {
					buttonText.setText(AdPlugin.getInstance().getString("ad_list_action_des_4"));
				} else {					
					// The ad-level click-type object wins; TextUtils.isEmpty treats null and ""
					// alike, so either one falls back to the product-level value.
					final String clickTypeObject = TextUtils.isEmpty(product.ad_info_detail.ad_click_type_object) ? product.click_type_object : product.ad_info_detail.ad_click_type_object;
					// A click-type value containing "md5" is treated as a download, which uses the
					// download backgrounds and a label chosen by install state.
					if(clickTypeObject.contains("md5")){
						button.setBackgrounds(adPlugin.getDrawable("valretix_btn_download_normal.png"),
		        				adPlugin.getDrawable("valretix_btn_download_down.png"));
						TextView textView = buttonText;
						int state = getInstallState(product);
						// States 1, 2 and 5 show des_1, 3 shows des_5 and 4 shows des_6; for
						// example, a download state of "4" shows des_6. Any other state leaves the
						// label's earlier text.
						switch (state) {
		    				case 1:
		    					textView.setText(AdPlugin.getInstance().getString("ad_list_action_des_1"));
		    					break;
		    				case 2:
		    					textView.setText(AdPlugin.getInstance().getString("ad_list_action_des_1"));
		    					break;
		    				case 3:
		    					textView.setText(AdPlugin.getInstance().getString("ad_list_action_des_5"));
		    					break;
		    				case 4:
		    					textView.setText(AdPlugin.getInstance().getString("ad_list_action_des_6"));
		    					break;
		    				case 5:
		    					textView.setText(AdPlugin.getInstance().getString("ad_list_action_des_1"));
		    					break;
		    			}
					}else{
						// Any click type without "md5" gets the "see" backgrounds and the des_2
						// label whatever its state.
						button.setBackgrounds(adPlugin.getDrawable("valretix_btn_see_normal.png"),
		        				adPlugin.getDrawable("valretix_btn_see_down.png"));
		        		buttonText.setText(adPlugin.getString("ad_list_action_des_2"));
					}
				}
			}				
			if (title != null) {
				title.setText(adInfo.ad_name);
			}
			if (desc != null) {
				desc.setText(adInfo.ad_desc);
			}
			if (icon != null) {							
				// The image loads in the background: the default icon shows while loading and on
				// failure, nothing is set for an empty URI, and results are cached in memory and
				// on disk. The image is displayed through RoundedTransformation with 20.
				ImageLoader.getInstance(this.context).displayImageWithOptions(
						adInfo.ad_pic_url, icon,
						new DisplayImageOptions.Builder()
						.showImageOnLoading(adPlugin.getDrawable("valretix_default_icon.png"))
						.showImageForEmptyUri(null)
						.showImageOnFail(adPlugin.getDrawable("valretix_default_icon.png"))
						.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
						.displayer(new RoundedTransformation(20)).build());
			}
		}
	}

	private static void setButtonText(final int state, final TextView textView) {
		switch (state) {
			case 1:
				textView.setText(AdPlugin.getInstance().getString("ad_list_action_des_1"));
				break;
			case 2:
				textView.setText(AdPlugin.getInstance().getString("ad_list_action_des_1"));
				break;
			case 3:
				textView.setText(AdPlugin.getInstance().getString("ad_list_action_des_5"));
				break;
			case 4:
				textView.setText(AdPlugin.getInstance().getString("ad_list_action_des_6"));
				break;
			case 5:
				textView.setText(AdPlugin.getInstance().getString("ad_list_action_des_1"));
				break;
		}
	}

	// Reads the download state for the product's file md5; falls back to 1 on any error
	private static int getInstallState(Product product) {
		// Starts at 1, so a click type without "inner_install_manage" also gives 1.
		int installState = 1;
		// Same fallback as in bind: the ad-level value is used first, then the product-level one.
		final String clickTypeObject = TextUtils.isEmpty(product.ad_info_detail.ad_click_type_object) ? product.click_type_object : product.ad_info_detail.ad_click_type_object;
		try {
			// Malformed JSON throws here and ends in the catch, which gives 1.
			final JSONObject object = new JSONObject(clickTypeObject);
			if (object.has("inner_install_manage")) {
				// A non-object value causes a ClassCastException, and a missing "file_md5" causes
				// a JSONException; both are caught below.
				JSONObject value = (JSONObject) object.get("inner_install_manage");
				final String fileMd5 = value.getString("file_md5");
				// The state comes back as a string keyed by the file md5 and product URL, and it
				// must be a decimal integer; "3" gives 3, while "x" throws NumberFormatException
				// and gives 1.
				final String downloadState = AdPlugin.getInstance().getDownloadState(fileMd5,product.product_url);
				installState = Integer.parseInt(downloadState);
			}
		} catch (Exception e) {
			if (AdConfig.debugEnabled) {
				e.printStackTrace();
			}
			// Every failure path, whether parsing, casting or lookup, returns 1.
			installState = 1;
			e.printStackTrace();
		}
		return installState;
	}
	
}
