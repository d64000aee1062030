/*
 * Builds and fills one ad list row: an icon on the left, a title with a row of rating stars beside
 * it, a two-line description, and an action button in a right-hand column. initViews builds the
 * children into a RelativeLayout and adds it to this view. The constructor then stores the ad and
 * calls bindData, which returns early unless that layout exists and otherwise fills the text,
 * icon, button and stars. Clicks on the row and on the button both reach the ad's onClick through
 * the two listener classes, which read the package-private product field. The button label comes
 * from install and download state in bindData and refresh, and actionListener maps each later
 * callback to a new label. Attaching to and detaching from a window hand the parent container to
 * the ad and take it back.
 */
package com.valretix.android.ad.customized;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valretix.android.ad.AdPlugin;
import com.valretix.android.ad.bean.Product;
import com.valretix.android.ad.image.ImageLoader;
import com.valretix.android.ad.image.RoundedTransformation;
import com.valretix.android.ad.view.TabButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.valretix.lib.security.DisplayUtil;

/**
 * 列表模板View，左边是图标，右边是文本信息和操作按钮
 */
public final class ProductListItemView extends NativeTemplateView {

    //-----------layout params-----------//
    private static final int HORIZONTAL = 0;
    /**
     * Passed with HORIZONTAL to the NativeTemplateView constructor, which decides what both values
     * mean.
     */
    private static final int VIEW_TYPE = 116;

    /**
     * IDs of the children of the content RelativeLayout; the RIGHT_OF, BELOW and LEFT_OF rules
     * find children by these values, so each ID in use must stay distinct within that layout.
     */
    private static final int ICON_ID = 100;
    private static final int TITLE_ID = 101;
    private static final int DESC_ID = 102;
    private static final int ACTION_ID = 103;
    private static final int TEXT_LAYOUT_ID = 105;
    private static final int ACTION_ANCHOR_ID = 106;
    private static final int STARS_ID = 108;

    /**
     * Icon side in dp; ICON_HEIGHT_DP reuses it, so the icon stays square.
     */
    private static final int ICON_WIDTH_DP = 75;
    private static final int ICON_HEIGHT_DP = ICON_WIDTH_DP;
    private static final int ITEM_MARGIN = 12;

    /**
     * Shared left gap: the icon's left margin and the title, stars and description margins all
     * derive from it, so changing it moves the icon and the whole text block together.
     */
    private static final int TEXT_MARGIN_LEFT = 15;
    private static final int ICON_MARGIN_TOP = 22;

    private static final int ACTION_WIDTH_DP = 100;
    private static final int ACTION_MARGIN_RIGHT = 12;

    /**
     * Width of the right-hand column and of the button inside it, so the button fills the column;
     * ACTION_HEIGHT_DP is the button's height.
     */
    private static final int ACTION_WIDTH_ALT_DP = 100;
    private static final int ACTION_HEIGHT_DP = 45;
    /**
     * Two solid colors handed as ColorDrawables to TabButton.setBackgrounds in bindData; TabButton
     * decides which one shows in which state.
     */
    private static final String ACTION_COLOR_START = "#14be7d";
    private static final String ACTION_COLOR_END = "#10a969";

    private static final String TITLE_COLOR = "#3e3e3e";
    private static final int TITLE_TEXT_SIZE = 16;     // sp
    private static final int TITLE_MARGIN_LEFT = TEXT_MARGIN_LEFT;
    /**
     * Title and stars share the top band. Neither has a vertical rule, so both margins are
     * measured from the top of the content layout: 26 dp for the title, 35 dp for the stars.
     */
    private static final int TITLE_MARGIN_TOP = 26;

    private static final int STARS_MARGIN_LEFT = TEXT_MARGIN_LEFT;
    private static final int STARS_MARGIN_TOP = 35;

    /**
     * Space under the action button inside its column; the column wraps its content, so it is 45 +
     * 16 = 61 dp tall.
     */
    private static final int BODY_MARGIN_BOTTOM = 16;
    private static final int BODY_TEXT_SIZE_ALT = 16;

    /**
     * Description size in sp, the default unit of setTextSize; the view always reserves DESC_LINES
     * lines.
     */
    private static final int DESC_TEXT_SIZE = 12;
    private static final int DESC_LINES = 2;
    private static final String DESC_COLOR = "#6f6f6f";
    private static final int DESC_MARGIN_LEFT = TEXT_MARGIN_LEFT;
    private static final int DESC_MARGIN_TOP = 10;

