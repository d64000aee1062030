/*
 * Builds one card for a single CustomizedNativeAd as a vertical stack of three rows. The top row
 * holds the icon, title, description and action button, the middle row a wide image, and the
 * bottom row the star rating, player count and logo. initViews creates the outer rootLayout inside
 * the superclass contentLayout; the constructor then fills it and calls refresh. refresh sets the
 * action button text from the ad's click type, install state and download state, and redraws the
 * stars from item.rating. Window attach and detach events are passed on to the ad along with the
 * parent view group.
 */
package com.valretix.android.ad.customized;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.image.ImageLoader;
import com.valretix.android.ad.view.TabButton;
import com.valretix.lib.security.DisplayUtil;

public final class NativeAdItemView2 extends NativeTemplateView {
    /**
     * The ad shown by this card: refresh reads its product, rating and download state, and the
     * click handlers and window callbacks forward to it.
     */
    CustomizedNativeAd item;
    /**
     * Default card size handed to the superclass constructor: 456 by 390.
     */
    private static int defaultWidth = 456;
    private static int defaultHeight = 390;
    private LinearLayout rootLayout;
    /**
     * Ids given to child views so RelativeLayout rules such as RIGHT_OF, BELOW and LEFT_OF can
     * refer to them; they must stay distinct within one layout.
     */
    private static final int ICON_ID = 100;
    private static final int TITLE_ID = 101;
    private static final int DESC_ID = 102;
    private static final int ACTION_BUTTON_ID = 103;
    private static final int CONTAINER_ID = 104;
    private static final int RATING_CONTAINER_ID = 105;
    private static final int SPACER_ID = 106;
    private static final int RATING_ID = 108;
    /**
     * Sizes and margins from here on are in dp and are multiplied by density at each use; at
     * density 2.0 the 40 dp icon becomes 80 px.
     */
    private static final int ICON_WIDTH = 40;
    private static final int ICON_HEIGHT = 40;
    private static final int ITEM_HEIGHT = 94;
    private static final int PADDING_DP = 12;
    private static final int MARGIN_DP = 12;
    /**
     * The two colors passed to the action button's setBackgrounds.
     */
    private static final String BUTTON_COLOR_START = "#14be7d";
    private static final String BUTTON_COLOR_END = "#10a969";
    private static final int BUTTON_WIDTH = 100;
    private static final int BUTTON_HEIGHT = 45;
    private static final int SMALL_MARGIN_DP = 12;
    private static final int TITLE_MARGIN_DP = 14;
    private static final String TITLE_COLOR = "#3e3e3e";
    private static final int TITLE_TEXT_SIZE = 16;
    private static final int LEFT_MARGIN_DP = 14;
    private static final int TITLE_TOP_MARGIN_DP = 20;
    private static final int DESC_TEXT_SIZE = 12;
    private static final int DESC_LINES = 1;
    private static final String DESC_COLOR = "#6f6f6f";
    private static final int DESC_MARGIN_DP = 14;
    private static final int DESC_TOP_MARGIN_DP = 6;
    private static final int SIDE_PADDING_DP = 12;
    private static final int RATING_ROW_HEIGHT_DP = 34;
    private static final int STAR_WIDTH_DP = 20;
    private static final int STAR_HEIGHT_DP = 20;
    private static final int STAR_SPACING_DP = 20;
    private static final String PLAY_TEXT_COLOR = "#575757";
    private static final int PLAY_PADDING_DP = 12;
    private static final int PLAY_MARGIN_DP = 14;
    private static final int LOGO_WIDTH_DP = 40;
    private static final int LOGO_HEIGHT_DP = 20;
    private static final int LOGO_MARGIN_DP = 14;
    private static final int LOGO_PADDING_DP = 12;
    private static final int IMAGE_PADDING_DP = 12;
    private static final int ITEM_BASE_HEIGHT_DP = 130;
    /**
     * The center image is this fraction of its computed width tall; see getItemHeight.
     */
    private static final float ASPECT_RATIO = 0.56f;
    /**
     * Created in the constructor; refresh, setButtonState and callback later change its text.
     */
    private TabButton actionButton;
    /**
     * Holds the star images; refresh empties and refills it.
     */
    private LinearLayout ratingLayout;
    /**
     * Turns ad state events into button states: onInflated gives 3, onError gives 4, onRelease
     * gives 5, and both onAttached and onDetached give 2. setButtonState turns those codes into
     * text, and refresh registers this listener with the ad through addClickListener.
     */
    private CustomizedNativeAd.TemplateStateListener callback = new CustomizedNativeAd.TemplateStateListener() {
        @Override
        public void onRelease() {
            setButtonState(5);
        }

        @Override
        public void onInflated() {
            setButtonState(3);
        }

        @Override
        public void onError(String action) {
            setButtonState(4);
        }

        @Override
        public void onDetached() {
            setButtonState(2);
        }

        @Override
        public void onAttached() {
            setButtonState(2);
        }
    };

