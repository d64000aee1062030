/*
 * Reads a plugin's images and strings from the app's assets. Callers first record locations with
 * registerDirectories for images and registerFiles for string files. load() then picks one string
 * directory and fills a single name-to-text table, which getString reads. getDrawable does not use
 * that table: on every call it scans the recorded image directories, nearest density first.
 */
package com.valretix.lib.internal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * 从assets读取插件的图片和文字资源.
 * 图片: <base>/<drawable目录>/<name>, 先找最接近本机密度的目录; 文字: <base>/<string目录>/values.xml,
 * 按系统语言选择目录, 没有对应的则用最先登记的.
 */
public final class ResourceManager {
	private final Context context;

	private final ArrayList<String> drawableDirs = new ArrayList<String>();

	private final ArrayList<String> stringDirs = new ArrayList<String>();

	/**
	 * Lists the files to read for each string directory. Registering the same directory twice
	 * replaces its file list but adds the directory to stringDirs again.
	 */
	private final HashMap<String, String[]> stringFiles = new HashMap<String, String[]>();

	private final HashMap<String, String> strings = new HashMap<String, String>();

	public ResourceManager(Context context) {
		this.context = context;
	}

	public void registerDirectories(String base, String[] dirs) {
		for (String dir : dirs) {
			drawableDirs.add(base + "/" + dir);
		}
	}

	public void registerFiles(String base, String subdir, String[] files) {
		String dir = base + "/" + subdir;
		stringDirs.add(dir);
		stringFiles.put(dir, files);
	}

	public void load() {
		if (stringDirs.isEmpty()) {
			return;
		}
		Locale locale = Locale.getDefault();
		String chosen = stringDirs.get(0);
		for (String dir : stringDirs) {
			// A directory matches when its name ends in '-', the language, '_' and the country,
			// e.g. '-zh_CN' for a zh/CN locale. The last match wins, and with no match the first
			// registered directory stays chosen.
			if (dir.endsWith("-" + locale.getLanguage() + "_" + locale.getCountry())) {
				chosen = dir;
			}
		}
		// Clearing first means a reload for another locale keeps no strings from the directory
		// read before.
		strings.clear();
		for (String file : stringFiles.get(chosen)) {
			readStrings(chosen + "/" + file);
		}
	}

	private void readStrings(String path) {
		try {
			InputStream in = context.getAssets().open(path);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "utf-8");
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
						String name = parser.getAttributeValue(null, "name");
						// A later tag with the same name, in this file or a later one, overwrites
						// the earlier value. A file that fails to open or parse is logged and
						// skipped, and what other files gave is kept.
						strings.put(name, parser.nextText());
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Drawable getDrawable(String name) {
		final int deviceDpi = context.getResources().getDisplayMetrics().densityDpi;
		ArrayList<String> dirs = new ArrayList<String>(drawableDirs);
		// Sorts a copy by distance from the device density. For example, on a 320 dpi screen
		// -xhdpi scores 0, -hdpi 80, and -mdpi and -xxhdpi 160 each; ties keep registration order
		// because the sort is stable.
		Collections.sort(dirs, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Math.abs(densityOf(a) - deviceDpi) - Math.abs(densityOf(b) - deviceDpi);
			}
		});
		for (String dir : dirs) {
			try {
				String[] files = context.getAssets().list(dir);
				if (files == null || !Arrays.asList(files).contains(name)) {
					continue;
				}
				InputStream in = context.getAssets().open(dir + "/" + name);
				try {
					TypedValue value = new TypedValue();
					// Gives the decoder the directory's density so the image is scaled to the
					// device's density. For example, an -hdpi file on a 480 dpi screen is drawn at
					// twice its pixel size.
					value.density = densityOf(dir);
					return Drawable.createFromResourceStream(context.getResources(), value, in, name);
				} finally {
					in.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private static int densityOf(String dir) {
		if (dir.endsWith("-xxhdpi")) {
			return 480;
		} else if (dir.endsWith("-xhdpi")) {
			return 320;
		} else if (dir.endsWith("-hdpi")) {
			return 240;
		} else if (dir.endsWith("-mdpi")) {
			return 160;
		}
		return TypedValue.DENSITY_DEFAULT;
	}

	public String getString(String key) {
		return strings.get(key);
	}
}
