/*
 * Picks which set of server base URLs the library uses (API, statistics, config download and
 * delivery) and publishes them in public static fields that other code reads. The static block
 * builds every URL constant, sets the production set as the default and creates the config
 * directory under external storage. loadConfig reads config.data from that directory, hex-decodes
 * and DES-decrypts it with a key from CipherKeyProvider, then passes a config type to
 * applyConfigType, which swaps all four URLs as a group. The file's pf value is used only when a
 * companion package is installed with the expected signature digest; otherwise the type comes from
 * ConfigManager's "pf" value, or 1. Last, scanBackDirectory runs once per process and may set
 * foundEasterEgg.
 */
package com.valretix.lib.config;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.valretix.lib.internal.ConfigManager;
import com.valretix.lib.security.CipherKeyProvider;
import com.valretix.lib.security.DesCipher;
import com.valretix.lib.security.DisplayUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * @描述: 多环境配置加载工具类
 */
public final class ConfigLoader {

    private static final String LOG_TAG = "Configuration";
    /**
     * Written only by scanBackDirectory, so it stays false until loadConfig has run and the back_d
     * names summed to exactly 100.
     */
    public static boolean foundEasterEgg = false;

    private static boolean initialized = false;
    private static int defaultConfigType = 1;
    /**
     * Values applyConfigType matches, next to the production type 1 written inline; any other
     * value leaves the URLs unchanged.
     */
    private static final int MODE_SANDBOX = 2;
    private static final int MODE_DEV = 3;
    private static final int MODE_TEST = 4;

    /**
     * Records the last type passed through applyConfigType, including unknown values that matched
     * no case; starts at 1 to agree with the production URLs set in the static block.
     */
    public static int currentConfigType = 1;

    private static final String URL_PRIMARY; // 生产环境接口
    private static final String URL_SANDBOX; // 灰度测试环境接口
    private static final String URL_DEV_API; // 开发环境接口
    private static final String URL_TEST_API; // 测试环境接口
    private static final String URL_STAT; // 生产环境统计
    private static String fallbackUrl; // 未使用
    private static final String URL_DEV_STAT; // 开发环境统计地址
    private static final String URL_TEST_STAT; // 测试环境统计地址
    private static String URL_CF; // 生产环境配置文件下载地址
    private static String URL_CF_ALT;
    private static String URL_DEV_P8; // 投放配置文件开发环境地址
    private static String URL_TEST_P8; // 投放配置文件测试环境地址
    private static String URL_API_P8; // 投放接口生产环境地址
    private static String URL_STAT_ALT;
    private static String URL_TEST_API_P8; // 投放接口测试环境地址
    private static String URL_DEV_API_P8; // 投放接口开发环境地址
    /**
     * These four public fields are the result callers read; they hold production values until
     * loadConfig runs and are then replaced together.
     */
    public static String apiUrl;
    public static String statUrl;
    public static String cfUrl; // 多环境配置文件下载地址
    public static String p8Url; // 投放地址
    /**
     * Static, so the back_d scan happens at most once per process no matter how often loadConfig
     * is called.
     */
    private static boolean configChecked;
    private static final String CONFIG_FILE_NAME = "config.data";
    /**
     * Absolute path ending in a slash; both config.data and the back_d directory are looked up
     * under it.
     */
    public static final String CONFIG_DIR;

