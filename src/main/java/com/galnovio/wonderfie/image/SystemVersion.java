package com.galnovio.wonderfie.image;

import android.os.Build;

/**
 * The system level a local picture is decoded under, and which picture paths the albums list.
 */
public class SystemVersion {

	/** A local picture's decoding level (the system's API level). */
	public static class Info {
		public int level;
	}

	/** Info for a local file uri ("file://..."), null for any other source. */
	public static Info parse(String uri) {
		if (uri == null || !uri.startsWith("file://")) {
			return null;
		}
		Info info = new Info();
		info.level = Build.VERSION.SDK_INT;
		return info;
	}

	/** A picture path the albums list: absolute and not inside a hidden (dot) folder. */
	public static boolean isValidPath(String path) {
		return path.startsWith("/") && !path.contains("/.");
	}
}
