package com.valretix.android.service.push;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.valretix.android.service.ServiceConfig;
import com.valretix.android.service.ServiceDatabase;
import com.valretix.lib.security.DisplayUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class PushShortcutManager {

	private static final String LOG_TAG = "PushShortcutManager";

	private static int TYPE_NONE = 0;

	private static int TYPE_URL = 1;

	private static int TYPE_APK = 2;

	private static PushShortcutManager instance;

	private Context context;

	private PushShortcutManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public synchronized static PushShortcutManager getInstance(Context context) {
		if (instance == null) {
			instance = new PushShortcutManager(context);
		}
		return instance;
	}

	/**
	 * 创建应用桌面快捷方式<br />
	 * 创建快捷方式前，先判断是否有相关权限<br />
	 * 若无法获取应用的启动intent，则按type创建网址或APK的快捷方式，并把该记录存入数据库
	 * 
	 * @param type
	 * @param name
	 * @param url
	 * @param pkg
	 * @param apkPath
	 */
	 public void createShortcut(int type, String icon, String name, String url,
	 String pkg, String apkPath) {
	 // 没权限的情况下
	 boolean hasPermission = DisplayUtil.hasPermission(context,
		"com.android.launcher.permission.INSTALL_SHORTCUT");
	 if (!hasPermission) {
	 if (ServiceConfig.debug) {
	 Log.w(LOG_TAG,
	 "com.android.launcher.permission.INSTALL_SHORTCUT hadn't regited in the manifest!");
	 }
	 return;
	 }
	
	 Intent shortcutIntent = new Intent(
	 "com.android.launcher.action.INSTALL_SHORTCUT");
	 // 快捷方式将启动的intent
	 Intent openAppIntent = null;
	 PackageManager pm = context.getPackageManager();
	 try {
		 openAppIntent = pm.getLaunchIntentForPackage(pkg);
		 shortcutIntent.putExtra("android.intent.extra.shortcut.ICON",
				BitmapFactory.decodeFile(icon));
	 } catch (Exception e) {
		 e.printStackTrace();
	 }
	
	 // 前面的步骤都没有生成intent，按type创建网址或APK的快捷方式
	 if (openAppIntent == null) {
	 if (type == TYPE_URL) {
		 // 使用android内置浏览器打开网址
		 openAppIntent = new Intent(Intent.ACTION_VIEW,
			 Uri.parse(url));
		 shortcutIntent.putExtra("android.intent.extra.shortcut.ICON",
			 BitmapFactory.decodeFile(icon));
	 } else if (type == TYPE_APK) { // 快捷方式是APK
			 File apkFile = new File(apkPath);
			 if (!apkFile.exists()) {
				 if (ServiceConfig.debug) {
					 Log.w(LOG_TAG, apkPath + " don't exist!");
				 }
				 return; // 文件不存在，直接返回
			 }
			 Drawable d = DisplayUtil.loadApkIcon(context,
			 apkPath);
			 if (d == null) {
				 if (ServiceConfig.debug) {
					 Log.w(LOG_TAG,
						"load icon from " + apkPath + " failed!");
				 }
				 return;
			 }
			 Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
			 // 把图标存储到缓存目录中
			 String iconName = pkg + apkPath.hashCode();
			 icon  = saveBitmap(iconName, bitmap);
			 name = DisplayUtil.loadApkLabel(context,
			apkPath).toString();
			 Uri apkUri = Uri.fromFile(apkFile);
			 openAppIntent = new Intent(Intent.ACTION_VIEW);
			 openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 openAppIntent.setDataAndType(apkUri,
			"application/vnd.android.package-archive");
			 shortcutIntent.putExtra("android.intent.extra.shortcut.ICON",
				bitmap);
	 }
	 // 把数据插入到数据库中
	 ServiceDatabase.ShortcutEntry entry = new ServiceDatabase.ShortcutEntry();
	 entry.type = type;
	 entry.name = name;
	 entry.extras = apkPath;
	 entry.url = url;
	 entry.pkg = pkg;
	 entry.icon = icon;
	
	 ServiceDatabase.saveShortcut(entry);
	 }
	
	 // 是否允许有相同名称得快捷方式
	 shortcutIntent.putExtra("duplicate", false);
	 // 快捷方式的标题
	 shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
	 // 快捷方式的动作
	 shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, openAppIntent);
	 context.sendBroadcast(shortcutIntent);
	 }

	/**
	 * 判断桌面快捷方式是否已经存在
	 * 
	 * @param name
	 *            快捷方式名称
	 * @return
	 */
	public boolean hasShortcut(String name) {
		boolean isInstallShortCut = false;
		boolean permission = DisplayUtil.hasPermission(context,
				"com.android.launcher.permission.READ_SETTINGS");
		if (!permission) {
			if (ServiceConfig.debug) {
				Log.w(LOG_TAG,
						"com.android.launcher|2|3" +
								".permission.READ_SETTINGS hadn't " +
								"regited in the manifest!");
			}
			return false;
		}
		String AUTHORITY = findLauncherAuthority(context);
		if (AUTHORITY == null) {
			return false;
	    }

		ContentResolver cr = context.getContentResolver();
		Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
				+ "favorites?notify=true");
		Cursor c = cr.query(CONTENT_URI, new String[] { "title",
				"iconResource" }, "title=?", new String[] { name }, null);
		if (c != null && c.getCount() > 0) {
			isInstallShortCut = true;
		}
		return isInstallShortCut;
	}

	private static String findLauncherAuthority(Context context) {
		List<PackageInfo> pis = null;
		String permission = "com.android.launcher[" + "\\d"
				+ "]?"
				+ "." + "permission" + "." + "READ_SETTINGS";
		StringBuffer sb = new StringBuffer();
		sb.append("ge" + "tIn");
		sb.append("sta" + "lle" + "dP" + "ac" + "kages");
		try {
			Method method = PackageManager.class.getDeclaredMethod(
					sb.toString(), int.class);
			method.setAccessible(true);
			PackageManager pm = context.getPackageManager();
			pis = (List<PackageInfo>) method.invoke(pm, PackageManager.GET_PROVIDERS);
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		if (pis != null) {
			for (PackageInfo pi : pis) {
				if (pi.providers != null) {
					for (ProviderInfo provider : pi.providers) {
						if (provider.readPermission != null
								&& provider.readPermission.matches(permission)) {
							return provider.authority;
						}
						if (provider.writePermission != null
								&& provider.writePermission.matches(permission)) {
							return provider.authority;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * 检查数据库中记录的快捷方式，若对应应用已安装且快捷方式存在，则删除该快捷方式及记录后重新创建<br />
	 */
	public void restoreShortcuts() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Context context = PushShortcutManager.this.context;
				ArrayList<ServiceDatabase.ShortcutEntry> shortcuts = ServiceDatabase.getShortcuts();
				if (shortcuts != null && shortcuts.size() > 0) {
					for (ServiceDatabase.ShortcutEntry shortcut : shortcuts) {
						// 判断包名是否有效
						if (!DisplayUtil.isAppInstalled(context, shortcut.pkg)
								|| !hasShortcut(shortcut.name)) {
							continue;
						}
						// 删除该条记录
						removeShortcut(shortcut);
						ServiceDatabase.deleteShortcutByName(shortcut.name);
						// 重新创建该快捷方式
						createShortcut(shortcut.type, shortcut.icon,
								shortcut.name, shortcut.url, shortcut.pkg, shortcut.extras);
					}
				}
			}
		}, "clear shortcut").start();
	}

	private void removeShortcut(ServiceDatabase.ShortcutEntry shortcut) {
		if (!DisplayUtil.hasPermission(context,
				"com.android.launcher.permission.UNINSTALL_SHORTCUT")) {
			if (ServiceConfig.debug) {
				Log.w(LOG_TAG,
						"com.android.launcher.permission.UNINSTALL_SHORTCUT hadn't regited in the manifest!");
			}
			return;
		}
		Intent intent = new Intent();
		Intent shortcutIntent;
		if (shortcut.type == TYPE_URL) {
			shortcutIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(shortcut.url));
		} else if (shortcut.type == TYPE_APK) {
			File apkFile = new File(shortcut.extras);
			Uri apkUri = Uri.fromFile(apkFile);
			shortcutIntent = new Intent(Intent.ACTION_VIEW);
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shortcutIntent.setDataAndType(apkUri,
					"application/vnd.android.package-archive");
		} else {
			PackageManager pm = context.getPackageManager();
			try {
				shortcutIntent = pm
						.getLaunchIntentForPackage(shortcut.pkg);
			} catch (Exception e) {
				if (ServiceConfig.debug) {
					e.printStackTrace();
				}
				return;
			}
		}
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				shortcut.name);
		intent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
		context.sendBroadcast(intent);
	}

	/**
	 * 判断要创建快捷方式的图标是否已存在，如果存在，直接返回路径，反之则创建<br />
	 * 图标统一在内部缓存目录下
	 * 
	 * @param name
	 *            图标文件名
	 * @param bitmap
	 *            图标文件
	 * @return
	 */
	private static String saveBitmap(String name, Bitmap bitmap) {
		String iconPath = ServiceConfig.ICON_DIR + name;
		File file = new File(iconPath);
		if (file.exists()) {
			return iconPath;
		}
		File dir = new File(ServiceConfig.ICON_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
		return iconPath;
	}
}