    /**
     * Child views assigned by initViews and read later by bindData and refresh; they stay null
     * until a layout method has run, which is why those methods test for null.
     */
    private ImageView iconView;
    private TabButton actionButton;
    private TextView titleView;
    private TextView descView;
    private LinearLayout starsContainer;
    /**
     * The content layout added to this view; bindData treats a null value as a sign that no
     * children exist yet.
     */
    private RelativeLayout rootLayout;

    /**
     * The ad this row shows. It is package-private so that ActionClickListener and
     * ItemClickListener can call its onClick, and the constructor assigns it only after super
     * returns.
     */
    CustomizedNativeAd product;



    /**
     * Runs the NativeTemplateView constructor, then stores the context and the ad, then binds the
     * ad's data once; bindData runs last because it reads the product field.
     */
    public ProductListItemView(Context context, CustomizedNativeAd product) {
        super(context, HORIZONTAL, VIEW_TYPE);
        this.context = context;
        this.product = product;
        this.bindData();
    }

    /**
     * 完成布局初始化，尺寸为父布局的宽度以及指定的最大高度
     */
    private void initLayout(Context context) {
        AdPlugin plugin = AdPlugin.getInstance();
        RelativeLayout.LayoutParams layoutParams;
        RelativeLayout contentLayout = new RelativeLayout(context);

        // Child sizes use DisplayUtil's density, as do the outer margins and star sizes through
        // NativeTemplateView's density. For example, 75 dp at density 2.0 gives a 150 px icon.
        float density = DisplayUtil.getDensity(context);
        // icon image
        iconView = new ImageView(context);
        iconView.setBackgroundDrawable(plugin.getDrawable("valretix_default_icon.png"));
        iconView.setId(ICON_ID);
        layoutParams = new RelativeLayout.LayoutParams(
                (int) (ICON_WIDTH_DP * density), (int) (ICON_HEIGHT_DP * density));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.leftMargin = (int) (TEXT_MARGIN_LEFT * density);
        layoutParams.topMargin = (int) (ICON_MARGIN_TOP * density);
        contentLayout.addView(iconView, layoutParams);

        // button text
        LinearLayout consumeView = new LinearLayout(context);
        consumeView.setId(TEXT_LAYOUT_ID);
        consumeView.setGravity(Gravity.RIGHT);
        consumeView.setOrientation(LinearLayout.VERTICAL);
        layoutParams = new RelativeLayout.LayoutParams((int) (ACTION_WIDTH_ALT_DP * density),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.rightMargin = (int) (ACTION_MARGIN_RIGHT * density);
        contentLayout.addView(consumeView, layoutParams);

        actionButton = new TabButton(this.context);
        actionButton.setClickable(true);
        actionButton.setId(ACTION_ID);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams((int) (ACTION_WIDTH_ALT_DP * density), (int) (ACTION_HEIGHT_DP * density));
        actionParams.bottomMargin = (int) (BODY_MARGIN_BOTTOM * density);
        consumeView.addView(actionButton, actionParams);

        // title
        titleView = new TextView(context);
        titleView.setTextSize(TITLE_TEXT_SIZE);
        titleView.setTextColor(Color.parseColor(TITLE_COLOR));
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setId(TITLE_ID);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (TITLE_MARGIN_LEFT * density);
        layoutParams.topMargin = (int) (TITLE_MARGIN_TOP * density);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
        contentLayout.addView(titleView, layoutParams);

        // stars
        starsContainer = new LinearLayout(context);
        starsContainer.setOrientation(LinearLayout.HORIZONTAL);
        starsContainer.setId(STARS_ID);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (STARS_MARGIN_LEFT * density);
        layoutParams.topMargin = (int) (STARS_MARGIN_TOP * density);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, TITLE_ID);
        contentLayout.addView(starsContainer, layoutParams);

        // description
        descView = new TextView(context);
        descView.setId(DESC_ID);
        descView.setTextSize(DESC_TEXT_SIZE);
        descView.setTextColor(Color.parseColor(DESC_COLOR));
        descView.setLines(DESC_LINES);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (DESC_MARGIN_LEFT * density);
        layoutParams.topMargin = (int) (DESC_MARGIN_TOP * density);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
        layoutParams.addRule(RelativeLayout.BELOW, TITLE_ID);
        // The description ends at the button column.
        layoutParams.addRule(RelativeLayout.LEFT_OF, TEXT_LAYOUT_ID);
        contentLayout.addView(descView, layoutParams);

        rootLayout = contentLayout;

        // 父布局始终为全屏宽度
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, maxHeight);
        layoutParams.leftMargin = (int) (ITEM_MARGIN * density);
        layoutParams.rightMargin = (int) (ITEM_MARGIN * density);
        rootLayout.setBackgroundDrawable(AdPlugin.getInstance().getDrawable("valretix_list_item_bg.9.png"));

