/*
 * Gives plugins a shared base. init stores the application context and marks the plugin active
 * once, then calls the subclass's onInitialize. invoke calls a method by name through reflection.
 * makeToast and post run work on the main thread.
 */
package com.valretix.lib.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class BasePlugin implements Plugin {
	/**
	 * Static, so every plugin instance posts to the same main-looper handler.
	 */
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	PluginInfo pluginInfo;

	boolean active;

	Context appContext;

	private boolean initialized;

	@Override
	public String getVersion() {
		return pluginInfo.version;
	}

	@Override
	public String getDescription() {
		return null;
	}

	synchronized void init(Context appContext) {
		if (initialized)
			return;

		Log.i(getClass().getSimpleName(), "onInitialize()");
		this.appContext = appContext;
		active = true;
		onInitialize(appContext);
		// Set only after onInitialize returns, so if it throws, a later init call runs it again.
		initialized = true;
	}

	/**
	 * 初始化时调用，只调用一次
	 */
	protected abstract void onInitialize(Context appContext);

	@Override
	public Object invoke(String methodName, Class<?>[] paramTypes, Object[] params) {
		// 先尝试使用public方法访问.
		try {
			// getMethod finds only public methods, inherited ones included; a miss falls through
			// to the declared-method lookup below.
			Method method = getClass().getMethod(methodName, paramTypes);
			return method.invoke(this, params);
		} catch (Exception e) {
			// 默认访问的方法不存在,或者有异常
			e.printStackTrace();
			// A method that ran and threw is not run a second time.
			if (e instanceof InvocationTargetException) {
				throw new RuntimeException(e.getMessage());
			}
			try {
				// Sees non-public methods, but only those declared on the runtime class itself.
				Method method = getClass().getDeclaredMethod(methodName, paramTypes);
				method.setAccessible(true);
				return method.invoke(this, params);
			} catch (Exception e1) {
				e1.printStackTrace();
				// Rethrows with the first lookup's message, not this one's.
				throw new RuntimeException(e.getMessage());
			}
		}
	}

	@Override
	public Context getApplicationContext() {
		return appContext;
	}

	@Override
	public void makeToast(final CharSequence msg) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked when the runnable runs on the main thread, not when it is posted.
				if (active) {
					Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	public void post(Runnable run){
		mainHandler.post(run);
	}
}
