/*
 * Wraps RequestExecutor so requests carry the user agent built by AdPlugin, in callback forms and
 * synchronous forms that return the result. Either a parameter map or a JSONArray body is
 * forwarded with the method and url, and the response target is given as a Class or a reflective
 * Type. The size value passed along differs by form: 0 in the two public callback forms, the
 * caller's limit in requestWithListener, and a fixed 16777216 in the array and synchronous forms.
 */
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
	
	 public static void requestClass(String method, String url, HashMap<String,Object> params,int limit,Class<?> clazz,
             ResponseCallback callback) {
             // The user agent is regenerated through AdPlugin.getInstance() on every call, so
             // AdPlugin must be ready before any request.
             RequestExecutor.request(method, url, params, 0,clazz,AdPlugin.getInstance().generateUserAgent(),callback);
     }
	 public static void requestType(String method, String url, HashMap<String,Object> params,int limit,Type clazz,
             ResponseCallback callback) {

             RequestExecutor.request(method, url, params, 0,clazz,AdPlugin.getInstance().generateUserAgent(),callback);
     }
	 private static void requestWithListener(String method, String url, HashMap<String,Object> params,int limit,Class<?> clazz,RetryPolicy policy,
             ResponseCallback callback) {
             // Only this variant forwards the caller's limit and retry policy, along with the extra
             // true flag.
             RequestExecutor.request(method, url, params, limit,clazz,AdPlugin.getInstance().generateUserAgent(),true,policy,callback);
     }
	 
	 private static void requestArray(String method, String url, JSONArray array, Class<?> clazz, ResponseCallback callback) {
         RequestExecutor.request(method, url, array, 16777216, clazz,AdPlugin.getInstance().generateUserAgent(), callback);
      }
	 
	 private static Object requestObjectClass(String method, String url, HashMap<String,Object> params, Class<?> clazz) {
	         return RequestExecutor.requestSync(method, url, params, 16777216, clazz,AdPlugin.getInstance().generateUserAgent());
	 }
	
	 
	 public static Object requestObjectType(String method, String url, HashMap<String,Object> params, Type clazz) {
             return RequestExecutor.requestSync(method, url, params, 16777216, clazz,AdPlugin.getInstance().generateUserAgent());
     }
	 
	 

	 private static Object requestArrayWithAgent(String method, String url, JSONArray array, Class<?> clazz,String userAgent) {
        // The only form that takes its user agent from the caller rather than from AdPlugin.
        return RequestExecutor.requestSync(method, url, array, 16777216, clazz,userAgent);
     }


}