    /**
     * Builds the rows in order and adds them to rootLayout, which must already exist here;
     * initViews is what creates it. It ends with refresh, so the button text and stars reflect the
     * ad's current state rather than only its click type.
     */
    public NativeAdItemView2(Context context, CustomizedNativeAd item) {
        super(context, defaultWidth, defaultHeight);
        this.item = item;

        Product product = this.item.product;
        AdPlugin plugin = AdPlugin.getInstance();
        // Top row height is ITEM_HEIGHT in dp, for example 94 × 3.0 = 282 px.
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (ITEM_HEIGHT * density));
        // top layout
        RelativeLayout topLayout = new RelativeLayout(context);
        topLayout.setId(CONTAINER_ID);
        // icon
        // 初始化的一个 app 默认 图标
        ImageView icon = new ImageView(context);
        // The packaged default icon is set as the background, and ImageLoader then loads iconUrl
        // into the same view.
        icon.setBackgroundDrawable(plugin.getDrawable("valretix_default_icon.png"));
        icon.setId(ICON_ID);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams((int) (ICON_WIDTH * density),
                (int) (ICON_HEIGHT * density));
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.leftMargin = (int) (PADDING_DP * density);
        iconParams.topMargin = (int) (MARGIN_DP * density);
        topLayout.addView(icon, iconParams);

        ImageLoader.getInstance(this.context).displayImage(this.item.iconUrl, icon);
        // button layout
        actionButton = new TabButton(this.context);
        // 获得点击类型
        String click = TextUtils.isEmpty(product.ad_info_detail.ad_click_type_object)
                ? product.click_type_object : product.ad_info_detail.ad_click_type_object;

