/*
 * Static helpers that read screen, package, telephony, network and storage state from a Context,
 * plus launchers for installs, dialling, email and other apps. Most lookups that can fail return
 * "", 0, null or false instead of throwing. Package lookups share getPackageInfo, and archive
 * lookups share getArchiveInfo.
 */
package com.valretix.lib.security;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.valretix.android.ad.AdReceiverManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.UUID;

/**
 * @描述: 设备、屏幕、网络与应用信息工具类
 */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * 屏幕尺寸 {宽, 高}, 像素
     */
    public static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * 短边/480 与 长边/800 中较小者
     */
    public static float getMinScale(Context context) {
        float[] scales = getScales(context);
        return Math.min(scales[0], scales[1]);
    }

    public static float getMaxScale(Context context) {
        float[] scales = getScales(context);
        return Math.max(scales[0], scales[1]);
    }

    private static float[] getScales(Context context) {
        int[] size = getScreenSize(context);
        // Sides are ordered first, so rotation does not change the result. For example, 720x1280
        // in either orientation gives {1.5, 1.6}, so getMinScale is 1.5 and getMaxScale is 1.6.
        return new float[]{Math.min(size[0], size[1]) / 480f, Math.max(size[0], size[1]) / 800f};
    }

    /**
     * 1 竖屏, 0 横屏
     */
    public static int getOrientation(Context context) {
        // Anything but landscape, including an undefined orientation, counts as portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1;
    }

    public static String getResolution(Context context) {
        int[] size = getScreenSize(context);
        // Width comes first as the display reports it now, so the string swaps on rotation, e.g.
        // "1280x720" in landscape.
        return size[0] + "x" + size[1];
    }

    private static PackageInfo getPackageInfo(Context context, String pkg) {
        try {
            // Signatures are requested for getSignatureMd5. Any failure, such as
            // NameNotFoundException for an absent package, becomes null, which isAppInstalled
            // reads as not installed.
            return context.getPackageManager().getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getAppVersion(Context context) {
        return getAppVersionName(context);
    }

    public static String getAppVersionName(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        // Returns "" when the lookup fails; versionName itself can still be null.
        return info == null ? "" : info.versionName;
    }

    public static int getAppVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info == null ? 0 : info.versionCode;
    }

    public static String getCurrentAppName(Context context) {
        return getAppName(context.getPackageName(), context);
    }

    public static String getAppName(String pkg, Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
            // Any lookup failure gives "" rather than an exception.
            return String.valueOf(pm.getApplicationLabel(info));
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isAppInstalled(Context context, String pkg) {
        return pkg != null && getPackageInfo(context, pkg) != null;
    }

    /**
     * 首个签名的md5 (十六进制), 未安装时为null
     */
    public static String getSignatureMd5(Context context, String pkg) {
        PackageInfo info = getPackageInfo(context, pkg);
        if (info == null || info.signatures == null || info.signatures.length == 0) {
            return null;
        }
        try {
            // Hashes only the first signature. Each byte is masked to 0..255 and written as two
            // lowercase hex digits, e.g. -1 as "ff", so the 16-byte digest becomes 32 characters.
            byte[] hash = MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 是否安装了包名匹配正则的应用
     */
    public static boolean matchInstalledPackage(Context context, String regex) {
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            // String.matches needs the whole package name to match, e.g. "com\\.example\\..*"
            // rather than "example". An invalid pattern throws.
            if (info.packageName.matches(regex)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 启动应用, 返回0表示成功, -1表示没有可启动的界面
     */
    public static int startApp(String pkg, Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null) {
            return -1;
        }
        // NEW_TASK lets a non-activity context, such as the application, start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return 0;
    }

    public static String generateRequestId(Context context) {
        // Device id, current time and a random UUID are hashed together, so two calls in the same
        // millisecond still differ.
        return AdReceiverManager.md5(getDeviceId(context) + System.currentTimeMillis() + UUID.randomUUID());
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null; "" is returned instead so callers can concatenate the result.
        return id == null ? "" : id;
    }

    public static String getUuid(Context context) {
        // Builds a name-based UUID from the id's bytes in the default charset, so the same id
        // always gives the same UUID.
        return UUID.nameUUIDFromBytes(getDeviceId(context).getBytes()).toString();
    }

    public static String getImei(Context context) {
        try {
            // Any exception, such as a missing phone permission, gives "", as does a null id.
            String imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getImsi(Context context) {
        try {
            String imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getOperator(Context context) {
        String name = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        return name == null ? "" : name;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /**
     * "wifi", "mobile" 或 "none"
     */
    public static String getNetType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // No active network, or one that is not connected, gives "none". Any connected type other
        // than Wi-Fi, Ethernet included, is reported as "mobile".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * 设备不提供城市信息时为空
     */
    public static String getCity() {
        return "";
    }

    /**
     * cpu0的最高频率 (kHz), 读不到时为空
     */
    public static String getCpuFreq() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
            try {
                String line = reader.readLine();
                // Only the first line is read and trimmed; a missing file or a read error gives
                // "".
                return line == null ? "" : line.trim();
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // inKeyguardRestrictedInputMode is true while the keyguard is showing; a missing service
        // counts as unlocked.
        return km != null && km.inKeyguardRestrictedInputMode();
    }

    public static boolean canWriteStorage(Context context) {
        // True only when external storage is mounted and this app holds the write permission.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public static boolean hasPermission(Context context, String permission) {
        return context.getPackageManager().checkPermission(permission, context.getPackageName())
                == PackageManager.PERMISSION_GRANTED;
    }

    private static PackageInfo getArchiveInfo(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        if (info != null && info.applicationInfo != null) {
            // An archive that is not installed has no source paths. Setting both to the file lets
            // loadIcon and loadLabel read its resources.
            info.applicationInfo.sourceDir = path;
            info.applicationInfo.publicSourceDir = path;
        }
        return info;
    }

    public static boolean isValidApk(Context context, String path) {
        // The file check runs first, so a missing path never reaches the package parser.
        return path != null && new File(path).exists() && getArchiveInfo(context, path) != null;
    }

    public static Drawable loadApkIcon(Context context, String path) {
        PackageInfo info = getArchiveInfo(context, path);
        // Returns null when the file cannot be parsed as a package.
        return info == null ? null : info.applicationInfo.loadIcon(context.getPackageManager());
    }

    public static CharSequence loadApkLabel(Context context, String path) {
        PackageInfo info = getArchiveInfo(context, path);
        return info == null ? null : info.applicationInfo.loadLabel(context.getPackageManager());
    }

    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A file Uri pointing at the archive, with the package-archive MIME type, so the system
        // installer handles it.
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    public static void callPhone(Context context, String number) {
        // ACTION_DIAL only opens the dialler with the number filled in; the user places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void sendEmail(Activity activity, String subject, String address, String text, String chooserTitle) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Started from an Activity, so no NEW_TASK flag is needed. The chooser asks which mail app
        // to use.
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }
}
