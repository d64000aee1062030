/*
 * Finds the ad style that matches a block id, subType and type. It first reads a stored row from
 * AdLocalDatabase. When that row is missing or its config text is empty, it scans the JSON array
 * returned by AdPlugin instead. When the stored text fails to parse, it clears all stored styles
 * and then scans that array. The style text of each matched entry is parsed by Gson into a target
 * type chosen from the runtime class of the caller's tag. A single instance exists, built on the
 * first getInstance call with that call's context.
 */
package com.valretix.android.ad.style;

import android.content.Context;

import com.valretix.android.ad.AdConfig;
import com.valretix.android.ad.AdLocalDatabase;
import com.valretix.android.ad.AdPlugin;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valretix.lib.internal.EmptyHolder;

import java.util.List;

public final class AdStyleConfigProvider {
	
	private Context context;
	
	private static AdStyleConfigProvider instance;
	
	private AdStyleConfigProvider(Context context){
		this.context = context;
	}
	
	/**
	 * The context from the first call is kept for the life of the process, and later arguments are
	 * ignored; the method is synchronized so that concurrent first calls build only one instance.
	 */
	public synchronized static AdStyleConfigProvider getInstance(Context context){
		if(instance == null){
			instance = new AdStyleConfigProvider(context);
		}
		return instance;
	}
	
	public static void prepare(){
	}
	
	public final AdStyleConfig getConfig(int subType, String blockId, int type, Object tag){
		return loadConfig(subType, blockId, type, tag);
	}
	
	/**
	 * Returns null when no entry matches or when every match yields a null style, and throws
	 * RuntimeException when AdPlugin has no config text.
	 */
	private AdStyleConfig loadConfig(int subType, String blockId, int type, Object tag){
		AdStyleConfig config = null;
		AdLocalDatabase database = AdLocalDatabase.getInstance(context);
		AdLocalDatabase.AdStyle adStyle = database.loadAdStyle(subType, blockId, type);
		if(adStyle == null || adStyle.adConfig == null || adStyle.adConfig.equals("")){
			String adStyleConfig = AdPlugin.getInstance().getAdStyleConfig();
			if(adStyleConfig == null){
				throw new RuntimeException("Losing the file assetsmobgi/ad/ad_style_config.txt");
			}
			List<AdStyleConfigInner> configs = new Gson().fromJson(adStyleConfig, new AdStyleConfigListToken().getType());
			AdStyleConfigInner styleConfig;
			// Entries are tried in list order, and a match whose style cannot be parsed for this
			// tag is skipped in favour of the next match, so the first parsable match wins.
			for(int i=0; i<configs.size(); i++){
				styleConfig = configs.get(i);
				if(styleConfig.block_id.equals(blockId) &&
						styleConfig.subType == subType &&
						styleConfig.type == type){
					config = toStyleConfig(styleConfig, tag);
					if(config!=null){
						break;
					}
				}
			}
		}else{
			try{
				// A malformed stored row lands in the catch below, but a row that parses and still
				// yields a null style returns null without falling back to the bundled array.
				AdStyleConfigInner styleConfig = new Gson().fromJson(adStyle.adConfig, new TypeToken<AdStyleConfigInner>(){}.getType());
				config = toStyleConfig(styleConfig, tag);
			}catch(Exception e){
				if(AdConfig.debugEnabled){
					e.printStackTrace();
				}
				// Clears every stored style, not only this row, before falling back to the bundled
				// array.
				AdLocalDatabase.getInstance(null).clearAdStyles();
				config = loadConfigFromAssets(subType, blockId, type, tag);
			}
		}
		return config;
	}
	
	/*
	 * Load config from asset resources
	 */
	private AdStyleConfig loadConfigFromAssets(int subType, String blockId, int type, Object tag){
		AdStyleConfig config = null;
		String adStyleConfig = AdPlugin.getInstance().getAdStyleConfig();
		if(adStyleConfig == null){
			throw new RuntimeException("Losing the file assetsmobgi/ad/ad_style_config.txt");
		}
		List<AdStyleConfigInner> configs = new Gson().fromJson(adStyleConfig, new AdStyleConfigListToken().getType());
		AdStyleConfigInner styleConfig;
		for(int i=0; i<configs.size(); i++){
			styleConfig = configs.get(i);
			if(styleConfig.block_id.equals(blockId) &&
					styleConfig.subType == subType &&
					styleConfig.type == type){
				config = toStyleConfig(styleConfig, tag);
				if(config!=null){
					break;
				}
			}
		}
		return config;
	}
	
	/**
	 * Returns null when parseStyle yields null, so callers treat an unparsable style the same as
	 * no match.
	 */
	private AdStyleConfig toStyleConfig(AdStyleConfigInner inner, Object tag){
		AdStyleConfig config = new AdStyleConfig();
		config.block_id = inner.block_id;
		config.subType = inner.subType;
		config.type = inner.type;
		Style style = parseStyle(tag, inner.style);
		if(style == null){
			return null;
		}
		config.style = style;
		return config;
	}
	
	/**
	 * Only the tag's runtime class is used, to pick the target type; its contents are never read.
	 * A BaseBannerStyle or BannerAdDetailedStyle tag both produce a BannerAdDetailedStyle, and any
	 * other tag, including null, produces null. Parse errors are caught and also give null, with
	 * the stack trace printed only when AdConfig.debugEnabled is set.
	 */
	@SuppressWarnings("unchecked")
	private Style parseStyle(Object tag, String value){
		Style style = null;
		if(tag instanceof PreemtiveStyle){
			try{
				style = new Gson().fromJson(value, new TypeToken<PreemtiveStyle>(){}.getType());
			}catch(Exception e){
				if(AdConfig.debugEnabled){
					e.printStackTrace();
				}
			}
		}else if(tag instanceof BaseBannerStyle){
			try{
				style = new Gson().fromJson(value, new TypeToken<BannerAdDetailedStyle>(){}.getType());
			}catch(Exception e){
				if(AdConfig.debugEnabled){
					e.printStackTrace();
				}
			}
		}else if(tag instanceof BannerAdDetailedStyle){
			try{
				style = new Gson().fromJson(value, new TypeToken<BannerAdDetailedStyle>(){}.getType());
			}catch(Exception e){
				if(AdConfig.debugEnabled){
					e.printStackTrace();
				}
			}
		}
		return style;
	}
	
	/**
	 * Raw entry as it appears in the JSON, with style still held as undecoded JSON text that
	 * parseStyle turns into an object later.
	 */
	class AdStyleConfigInner extends EmptyHolder{
		
		public String block_id;
		
		public int subType;
		
		public int type;
		
		public String style;
		
		private AdStyleConfigInner(){}
		
	}
}
