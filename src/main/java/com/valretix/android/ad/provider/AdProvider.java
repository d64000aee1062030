package com.valretix.android.ad.provider;

/**
 * Ad provider which provides a product to load.
 */
public interface AdProvider {
	
	/**
	 * ProviderManager.createProvider returns instances of this interface.
	 */
	void setListener(AdLoadListener listener);
	
	void setErrorListener(AdErrorListener listener);
	
	void setPrepared(boolean res);
}
