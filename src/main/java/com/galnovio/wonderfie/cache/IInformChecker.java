package com.galnovio.wonderfie.cache;

import java.util.Map;

/**
 * Told of a server cache change (its Plugin and cacheType). CacheSession creates each class named
 * in {@link #triggers} by name (public no-argument constructor).
 */
public interface IInformChecker {
	String[] triggers = {"com.galnovio.wonderfie.book.InformChecker", "com.galnovio.wonderfie.source.InformChecker"};

	void inform(Map<String, Object> params);
}