        actionButton.setBackgrounds(new ColorDrawable(Color.parseColor(BUTTON_COLOR_START)),
                new ColorDrawable(Color.parseColor(BUTTON_COLOR_END)));
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setTextColor(Color.WHITE);
        // The click type is product.ad_info_detail.ad_click_type_object, or
        // product.click_type_object when that is null or empty. A type containing md5 gets the
        // des_1 text and any other type gets des_3; refresh may replace this text right away.
        if (click.contains("md5")) {
            actionButton.setText(AdPlugin.getInstance().getString("ad_list_action_des_1"));
        } else {
            actionButton.setText(AdPlugin.getInstance().getString("ad_list_action_des_3"));
        }
        actionButton.setClickable(true);
        actionButton.setId(ACTION_BUTTON_ID);
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
                (int) (BUTTON_WIDTH * density), (int) (BUTTON_HEIGHT * density));
        // Both this button and the center image forward taps to the ad's onClick.
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NativeAdItemView2.this.item.onClick();
            }
        });
        // Pinned to the top-right corner, 14 dp down and 12 dp in from the right edge.
        btnParams.topMargin = (int) (TITLE_MARGIN_DP * density);
        btnParams.rightMargin = (int) (PADDING_DP * density);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topLayout.addView(actionButton, btnParams);
        // title
        TextView title = new TextView(context);
        title.setText(this.item.title);
        title.setTextSize(TITLE_TEXT_SIZE);
        title.setTextColor(Color.parseColor(TITLE_COLOR));
        // The title stays on one line and is cut with an ellipsis at the end.
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setId(TITLE_ID);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = (int) (LEFT_MARGIN_DP * density);
        titleParams.topMargin = (int) (TITLE_TOP_MARGIN_DP * density);
        // Placed to the right of the icon through ICON_ID.
        titleParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
        topLayout.addView(title, titleParams);
        // description
        TextView description = new TextView(context);
        description.setText(this.item.description);
        description.setId(DESC_ID);
        description.setTextSize(DESC_TEXT_SIZE);
        description.setTextColor(Color.parseColor(DESC_COLOR));
        description.setLines(DESC_LINES);
        description.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        descParams.topMargin = (int) (DESC_TOP_MARGIN_DP * density);
        descParams.leftMargin = (int) (DESC_MARGIN_DP * density);
        // The description sits below the title and left of the action button, so its single line
        // ellipsizes before it reaches the button rather than running under it.
        descParams.addRule(RelativeLayout.BELOW, TITLE_ID);
        descParams.addRule(RelativeLayout.LEFT_OF, ACTION_BUTTON_ID);
        topLayout.addView(description, descParams);

        // init central view
        RelativeLayout center = new RelativeLayout(context);
        // The center row and its image both take getItemHeight, so the image fills the row's
        // height; each call reads the screen size again.
        LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getItemHeight());
        ImageView image = new ImageView(context);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                getItemHeight());
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // 12 dp of padding on the left and right only; top and bottom have none.
        image.setPadding((int) (SIDE_PADDING_DP * density), 0,
                (int) (SIDE_PADDING_DP * density), 0);
        center.addView(image, imageParams);

        ImageLoader.getInstance(this.context).displayImage(this.item.imageUrl, image);
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NativeAdItemView2.this.item.onClick();
            }
        });

        // init bottom view
        RelativeLayout bottom = new RelativeLayout(context);
        bottom.setId(RATING_CONTAINER_ID);
        // The bottom row is 34 dp high, and the rating and player count views take MATCH_PARENT
        // height to fill it.
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (RATING_ROW_HEIGHT_DP * density));
        // rating
        ratingLayout = new LinearLayout(context);
        ratingLayout.setOrientation(LinearLayout.HORIZONTAL);
        ratingLayout.setId(RATING_ID);
        RelativeLayout.LayoutParams ratingParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        ratingParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // The 20 dp left margin reuses STAR_WIDTH_DP.
        ratingParams.leftMargin = (int) (STAR_WIDTH_DP * density);

        bottom.addView(ratingLayout, ratingParams);
        TextView playerCount = new TextView(context);
        playerCount.setTextColor(Color.parseColor(PLAY_TEXT_COLOR));
        playerCount.setGravity(Gravity.CENTER_VERTICAL);
        playerCount.setTextSize(DESC_TEXT_SIZE);
        // The text is the plugin string ad_native_play1, then item.playerCount, then
        // ad_native_play2.
        StringBuffer sb = new StringBuffer(
                AdPlugin.getInstance().getString("ad_native_play1"));
        sb.append(this.item.playerCount);
        sb.append(AdPlugin.getInstance().getString("ad_native_play2"));
        playerCount.setText(sb.toString());
        RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        // Placed to the right of the rating row through RATING_ID, so it shifts as refresh adds or
        // removes stars in that WRAP_CONTENT row.
        playerParams.addRule(RelativeLayout.RIGHT_OF, RATING_ID);
        playerParams.leftMargin = (int) (PLAY_MARGIN_DP * density);
        bottom.addView(playerCount, playerParams);
        // logo
        ImageView logo = new ImageView(context);
        // The logo, like the default icon and the star images, is a drawable fetched by name from
        // AdPlugin.
        logo.setImageDrawable(AdPlugin.getInstance().getDrawable("valretix_icon.png"));
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
                (int) (LOGO_WIDTH_DP * density),
                (int) (LOGO_HEIGHT_DP * density));
        // The logo is fixed at 40 by 20 dp in the bottom-right corner of the row.
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        logoParams.leftMargin = (int) (LOGO_MARGIN_DP * density);
        bottom.addView(logo, logoParams);

        // The order of these addView calls sets the vertical order in the LinearLayout: top,
        // center, bottom.
        rootLayout.addView(topLayout, rootParams);
        rootLayout.addView(center, centerParams);
        rootLayout.addView(bottom, bottomParams);
        // This call fills the stars and may replace the button text; ratingLayout stays empty
        // until it runs.
        refresh();
    }

    /**
     * Creates rootLayout, the card frame inside the superclass contentLayout, with 12 dp side
     * margins and a nine-patch background. Its height is 130 dp plus the image height: at density
     * 3.0 on a screen whose first size value is 1080, that is 390 + 524 = 914 px.
     */
    @Override
    protected void initViews(Context context) {
        int height = (int) (ITEM_BASE_HEIGHT_DP * density) + getItemHeight();
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.leftMargin = (int) (MARGIN_DP * density);
        params.rightMargin = (int) (MARGIN_DP * density);
        rootLayout.setBackgroundDrawable(AdPlugin.getInstance().getDrawable(
                "valretix_list_item_bg.9.png"));
        contentLayout.addView(rootLayout, params);
    }

    /**
     * Image height comes from the first value of getScreenSize minus 4 × 12 dp, times 0.56,
     * truncated to int at each step. For 1080 at density 3.0: 1080 − 144 = 936, then 936 × 0.56 =
     * 524.16, which gives 524.
     */
    private int getItemHeight() {
        // 计算图片长、宽
        final int[] size = DisplayUtil.getScreenSize(context);
        int width = (int) (size[0] - PADDING_DP * 4 * density);
        int height = (int) (width * ASPECT_RATIO);
        return height;
    }

    private void initLayout(final Context context) {
        Product product = item.product;
        AdPlugin plugin = AdPlugin.getInstance();
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (ITEM_HEIGHT * density));
        // top layout
        RelativeLayout topLayout = new RelativeLayout(context);
        topLayout.setId(CONTAINER_ID);
        // icon

        // 初始化的一个 app 默认 图标
        ImageView icon = new ImageView(context);
        icon.setBackgroundDrawable(plugin.getDrawable("valretix_default_icon.png"));
        icon.setId(ICON_ID);
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
                (int) (ICON_WIDTH * density),
                (int) (ICON_HEIGHT * density));
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        iconParams.leftMargin = (int) (PADDING_DP * density);
        iconParams.topMargin = (int) (MARGIN_DP * density);
        topLayout.addView(icon, iconParams);
        // 多媒体返回的图标
        ImageLoader.getInstance(this.context).displayImage(item.iconUrl,
                icon);

        // button layout
        actionButton = new TabButton(this.context);
        // 获得点击类型
        String click = TextUtils.isEmpty(product.ad_info_detail.ad_click_type_object) ?
                product.click_type_object :
                product.ad_info_detail.ad_click_type_object;

        actionButton.setBackgrounds(
                new ColorDrawable(Color.parseColor(BUTTON_COLOR_START)),
                new ColorDrawable(Color.parseColor(BUTTON_COLOR_END)));
        actionButton.setGravity(Gravity.CENTER);
        actionButton.setTextColor(Color.WHITE);
        if (click.contains("md5")) {
            actionButton.setText(AdPlugin.getInstance().getString(
                    "ad_list_action_des_1"));
        } else {
            actionButton.setText(AdPlugin.getInstance().getString(
                    "ad_list_action_des_3"));
        }
        actionButton.setClickable(true);
        actionButton.setId(ACTION_BUTTON_ID);
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
                (int) (BUTTON_WIDTH * density),
                (int) (BUTTON_HEIGHT * density));
        actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                item.onClick();
            }
        });
        btnParams.topMargin = (int) (TITLE_MARGIN_DP * density);
        btnParams.rightMargin = (int) (PADDING_DP * density);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topLayout.addView(actionButton, btnParams);
        // title
        TextView title = new TextView(context);
        // 获取多媒体返回的标题
        title.setText(item.title);
        title.setTextSize(TITLE_TEXT_SIZE);
        title.setTextColor(Color.parseColor(TITLE_COLOR));
        title.setSingleLine();
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setId(TITLE_ID);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.leftMargin = (int) (LEFT_MARGIN_DP * density);
        titleParams.topMargin = (int) (TITLE_TOP_MARGIN_DP * density);
        titleParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
        topLayout.addView(title, titleParams);
        // description
        TextView description = new TextView(context);
        // 获取多媒体返回的描述
        description.setText(item.description);
        description.setId(DESC_ID);
        description.setTextSize(DESC_TEXT_SIZE);
        description.setTextColor(Color.parseColor(DESC_COLOR));
        description.setLines(DESC_LINES);
        description.setEllipsize(TextUtils.TruncateAt.END);
        RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        descParams.topMargin = (int) (DESC_TOP_MARGIN_DP * density);
        descParams.leftMargin = (int) (DESC_MARGIN_DP * density);
        descParams.addRule(RelativeLayout.BELOW, TITLE_ID);
        descParams.addRule(RelativeLayout.LEFT_OF, ACTION_BUTTON_ID);
        topLayout.addView(description, descParams);

        // init central view
        RelativeLayout center = new RelativeLayout(context);
        LinearLayout.LayoutParams centerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                getItemHeight());
        ImageView image = new ImageView(context);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                getItemHeight());
        imageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        image.setPadding((int) (SIDE_PADDING_DP * density), 0,
                (int) (SIDE_PADDING_DP * density), 0);
        center.addView(image, imageParams);
        // 获得多媒体返回的描述图片
        ImageLoader.getInstance(this.context).displayImage(item.imageUrl,
                image);
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                item.onClick();
            }
        });

        // init bottom view
        RelativeLayout bottom = new RelativeLayout(context);
        bottom.setId(RATING_CONTAINER_ID);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (RATING_ROW_HEIGHT_DP * density));
        // rating
        ratingLayout = new LinearLayout(context);
        ratingLayout.setOrientation(LinearLayout.HORIZONTAL);
        ratingLayout.setId(RATING_ID);
        RelativeLayout.LayoutParams ratingParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        ratingParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        ratingParams.leftMargin = (int) (STAR_WIDTH_DP * density);
        bottom.addView(ratingLayout, ratingParams);
        // player count
        TextView playerCount = new TextView(context);
        playerCount.setTextColor(Color.parseColor(PLAY_TEXT_COLOR));
        playerCount.setGravity(Gravity.CENTER_VERTICAL);
        playerCount.setTextSize(DESC_TEXT_SIZE);
        StringBuffer sb = new StringBuffer(
                AdPlugin.getInstance().getString("ad_native_play1"));
        // 获取多媒体返回的人数
        sb.append(item.playerCount);
        sb.append(AdPlugin.getInstance().getString("ad_native_play2"));
        playerCount.setText(sb.toString());
        RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        playerParams.addRule(RelativeLayout.RIGHT_OF, RATING_ID);
        playerParams.leftMargin = (int) (PLAY_MARGIN_DP * density);
        bottom.addView(playerCount, playerParams);
        // logo
        ImageView logo = new ImageView(context);
        logo.setImageDrawable(AdPlugin.getInstance().getDrawable("valretix_icon.png"));
        RelativeLayout.LayoutParams logoParams = new RelativeLayout.LayoutParams(
                (int) (LOGO_WIDTH_DP * density),
                (int) (LOGO_HEIGHT_DP * density));
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        logoParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        logoParams.leftMargin = (int) (LOGO_MARGIN_DP * density);
        bottom.addView(logo, logoParams);

        rootLayout.addView(topLayout, rootParams);
        rootLayout.addView(center, centerParams);
        rootLayout.addView(bottom, bottomParams);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The parent must be a ViewGroup, or this cast throws. A card with no ad only records the
        // parent.
        parentContainer = (ViewGroup) getParent();
        if(item != null) {
            item.attachToView(parentContainer);
        }
    }

    /**
     * Clears parentContainer and then calls the ad's detachView.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        parentContainer = null;
        if(item != null) {
            item.detachView();
        }
    }

    /**
     * Can run again at any time, because it rewrites the button text and rebuilds the stars from
     * scratch.
     */
    @Override
    public void refresh() {
        // Returns before touching any view when the ad has no product; nothing at all happens
        // before rootLayout exists either.
        if(null == item.product) {
            return;
        }
        Product product = item.product;
        if (rootLayout != null) {
            // reset button state
            String click = TextUtils.isEmpty(product.ad_info_detail.ad_click_type_object) ?
                    product.click_type_object :
                    product.ad_info_detail.ad_click_type_object;
            // Only click types containing md5 check install and download state; every other type
            // shows des_3.
            if (click.contains("md5")) {
                // An installed product_package shows des_4. Otherwise the text follows the code
                // from queryDownloadState, and callback is added so later state events can change
                // it.
                if (DisplayUtil.isAppInstalled(
                        this.context, product.product_package)) {
                    actionButton.setText(AdPlugin.getInstance().getString(
                            "ad_list_action_des_4"));
                } else {
                    // 查询App 下载状态
                    setButtonState(item.queryDownloadState());
                    // NativeAdFactory.dispatchCallback calls the TemplateStateListener methods of
                    // each listener in the ad's getClickListeners list.
                    item.addClickListener(callback);
                }
            } else {
                actionButton.setText(AdPlugin.getInstance().getString(
                        "ad_list_action_des_3"));
            }
            // reset rating
            ratingLayout.removeAllViews();
            // 这个方法获得该多媒体返回的评分
            float rating = item.rating;
            // Counts half steps, truncating. A rating of 3.7 gives 3.7 / 0.5 = 7.4, which becomes
            // 7, so 3 full stars and 1 half star. A rating of 4.2 gives 8, so 4 full stars and no
            // half star. A negative rating draws nothing.
            int rate = (int) (rating / 0.5f);
            int fullRating = rate / 2;
            int halfRating = rate % 2;
            // Full stars come first, then at most one half star, each 20 by 20 dp and centered
            // vertically in the row.
            for (int i = 0; i < fullRating; i++) {
                ImageView star = new ImageView(this.context);
                star.setBackgroundDrawable(AdPlugin.getInstance().getDrawable(
                        "valretix_native_bg_bar.png"));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        (int) (STAR_WIDTH_DP * density),
                        (int) (STAR_HEIGHT_DP * density));
                params.gravity = Gravity.CENTER_VERTICAL;
                ratingLayout.addView(star, params);
            }
            for (int i = 0; i < halfRating; i++) {
                ImageView star = new ImageView(this.context);
                star.setBackgroundDrawable(AdPlugin.getInstance()
                        .getDrawable("valretix_native_bg_bar_half.png"));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        (int) (STAR_WIDTH_DP * density),
                        (int) (STAR_HEIGHT_DP * density));
                params.gravity = Gravity.CENTER_VERTICAL;
                ratingLayout.addView(star, params);
            }
        }
    }

    /**
     * Maps state codes to button text: 1, 2 and 5 give des_1, 3 gives des_5 and 4 gives des_6. Any
     * other value leaves the text unchanged. Codes come from queryDownloadState and from callback.
     */
    private void setButtonState(int state) {
        switch (state) {
            case 1:
                actionButton.setText(AdPlugin.getInstance().getString(
                        "ad_list_action_des_1"));
                break;
            case 2:
                actionButton.setText(AdPlugin.getInstance().getString(
                        "ad_list_action_des_1"));
                break;
            case 3:
                actionButton.setText(AdPlugin.getInstance().getString(
                        "ad_list_action_des_5"));
                break;
            case 4:
                actionButton.setText(AdPlugin.getInstance().getString(
                        "ad_list_action_des_6"));
                break;
            case 5:
                actionButton.setText(AdPlugin.getInstance().getString(
                        "ad_list_action_des_1"));
                break;
        }
    }
}
