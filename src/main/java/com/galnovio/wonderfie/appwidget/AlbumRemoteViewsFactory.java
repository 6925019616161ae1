/*
 * Supplies the image items for the album widget's collection view. onDataSetChanged reads the
 * widget mode and the saved selection from the data preferences and builds a list of image paths
 * from the book database. getViewAt then turns each path into an item that shows the image and
 * carries a click fill-in naming the album and page to open. In the tag and all-albums modes one
 * path is collected per book, so imagePaths and books share indices, while the single-album mode
 * lists that album's pages.
 */
package com.galnovio.wonderfie.appwidget;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.URLUtil;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.log2.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class AlbumRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	private List<MyBook> books;
	private MyBook currentBook;
	private List<String> imagePaths = new ArrayList<String>();
	private ImageLoader imageCache = new ImageLoader();
	/**
	 * Set on each data refresh and read by getViewAt; it ends as 2 whenever the all-books fallback
	 * ran.
	 */
	private int mode;

	public AlbumRemoteViewsFactory() {
	}

	@Override
	public void onCreate() {
	}

	@Override
	public void onDataSetChanged() {
		Log.logDebug(AlbumRemoteViewsFactory.class, "onDataSetChanged");
		imagePaths.clear();
		BookDatabase bd = new BookDatabase();
		// mode 0: single album, 1: tag, 2: all albums
		mode = WFApp.getInstance().getDataPreferences().getInt("appwidget_mode", 2);
		// Mode 0 lists every page of the stored album; a missing seq, an unknown album or an empty
		// page list leaves imagePaths empty, which triggers the fallback below.
		if (mode == 0) {
			int album_seq = WFApp.getInstance().getDataPreferences().getInt("appwidget_album_seq", -1);
			if (album_seq != -1) {
				currentBook = bd.getBookBySeq(album_seq);
				if (currentBook != null) {
					JSONArray jaPage = currentBook.getPageList();
					if (jaPage != null && jaPage.length() != 0) {
						int length = jaPage.length();
						for (int i = 0; i < length; ++i) {
							try {
								String name = jaPage.getString(i);
								imagePaths.add(name);
							} catch (JSONException e) {
								// A failing entry is logged and skipped.
								e.printStackTrace();
							}
						}
					}
				}
			}
		} else if (mode == 1) {
			int tag_seq = WFApp.getInstance().getDataPreferences().getInt("appwidget_tag_seq", -1);
			// With a saved tag the method returns here even if the tag has no books, so an empty
			// tag shows nothing rather than all books; mode 1 without a saved tag falls through to
			// the fallback.
			if (tag_seq != -1) {
				books = bd.listBooksByTag(tag_seq);
				collectImagePaths();
				return;
			}
		}

		// fall back to all books when nothing was collected
		if (imagePaths.size() != 0) {
			return;
		}

		// Example: mode 0 with an album seq that is no longer in the database collects nothing, so
		// mode becomes 2 and every book contributes one path.
		mode = 2;
		books = bd.listBooks();
		collectImagePaths();
	}

	/**
	 * Appends exactly one path per book, which keeps position i in imagePaths matched to
	 * books.get(i) for getViewAt.
	 */
	private void collectImagePaths() {
		if (books == null || books.size() == 0) {
			return;
		}

		for (int i = 0, l = books.size(); i < l; ++i) {
			MyBook book = books.get(i);
			// getFrontPic() is the default when the first page is not found as a local file.
			String path = book.getFrontPic();

			JSONArray jaPage = book.getPageList();
			if (jaPage != null && jaPage.length() > 0) {
				try {
					String url = jaPage.getString(0);
					// A URL page is mapped to its cache file under the storage path for this
					// book's type; the first page replaces the front picture only when that file,
					// or the local path itself, exists.
					if (URLUtil.isValidUrl(url)) {
						url = FileStorage.getUrlCachePath(BookDatabase.getStoragePath(book.getType()), url);
					}
					if (new File(url).exists()) {
						path = url;
					}
				} catch (Exception e) {
					// Any failure keeps the front picture for this book.
					e.printStackTrace();
				}
			}

			imagePaths.add(path);
		}
	}

	@Override
	public void onDestroy() {
		if (books != null) {
			books.clear();
			books = null;
		}
		if (imagePaths != null) {
			imagePaths.clear();
			imagePaths = null;
		}
	}

	@Override
	public int getCount() {
		if (imagePaths != null) {
			return imagePaths.size();
		}
		return 0;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews item = new RemoteViews(WFApp.getInstance().getPackageName(), R.layout.book_appwidget_item);

		try {
			String path = imagePaths.get(position);
			// URL paths are mapped to a cache file under the default storage path and downloaded
			// there from the original list entry when absent; any failure is logged and the item
			// is returned without a bitmap but still with its click fill-in.
			if (URLUtil.isValidUrl(path)) {
				path = FileStorage.getUrlCachePath(BookDatabase.getDefaultStoragePath(), path);
				if (!new File(path).exists()) {
					FileStorage.downloadFile(imagePaths.get(position), path);
				}
			}

			Bitmap bitmap = imageCache.getCachedBitmap(path);
			if (bitmap != null) {
				item.setImageViewBitmap(R.id.iv_image, bitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent clickIntent = new Intent();
		Bundle bundle = new Bundle();
		// These extras are merged into the item-click template set by the provider; e.g. in mode 2
		// a tap on position 3 sends the id of books.get(3) with page 0, while in mode 0 it sends
		// the stored album seq with page 3.
		if (mode == 0) {
			bundle.putInt("album_seq", WFApp.getInstance().getDataPreferences().getInt("appwidget_album_seq", -1));
			bundle.putInt("position", position);
		} else {
			bundle.putInt("album_seq", books.get(position).getBookId());
			bundle.putInt("position", 0);
		}
		clickIntent.putExtras(bundle);
		item.setOnClickFillInIntent(R.id.iv_image, clickIntent);
		return item;
	}

	@Override
	public RemoteViews getLoadingView() {
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, so they hold only until the next onDataSetChanged rebuilds the list.
		return true;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
