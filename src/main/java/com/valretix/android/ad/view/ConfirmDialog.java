/*
 * Shows a fixed-size dialog with a content area on top, which the subclass fills in setupContent,
 * and a bar of two text buttons below, split by a thin divider. A null label falls back to a
 * plugin string. Lifting a finger on either button restores its color, reports "onLeft" or
 * "onRight" through the callback's onAdFailed and then dismisses the dialog.
 */
package com.valretix.android.ad.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valretix.android.ad.AdPlugin;
import com.valretix.lib.security.DisplayUtil;

/**
 * ConfirmDialog 确认对话框
 */
public abstract class ConfirmDialog extends Dialog {
	private static final int COLOR_WHITE = 0xFFFFFFFF;
    private static final int COLOR_GREEN = 0xFF00FF00;
    private static final int COLOR_GRAY = 0xFF666666;
    /**
     * Text color while a finger is down on a button.
     */
    private static final int COLOR_PRESSED = 0xFF6299FF;
    private static final int COLOR_DIVIDER = 0xFFECECEC;
    
    protected RelativeLayout contentLayout;
    
    private RelativeLayout rootLayout;
    
    protected TextView leftButton;
    private String leftText;
    
    protected TextView rightButton;
    private String rightText;
    
    protected Context context;
    
    /**
     * Must be set with setCallback before a button is released, since both touch handlers call it
     * without a null check.
     */
    protected AdListener callback;
    
    public final void setCallback(AdListener callback) {
    	this.callback = callback;
    }
    
    /**
     * A null label becomes the plugin's BTN_SURE string on the left or its chat_cancel string on
     * the right.
     */
    public ConfirmDialog(Context context, String leftText, String rightText) {
        super(context);
        this.context = context;
        
        String yesText = AdPlugin.getInstance().getString("BTN_SURE");
        String cancelText = AdPlugin.getInstance().getString("chat_cancel");
        this.leftText = leftText == null ? yesText : leftText;
        this.rightText = rightText == null ? cancelText : rightText;
    }

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A touch outside the dialog does not cancel it.
        setCanceledOnTouchOutside(false);

        float min = DisplayUtil.getMinScale(context);
        
        Drawable bg = AdPlugin.getInstance().getDrawable("valretix_dialog_quiltview.png");
        
        RelativeLayout rootLayout = new RelativeLayout(context);
        this.rootLayout = rootLayout;

        RelativeLayout contentLayout = new RelativeLayout(context);
        this.contentLayout = contentLayout;
        contentLayout.setBackgroundColor(COLOR_GREEN);
        RelativeLayout.LayoutParams cParam = new RelativeLayout.LayoutParams(
            		RelativeLayout.LayoutParams.MATCH_PARENT, (int) (250 * min));
        cParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rootLayout.addView(contentLayout, cParam);
 
        
        RelativeLayout button_bar = new RelativeLayout(context);
        button_bar.setBackgroundColor(COLOR_WHITE);
        RelativeLayout.LayoutParams brParam = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.MATCH_PARENT, (int) (80 * min));
        brParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rootLayout.addView(button_bar, brParam);

        TextView leftButton = new TextView(context);
        this.leftButton = leftButton;
        leftButton.setTextColor(COLOR_GRAY); 
        leftButton.setGravity(Gravity.CENTER);
        leftButton.setText(this.leftText);
        leftButton.setTextSize(18);
        // Handles raw touches instead of clicks: ACTION_DOWN shows the pressed color and ACTION_UP
        // reports and dismisses. Returning true consumes every event, so the button keeps the
        // whole gesture.
        leftButton.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					leftButton.setTextColor(COLOR_PRESSED); 
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					leftButton.setTextColor(COLOR_GRAY); 

					callback.onAdFailed("onLeft");
					dismiss();
				}
				
				return true;
			}
		});
        
        // Each button is half of the 430-unit dialog width, which is 430 pixels each at scale 2.
        RelativeLayout.LayoutParams lbParam = new RelativeLayout.LayoutParams(
        		(int)(430 * DisplayUtil.getMinScale(context) / 2), 
        		RelativeLayout.LayoutParams.MATCH_PARENT);
        lbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lbParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        button_bar.addView(leftButton, lbParam);
        
        TextView separator = new TextView(context);
        separator.setGravity(Gravity.CENTER);
        separator.setBackgroundColor(COLOR_DIVIDER);
        RelativeLayout.LayoutParams sepParam = new RelativeLayout.LayoutParams(
        		(int)(2 * DisplayUtil.getMinScale(context)), 
        		(int)(80 * DisplayUtil.getMinScale(context)) - (int) (10 * DisplayUtil.getMinScale(context)));
        sepParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        button_bar.addView(separator, sepParam);

        final TextView rightButton = new TextView(context);
        this.rightButton = rightButton;
        rightButton.setGravity(Gravity.CENTER);
        rightButton.setTextColor(COLOR_GRAY);
        rightButton.setTextSize(18);
        rightButton.setText(this.rightText);
        rightButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if(event.getAction() == MotionEvent.ACTION_DOWN){
					rightButton.setTextColor(COLOR_PRESSED); 
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					rightButton.setTextColor(COLOR_GRAY); 

					callback.onAdFailed("onRight");
					dismiss();
				}
					
				
				
				return true;
			}
		});
        
        RelativeLayout.LayoutParams rbParam = new RelativeLayout.LayoutParams(
        		(int)(430 * DisplayUtil.getMinScale(context) / 2), 
        		RelativeLayout.LayoutParams.MATCH_PARENT);
        rbParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rbParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        button_bar.addView(rightButton, rbParam);
        
        // Android requires window features to be requested before content is set, so this call
        // comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(rootLayout);

        // 窗口居中，横竖屏使用同一尺寸
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        dialogWindow.setGravity(Gravity.CENTER);
        lp.width = (int) (430 * min);
        lp.height = (int) (330 * min);
        dialogWindow.setAttributes(lp);
        rootLayout.setBackgroundDrawable(bg);
        
        // Runs last, after contentLayout and both buttons exist, so the subclass can add to them
        // or restyle them.
        setupContent(context);
    }
    

    /**
     * 设置主体部分，派生类由此添加主体部分的View
     * @param context
     */
    protected abstract void setupContent(Context context);
    
    /**
     * Only delegates to Dialog.show.
     */
    @Override
    public void show() {
    	super.show();
    }
    
    
}