    static {
        // One builder serves every constant; setLength(0) before each URL clears the previous text
        // so each field holds only its own URL.
        StringBuilder sb = new StringBuilder(32);
        sb.append("h").append("t").append("t").append("p").append(":").append("/")
                .append("/ap").append("i").append(".ad").append("sdk").append(".ex").append("ample/");
        URL_PRIMARY = sb.toString();
        sb.setLength(0);
        sb.append("h").append("t").append("t").append("p").append(":").append("/")
                .append("/san").append("box.").append("ap").append("i").append(".ad").append("sdk").append(".ex").append("ample/");
        URL_SANDBOX = sb.toString();
        sb.setLength(0);
        sb.append("h").append("t").append("t").append("p").append(":").append("/")
                .append("/de").append("v").append(".api").append(".ad").append("sdk.").append("ex").append("ample/");
        URL_DEV_API = sb.toString();
        sb.setLength(0);
        sb.append("h").append("t").append("t").append("p").append(":").append("/")
                .append("/test").append(".").append("ap").append("i.ad").append("sdk").append(".example/");
        URL_TEST_API = sb.toString();
        sb.setLength(0);
        sb.append("h").append("t").append("t").append("p").append(":").append("/")
                .append("/st").append("at").append(".ad").append("sdk").append(".ex").append("ample/");
        URL_STAT = sb.toString();
        sb.setLength(0);
        sb.append("h").append("t").append("t").append("p").append(":").append("/")
                .append("/st").append("at").append(".ad").append("sdk").append(".ex").append("ample/");
        sb.toString();
        sb.setLength(0);
        sb.append("h").append("t").append("t").append("p").append(":").append("/")
                .append("/te").append("st").append(".s").append("tat.ad").append("sdk").append(".ex").append("ample/");
        URL_TEST_STAT = sb.toString();
        sb.setLength(0);
        sb.append("h").append("t").append("t").append("p").append(":").append("/")
                .append("/de").append("v").append(".sta").append("t.ad").append("sdk.").append("ex").append("ample/");
        URL_DEV_STAT = sb.toString();
        sb.setLength(0);
        sb.append("h").append("t").append("t").append("p").append(":").append("/")
                .append("/cf").append(".").append("ad").append("config.").append("ex").append("ample/");
        URL_CF = sb.toString();
        sb.setLength(0);
        sb.append("h").append("t").append("t").append("p").append(":").append("/")
                .append("/tes").append("t.").append("p").append("8.").append("ad").append("sdk").append(".ex").append("ample/");
        URL_TEST_P8 = sb.toString();
        sb.setLength(0);
        sb.append("h").append("t").append("t").append("p").append(":").append("/")
                .append("/dev").append(".").append("p").append("8.").append("ad").append("sdk").append(".ex").append("ample/");
        URL_DEV_P8 = sb.toString();
        sb.setLength(0);
        sb.append("h").append("t").append("t").append("p").append(":").append("/")
                .append("/ap").append("i.").append("p").append("8.").append("ad").append("sdk").append(".ex").append("ample/");
        URL_API_P8 = sb.toString();
        sb.setLength(0);
        sb.append("h").append("t").append("t").append("p").append(":").append("/")
                .append("/tes").append("t.").append("ap").append("i.").append("p").append("8.ad").append("sdk").append(".ex").append("ample/");
        URL_TEST_API_P8 = sb.toString();
        sb.setLength(0);
        sb.append("h").append("t").append("t").append("p").append(":").append("/")
                .append("/de").append("v.").append("ap").append("i.ad").append("sdk.ex").append("ample/");
        URL_DEV_API_P8 = sb.toString();
        // 设置默认投放地址
        apiUrl = URL_PRIMARY;
        statUrl = URL_STAT;
        cfUrl = URL_CF;
        p8Url = URL_API_P8;

        // Resolved when the class first loads; the mkdirs result is not checked, so if the
        // directory is still missing the later read fails and loadConfig takes the default path.
        CONFIG_DIR = Environment.getExternalStorageDirectory().getPath() + "/.skynet/v2/";
        File f = new File(CONFIG_DIR);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * 根据配置类型修改请求地址
     *
     * @param context
     * @param configType 配置类型，-1 表示从pf配置项读取
     */
    private static void applyConfigType(Context context, int configType) {
        // -1 means the caller has no type: ConfigManager's "pf" value is tried. For example "3"
        // selects dev, while "abc" logs an error and keeps -1, which then becomes 1.
        if (configType == -1) {
            // 未指定配置类型时从pf配置项读取
            String value = ConfigManager.getInstance(context).getSkynetValue("pf");
            if (!TextUtils.isEmpty(value)) {
                try {
                    configType = Integer.parseInt(value);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "unexpected config pf=" + value);
                }
            }
            if (configType == -1) {
                // 赋初始默认值
                configType = 1;
            }
        }

        // Type 2 changes only the API URL and keeps production statistics, config and delivery;
        // types 3 and 4 switch all four, with cfUrl taking the matching P8 URL.
        switch (configType) {
            case 1:
                apiUrl = URL_PRIMARY;
                statUrl = URL_STAT;
                cfUrl = URL_CF;
                p8Url = URL_API_P8;
                break;
            case MODE_SANDBOX:
                apiUrl = URL_SANDBOX;
                statUrl = URL_STAT;
                cfUrl = URL_CF;
                p8Url = URL_API_P8;
                break;
            case MODE_DEV:
                apiUrl = URL_DEV_API;
                statUrl = URL_DEV_STAT;
                cfUrl = URL_DEV_P8;
                p8Url = URL_DEV_API_P8;
                break;
            case MODE_TEST:
                apiUrl = URL_TEST_API;
                statUrl = URL_TEST_STAT;
                cfUrl = URL_TEST_P8;
                p8Url = URL_TEST_API_P8;
                break;
            // An unknown type such as 7 keeps whatever URLs were set before, yet currentConfigType
            // is still set to 7 below.
            default:
                break;
        }
        currentConfigType = configType;
    }

