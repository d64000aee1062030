package com.valretix.android.ad;

import com.valretix.lib.net.RetryPolicy;
import com.valretix.lib.internal.ResponseCallback;
import com.valretix.lib.internal.RequestExecutor;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Request helpers that send requests with the SDK's user agent.
 */
public final class AdRequestHelper {   
	
	 /**
	  * Each helper forwards to RequestExecutor with a user agent taken from AdPlugin.getInstance()
	  * at call time.
	  */
	 public static void requestClass(String url,String tag, HashMap<String,Object> params,int type,Class<?> clas,
             ResponseCallback callback) {
             RequestExecutor.request(url, tag, params, 0,clas,AdPlugin.getInstance().generateUserAgent(),callback);
     }
	 public static void requestType(String url,String tag, HashMap<String,Object> params,int type,Type clas,
             ResponseCallback callback) {

             RequestExecutor.request(url, tag, params, 0,clas,AdPlugin.getInstance().generateUserAgent(),callback);
     }
	 private static void requestWithListener(String url,String tag, HashMap<String,Object> params,int type,Class<?> clas,RetryPolicy policy,
             ResponseCallback callback) {
             // Only this variant forwards the caller's type and retry policy, along with the extra
             // true flag.
             RequestExecutor.request(url, tag, params, type,clas,AdPlugin.getInstance().generateUserAgent(),true,policy,callback);
     }
	 
	 private static void requestArray(String url,String tag, JSONArray array, Class<?> clas, ResponseCallback callback) {
         RequestExecutor.request(url, tag, array, 16777216, clas,AdPlugin.getInstance().generateUserAgent(), callback);
      }
	 
	 private static Object requestObjectClass(String url,String tag, HashMap<String,Object> params, Class<?> clas) {
	         return RequestExecutor.requestSync(url, tag, params, 16777216, clas,AdPlugin.getInstance().generateUserAgent());
	 }
	
	 
	 public static Object requestObjectType(String url,String tag, HashMap<String,Object> params, Type clas) {
             return RequestExecutor.requestSync(url, tag, params, 16777216, clas,AdPlugin.getInstance().generateUserAgent());
     }
	 
	 

	 private static Object requestArrayWithAgent(String url, String tag, JSONArray array, Class<?> clas,String userAgent) {
        // This uses the caller-supplied userAgent instead of the generated SDK one.
        return RequestExecutor.requestSync(url, tag, array, 16777216, clas,userAgent);
     }


}
