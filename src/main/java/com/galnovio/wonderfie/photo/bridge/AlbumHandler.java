/*
 * Serves album requests for an async loader: createResult picks its work from a numeric selector
 * and reads a payload whose type depends on that selector. Two selectors build an album listing
 * grouped by date for a column count, one regroups a chosen album and remembers its id in data
 * preferences, one builds preview data, and two delete files along with their cached thumbnails.
 * The remembered id links the calls, so a later listing reopens the album chosen last. The
 * includeAll flag feeds album loading and preview lookup, so set it before loads run.
 */
package com.galnovio.wonderfie.photo.bridge;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.photo.PhotoMediaUtils;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfie.image.FileStorage;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumHandler extends AsyncLoader {
	/**
	 * Passed to AlbumLoader.getAlbums and getPreviewData; false until setIncludeAll is called.
	 */
	private boolean includeAll;

	public AlbumHandler(Activity activity) {
		super(activity);
	}

	/**
	 * With no albums, returns an error result with no data. Otherwise it groups the remembered
	 * album's images by date for cols columns and adds "index" and "list".
	 */
	private LoadResult buildAlbumResult(int cols) {
		LoadResult result = new LoadResult();
		List<AlbumItem> albums = AlbumLoader.getAlbums(includeAll);
		if (null == albums || albums.size() == 0) {
			result.setError(true);
			return result;
		}
		int lastSelectedAlbumIndex = 0;
		// A value of -1 means no album has been remembered, so index 0 is used.
		int lastSelectedId = WFApp.getInstance().getDataPreferences().getInt("album_last_selected_id", -1);
		if (lastSelectedId != -1) {
			// 根据最近浏览过的相册id获取坐标
			int _lastSelectedAlbumIndex = 0;
			// The loop has no break, so with duplicate ids the last match wins; an id found
			// nowhere leaves the index at 0.
			for (int i = 0, size = albums.size(); i < size; i++) {
				if (albums.get(i).getId() == lastSelectedId) {
					_lastSelectedAlbumIndex = i;
				}
			}
			lastSelectedAlbumIndex = _lastSelectedAlbumIndex;
		}
		// Only the chosen album's images are grouped; the whole album list rides along under
		// "list" and the chosen position under "index".
		HashMap<String, Object> data = (HashMap<String, Object>) AlbumLoader.groupByDate(albums.get(lastSelectedAlbumIndex).getImages(), cols);
		data.put("index", lastSelectedAlbumIndex);
		data.put("list", albums);
		result.setData(data);
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public LoadResult createResult(int selector, LoadOptions options) {
		LoadResult result = null;
		switch (selector) {
		case 2014101502: {
			// The payload must be an Integer column count; a null payload fails on unboxing.
			int cols = (int) options.getPayload();
			result = buildAlbumResult(cols);
			break;
		}
		case 2014101503: {
			// The payload map must hold an AlbumItem under "albums" and an Integer under "cols".
			Map<String, Object> data = (Map<String, Object>) options.getPayload();
			AlbumItem currentAlbum = (AlbumItem) data.get("albums");
			int selectedId = currentAlbum.getId();
			// 记录相册id，便于下次进入图库时回到上次最后预览的相册
			SharedPreferences.Editor dataEditor = WFApp.getInstance().getDataPreferences().edit();
			dataEditor.putInt("album_last_selected_id", selectedId);
			// commit writes synchronously, so the id is stored before grouping and a later listing
			// load starts on this album.
			dataEditor.commit();
			// 分组
			Map<String, Object> groupMap = AlbumLoader.groupByDate(currentAlbum.getImages(), (Integer) data.get("cols"));
			result = new LoadResult(groupMap);
			break;
		}
		case 2014120501: {
			Bundle bundle = (Bundle) options.getPayload();
			// Bundle.getInt returns 0 when "album_id" is absent.
			Map<String, Object> data = AlbumLoader.getPreviewData(bundle.getString("filepath"), bundle.getInt("album_id"), includeAll);
			result = new LoadResult(data);
			break;
		}
		case 2014121501: {

			// Carries no data; this selector only deletes, and a null payload deletes nothing and
			// sends no notification.
			result = new LoadResult();
			List<String> paths = (List<String>) options.getPayload();
			if (null != paths) {
				for (int i = 0, size = paths.size(); i < size; i++) {
					String selectedPath = paths.get(i);
					// 删除文件
					FileStorage.deleteFile(selectedPath);
					// 删除缓存
					File cache = new File(AlbumLoader.buildCacheKey(selectedPath));
					if (cache.exists()) {
						cache.delete();
					}
				}
				// Sent once per batch, after every file is handled.
				PhotoMediaUtils.notifyPhotoChanged();
			}
			break;
		}
		case 2015031001: {
			// bundle参数
			Map<String, Object> bundle = (Map<String, Object>) options.getPayload();
			List<String> paths = (List<String>) bundle.get("selected");
			// 删除文件
			if (null != paths) {
				for (int i = 0, size = paths.size(); i < size; i++) {
					String selectedPath = paths.get(i);
					// 删除文件
					FileStorage.deleteFile(selectedPath);
					// 删除缓存
					File cache = new File(AlbumLoader.buildCacheKey(selectedPath));
					if (cache.exists()) {
						cache.delete();
					}
				}
			}
			// 删除缓存
			AlbumLoader.clearCache();
			result = buildAlbumResult((Integer) bundle.get("cols"));
			break;
		}
		}

		// An unknown selector yields null.
		return result;
	}

	public void setIncludeAll(boolean includeAll) {
		this.includeAll = includeAll;
	}

}
