package com.valretix.android.ad.view;

/**
 * Ad listener
 * 
 */
public interface AdListener {
    
    /**
     * Called when ad is loaded.   
     */
    public void onAdLoaded();
    
    /**
     * Called when ad is shown.
     */
    public void onAdShown();
    
    /**
     * Called when ad is closed.
     */
    public void onAdClosed();
    
    /**
     * Called when ad is dismissed.
     */
    public void onAdDismissed();
    
    /**
     * Called when failed to load ad.
     * @param reason
     */
    public void onAdFailed(String reason);
}