        // bind click listener
        rootLayout.setOnClickListener(new ItemClickListener(this));
        addView(rootLayout, layoutParams);
    }

    /**
     * 完成布局初始化，尺寸为父布局的宽度以及指定的最大高度
     */
    @Override
    protected void initViews(Context context) {

        // Builds the content RelativeLayout, stores each child in its field and adds the layout to
        // this view; every call replaces the fields with new views.
        AdPlugin plugin = AdPlugin.getInstance();
        RelativeLayout.LayoutParams layoutParams;
        RelativeLayout contentLayout = new RelativeLayout(context);

        // Every dp constant below is multiplied by this density and truncated by the (int) cast.
        // For example, at density 1.5 the 45 dp button height is 67.5, stored as 67 px, and the 75
        // dp icon side is 112.5, stored as 112 px.
        float density = DisplayUtil.getDensity(context);
        // icon image
        iconView = new ImageView(context);
        // The default icon is set as the background, so it sits beneath the image that bindData
        // later loads into this view.
        iconView.setBackgroundDrawable(plugin.getDrawable("valretix_default_icon.png"));
        iconView.setId(ICON_ID);
        layoutParams = new RelativeLayout.LayoutParams(
                (int) (ICON_WIDTH_DP * density), (int) (ICON_HEIGHT_DP * density));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.leftMargin = (int) (TEXT_MARGIN_LEFT * density);
        layoutParams.topMargin = (int) (ICON_MARGIN_TOP * density);
        contentLayout.addView(iconView, layoutParams);

        // button text
        LinearLayout consumeView = new LinearLayout(context);
        // Right-hand column that holds the action button; the description's LEFT_OF rule points at
        // this ID, so the description stops where the column begins.
        consumeView.setId(TEXT_LAYOUT_ID);
        consumeView.setGravity(Gravity.RIGHT);
        consumeView.setOrientation(LinearLayout.VERTICAL);
        // Fixed at the button width, aligned to the right with a 12 dp right margin and centered
        // vertically; its height wraps the button and the button's bottom margin.
        layoutParams = new RelativeLayout.LayoutParams((int) (ACTION_WIDTH_ALT_DP * density),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.rightMargin = (int) (ACTION_MARGIN_RIGHT * density);
        contentLayout.addView(consumeView, layoutParams);

        actionButton = new TabButton(this.context);
        // Made clickable here; bindData attaches the listener that forwards the click to the ad,
        // so the row's own listener does not receive button taps.
        actionButton.setClickable(true);
        actionButton.setId(ACTION_ID);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams((int)(ACTION_WIDTH_ALT_DP * density), (int)(ACTION_HEIGHT_DP * density));
        actionParams.bottomMargin = (int)(BODY_MARGIN_BOTTOM * density);
        consumeView.addView(actionButton, actionParams);

        // title
        titleView = new TextView(context);
        titleView.setTextSize(TITLE_TEXT_SIZE);
        titleView.setTextColor(Color.parseColor(TITLE_COLOR));
        // Kept to one line, with an ellipsis at the end when the text is too long.
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setId(TITLE_ID);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (TITLE_MARGIN_LEFT * density);
        layoutParams.topMargin = (int) (TITLE_MARGIN_TOP * density);
        // Placed to the right of the icon; the stars container and the description both take their
        // position from this view's ID.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
        contentLayout.addView(titleView, layoutParams);

        // stars
        starsContainer = new LinearLayout(context);
        starsContainer.setOrientation(LinearLayout.HORIZONTAL);
        starsContainer.setId(STARS_ID);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (STARS_MARGIN_LEFT * density);
        layoutParams.topMargin = (int) (STARS_MARGIN_TOP * density);
        // The stars follow the title horizontally. bindData fills this empty container with star
        // images.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, TITLE_ID);
        contentLayout.addView(starsContainer, layoutParams);

        // description
        descView = new TextView(context);
        descView.setId(DESC_ID);
        descView.setTextSize(DESC_TEXT_SIZE);
        descView.setTextColor(Color.parseColor(DESC_COLOR));
        // setLines fixes the height at exactly two lines whatever the length of the text, and
        // longer text ends in an ellipsis.
        descView.setLines(DESC_LINES);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (DESC_MARGIN_LEFT * density);
        layoutParams.topMargin = (int) (DESC_MARGIN_TOP * density);
        // Three rules box the description: it sits right of the icon, below the title and left of
        // the button column, so its width is the space between icon and column.
        layoutParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
        layoutParams.addRule(RelativeLayout.BELOW, TITLE_ID);
        layoutParams.addRule(RelativeLayout.LEFT_OF, TEXT_LAYOUT_ID);
        contentLayout.addView(descView, layoutParams);

        // Stored in rootLayout, the field bindData checks to tell whether the children exist.
        rootLayout = contentLayout;

        // 父布局始终为全屏宽度
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, maxHeight);
        layoutParams.leftMargin = (int) (ITEM_MARGIN * density);
        layoutParams.rightMargin = (int) (ITEM_MARGIN * density);
        rootLayout.setBackgroundDrawable(AdPlugin.getInstance().getDrawable("valretix_list_item_bg.9.png"));

        // bind click listener
        rootLayout.setOnClickListener(new ItemClickListener(this));
        addView(rootLayout, layoutParams);
    }

    /**
     * 创建内容布局，不添加到当前View
     */
    private RelativeLayout createContentLayout(Context context) {

        AdPlugin plugin = AdPlugin.getInstance();
        RelativeLayout.LayoutParams layoutParams;
        RelativeLayout contentLayout = new RelativeLayout(context);

        float density = DisplayUtil.getDensity(context);
        // icon image
        iconView = new ImageView(context);
        iconView.setBackgroundDrawable(plugin.getDrawable("valretix_default_icon.png"));
        iconView.setId(ICON_ID);
        layoutParams = new RelativeLayout.LayoutParams(
                (int) (ICON_WIDTH_DP * density), (int) (ICON_HEIGHT_DP * density));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.leftMargin = (int) (TEXT_MARGIN_LEFT * density);
        layoutParams.topMargin = (int) (ICON_MARGIN_TOP * density);
        contentLayout.addView(iconView, layoutParams);

        // button text
        LinearLayout consumeView = new LinearLayout(context);
        consumeView.setId(TEXT_LAYOUT_ID);
        consumeView.setGravity(Gravity.RIGHT);
        consumeView.setOrientation(LinearLayout.VERTICAL);
        layoutParams = new RelativeLayout.LayoutParams((int) (ACTION_WIDTH_ALT_DP * density),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.rightMargin = (int) (ACTION_MARGIN_RIGHT * density);
        contentLayout.addView(consumeView, layoutParams);

        actionButton = new TabButton(this.context);
        actionButton.setClickable(true);
        actionButton.setId(ACTION_ID);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams((int)(ACTION_WIDTH_ALT_DP * density), (int)(ACTION_HEIGHT_DP * density));
        actionParams.bottomMargin = (int)(BODY_MARGIN_BOTTOM * density);
        consumeView.addView(actionButton, actionParams);

        // title
        titleView = new TextView(context);
        titleView.setTextSize(TITLE_TEXT_SIZE);
        titleView.setTextColor(Color.parseColor(TITLE_COLOR));
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setId(TITLE_ID);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (TITLE_MARGIN_LEFT * density);
        layoutParams.topMargin = (int) (TITLE_MARGIN_TOP * density);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
        contentLayout.addView(titleView, layoutParams);

        // stars
        starsContainer = new LinearLayout(context);
        starsContainer.setOrientation(LinearLayout.HORIZONTAL);
        starsContainer.setId(STARS_ID);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (STARS_MARGIN_LEFT * density);
        layoutParams.topMargin = (int) (STARS_MARGIN_TOP * density);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, TITLE_ID);
        contentLayout.addView(starsContainer, layoutParams);

        // description
        descView = new TextView(context);
        descView.setId(DESC_ID);
        descView.setTextSize(DESC_TEXT_SIZE);
        descView.setTextColor(Color.parseColor(DESC_COLOR));
        descView.setLines(DESC_LINES);
        descView.setEllipsize(TextUtils.TruncateAt.END);
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = (int) (DESC_MARGIN_LEFT * density);
        layoutParams.topMargin = (int) (DESC_MARGIN_TOP * density);
        layoutParams.addRule(RelativeLayout.RIGHT_OF, ICON_ID);
        layoutParams.addRule(RelativeLayout.BELOW, TITLE_ID);
        layoutParams.addRule(RelativeLayout.LEFT_OF, TEXT_LAYOUT_ID);
        contentLayout.addView(descView, layoutParams);

        return contentLayout;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * 将数据信息提供给子View显示
     */
    private void bindData() {
        // The nested Product supplies the click type and package name; the ad's own title,
        // description, iconUrl and rating fill the other views.
        Product promotion = product.product;
        AdPlugin plugin = AdPlugin.getInstance();
        // Visibility is set before the guard, so the row becomes visible even when no layout
        // exists and nothing else is bound.
        this.setVisibility(VISIBLE);

        if (rootLayout == null) {
            return;
        }

        // The click-type text comes from ad_info_detail when that value is non-empty; otherwise it
        // comes from the top-level click_type_object.
        String actionDes = "";
        if (!TextUtils.isEmpty(promotion.ad_info_detail.ad_click_type_object)) {
            actionDes = promotion.ad_info_detail.ad_click_type_object;
        } else {
            actionDes = promotion.click_type_object;
        }

        actionButton.setBackgrounds(new ColorDrawable(Color.parseColor(ACTION_COLOR_START)),
                new ColorDrawable(Color.parseColor(ACTION_COLOR_END)));
        actionButton.setGravity(Gravity.CENTER);
        // Opaque white text: the alpha byte is FF.
        actionButton.setTextColor(0xFFFFFFFF);

        // Three outcomes: if the click type contains "md5" and the package is installed, the
        // button shows the des_4 string; if it contains "md5" and the package is not installed,
        // the label follows the download state; any other click type shows des_3.
        if (actionDes.contains("md5")) {
            if (DisplayUtil.isAppInstalled(context, promotion.product_package)) {
                actionButton.setText(AdPlugin.getInstance().getString("ad_list_action_des_4"));
            } else {
                // The current download state sets the label first. actionListener is then
                // registered, so later callbacks overwrite the label. bindData and refresh both
                // pass this same listener instance.
                updateButtonText(product.queryDownloadState());
                product.addClickListener(actionListener);
            }
        } else {
            actionButton.setText(AdPlugin.getInstance().getString("ad_list_action_des_3"));
        }

        // A new ActionClickListener is created on each bind; it looks up owner.product at click
        // time.
        actionButton.setOnClickListener(new ActionClickListener(this));

        // Only the title, description and icon are checked for null here. actionButton and
        // starsContainer are used without a check, because the same initViews call that sets
        // rootLayout also assigns them.
        if(titleView != null) {
            titleView.setText(product.title);
        }

        if(descView != null) {
            descView.setText(product.description);
        }

        if(iconView != null) {
            // The loader shows the default icon while loading and on failure, passes null as the
            // empty-URL image, caches in memory and on disk, takes EXIF orientation into account,
            // and draws the result through RoundedTransformation(20).
            ImageLoader loader = ImageLoader.getInstance(context);
            loader.displayImageWithOptions(
                    product.iconUrl,
                    iconView,
                    new DisplayImageOptions.Builder()
                            .showImageOnLoading(plugin.getDrawable("valretix_default_icon.png"))
                            .showImageForEmptyUri(null)
                            .showImageOnFail(plugin.getDrawable("valretix_default_icon.png"))
                            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new RoundedTransformation(20))
                            .build());
        }

        /**
         * Stars ↓
         */
        int starsNum = (int)(product.rating / 0.5F);
        // The rating is counted in half steps and truncated. For example, 3.7 / 0.5 = 7.4 gives 7,
        // which is 3 full stars and 1 half star; 4.0 gives 8, which is four full stars and no
        // half. A negative rating gives no stars, because both loops need a positive count.
        int ds = starsNum / 2;
        int ban = starsNum % 2;

        ImageView bc4Image = null;
        RelativeLayout.LayoutParams bc4LayoutParams = null;

        // Full stars are appended first, then at most one half star, so the half star always sits
        // at the right end. The container is not cleared first, so each call adds to any stars
        // already there.
        for (int i = 0; i < ds; i++) {
            bc4Image = new ImageView(context);
            bc4Image.setBackgroundDrawable(AdPlugin.getInstance().getDrawable("valretix_native_bg_bar.png"));
            // Each star is 16 dp square, scaled by density.
            bc4LayoutParams = new RelativeLayout.LayoutParams((int)(16 * density), (int)(16 * density));
            starsContainer.addView(bc4Image, bc4LayoutParams);
        }
        for (int i = 0; i < ban; i++) {
            bc4Image = new ImageView(context);
            bc4Image.setBackgroundDrawable(AdPlugin.getInstance().getDrawable("valretix_native_bg_bar_half.png"));
            bc4LayoutParams = new RelativeLayout.LayoutParams((int)(16 * density), (int)(16 * density));
            starsContainer.addView(bc4Image, bc4LayoutParams);
        }
        /**
         * Stars ↑
         */
    }

    @Override
    public void refresh() {
        // Repeats only bindData's click-type choice and button-label logic; the title,
        // description, icon, stars, button colors and click listener stay as they are.
        Product promotion = product.product;
        this.setVisibility(VISIBLE);

        String actionDes = "";
        if (!TextUtils.isEmpty(promotion.ad_info_detail.ad_click_type_object)) {
            actionDes = promotion.ad_info_detail.ad_click_type_object;
        } else {
            actionDes = promotion.click_type_object;
        }

        // This guard comes after the click-type choice, so the ad's fields are read even when
        // there is no button to update.
        if (actionButton == null) {
            return;
        }

        if (actionDes.contains("md5")) {
            if (DisplayUtil.isAppInstalled(context, promotion.product_package)) {
                actionButton.setText(AdPlugin.getInstance().getString("ad_list_action_des_4"));
            } else {
                updateButtonText(product.queryDownloadState());
                // The one shared actionListener, so repeated refreshes register it once.
                product.addClickListener(actionListener);
            }
        } else {
            actionButton.setText(AdPlugin.getInstance().getString("ad_list_action_des_3"));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs after super, once getParent() returns the container this row was added to; the
        // value is stored in the inherited parentContainer field and handed to the ad.
        parentContainer = (ViewGroup) getParent();
        if (product != null) {
            product.attachToView(parentContainer);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared before the ad is notified; the ad is told to detach each time the row leaves the
        // window.
        parentContainer = null;
        if (product != null) {
            product.detachView();
        }
    }

    /**
     * One listener instance per row, and each callback maps to an updateButtonText state: inflated
     * to 3, attached and detached to 2, released to 5, and error to 4. The error message is
     * ignored.
     */
    private CustomizedNativeAd.TemplateStateListener actionListener = new CustomizedNativeAd.TemplateStateListener() {
        @Override
        public void onInflated() {
            updateButtonText(3);
        }

        @Override
        public void onAttached() {
            updateButtonText(2);
        }

        @Override
        public void onRelease() {
            updateButtonText(5);
        }

        @Override
        public void onError(String errMsg) {
            updateButtonText(4);
        }

        @Override
        public void onDetached() {
            updateButtonText(2);
        }
    };

    /**
     * Maps a state to a label: 1, 2 and 5 show des_1, 3 shows des_5, and 4 shows des_6. State 0
     * and any other value leave the current text unchanged. For example, onError passes 4, so the
     * button shows the des_6 string.
     */
    private void updateButtonText(int state) {
        switch (state) {
            case 0:
                break;
            case 1:
                actionButton.setText(AdPlugin.getInstance().getString("ad_list_action_des_1"));
                break;
            case 2:
                actionButton.setText(AdPlugin.getInstance().getString("ad_list_action_des_1"));
                break;
            case 3:
                actionButton.setText(AdPlugin.getInstance().getString("ad_list_action_des_5"));
                break;
            case 4:
                actionButton.setText(AdPlugin.getInstance().getString("ad_list_action_des_6"));
                break;
            case 5:
                actionButton.setText(AdPlugin.getInstance().getString("ad_list_action_des_1"));
                break;
            default:
                break;
        }
    }
}
