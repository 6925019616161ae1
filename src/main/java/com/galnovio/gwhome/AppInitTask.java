/*
 * Startup work run on its own thread: it builds the user cache, migrates the storage directory,
 * and preloads albums and then thumbnails for the activity.
 */
package com.galnovio.gwhome;

import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.photo.display.ThumbnailPreloader;
import com.galnovio.wonderfie.photo.object.AlbumLoader;

class AppInitTask implements Runnable {

	final MainActivity activity;

	AppInitTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		new UserCache();
		FileStorage.migrateFiedoraDir();
		AlbumLoader.preloadAlbums();
		ThumbnailPreloader.startPreload(activity);
	}
}