    /**
     * 检测配置目录下的back_d目录(只检测一次)，其中文件名之和为100时置位标志
     */
    private static void scanBackDirectory() {
        if (configChecked) {
            return;
        }
        // Every entry name must parse as an int; the first non-numeric name ends the loop, so the
        // sum counts only names before it in File.list order. Entries "60", "40", "x" reach 100,
        // but "60", "x", "40" stop at 60.
        File d = new File(CONFIG_DIR, "back_d");
        if (d.exists()) {
            String[] list = d.list();
            if (list != null) {
                int sum = 0;
                try {
                    for (String name : list) {
                        sum += Integer.parseInt(name);
                    }
                } catch (NumberFormatException ignore) {
                }
                if (sum == 100) {
                    Log.i(LOG_TAG, "found another way to go to happiness or hell");
                    foundEasterEgg = true;
                }
            }
        }
        // Set even when back_d is absent, so a directory created later in the same process is
        // never seen.
        configChecked = true;
    }

    private static void ignoreFlag(boolean ignore) {
    }

    /**
     * 加载配置文件并根据其中的pf切换环境地址
     *
     * @param context 一般是当前应用程序
     */
    public static void loadConfig(Context context) {
        // Lines are joined without separators, so a hex string wrapped over several lines is
        // rejoined. A missing file or any read or decrypt exception is swallowed and leaves plain
        // null, which selects the default path below.
        File remoteConfigFile = new File(CONFIG_DIR, CONFIG_FILE_NAME);
        StringBuilder sb = new StringBuilder();
        BufferedReader r = null;
        String plain = null;
        try {
            r = new BufferedReader(new FileReader(remoteConfigFile));
            String line;
            while (null != (line = r.readLine())) {
                sb.append(line);
            }
            // 读完之后解密
            String buf = sb.toString();
            if (!TextUtils.isEmpty(buf)) {
                // decryptHex returns null when the cipher fails, so plain stays null and the
                // default path is taken.
                DesCipher cipher = new DesCipher(CipherKeyProvider.getKey(context));
                plain = cipher.decryptHex(buf);
            }
        } catch (Exception e) {
        } finally {
            if (null != r) {
                try {
                    r.close();
                } catch (IOException ignore) {
                }
            }
        }

        // 仅当配置应用已安装、签名md5匹配且配置文件存在时才使用配置文件中的pf
        sb.setLength(0);
        // Package name of the companion app whose presence and signing digest gate the use of the
        // file's pf.
        sb.append("co").append("m.sk").append("yne").append("t.con").append("fig");
        String fileName = sb.toString();
        boolean exists = DisplayUtil.isAppInstalled(context, fileName);
        String md5 = DisplayUtil.getSignatureMd5(context, fileName);
        sb.setLength(0);
        // Expected digest, compared against the lowercased value returned by getSignatureMd5.
        sb.append("952f6e9586887").append("fcd3cb1ed7f2").append("4eb919e");
        // Every check must pass to use the file: app installed, text decrypted, digest present and
        // equal, file still present. One failure, for example an installed app with a different
        // signature, sends type -1.
        if (!exists || TextUtils.isEmpty(plain) || TextUtils.isEmpty(md5) || !md5.toLowerCase().equals(sb.toString()) || !remoteConfigFile.exists()) {
            // 使用默认值
            applyConfigType(context, -1);
        } else {
            // Gson maps the JSON "pf" onto InitConfig.pf; JSON without pf yields 0, which matches
            // no case and keeps the current URLs. This call is outside the try block, so malformed
            // JSON throws to the caller and the back_d scan is skipped.
            applyConfigType(context, new Gson().fromJson(plain, InitConfig.class).pf);
        }
        // Called on every load, but the scan itself runs only the first time.
        scanBackDirectory();
    }
}
