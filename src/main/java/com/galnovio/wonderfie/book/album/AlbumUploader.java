/*
 * Sends album create, update, stat and file-upload requests to the album gateway, and applies a
 * successful upload response to the local book record. The request methods share the req field,
 * which is set while a call runs and cleared in finally, so cancelRequest can abort whichever of
 * those requests is in flight. File uploads go through uploadWithAction, which builds its own
 * local request instead. Each request method returns null, or an empty string for the stat
 * request, when an exception occurs rather than throwing. handleUploadResult writes the server's
 * album number, share data and times into BookDatabase, updates the album count and broadcasts the
 * upload-done action.
 */
package com.galnovio.wonderfie.book.album;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.database.BaseDao;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.http.UploadServerSelector;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.cache.UserCountCache;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumUploader {

	/**
	 * Holds the request of the call in progress so cancelRequest can reach it; it is null whenever
	 * no gateway call is running.
	 */
	private GatewayRequest req;

	private LoadResult uploadWithAction(String path, String nbr, String action) {
		LoadResult ret = null;
		try {
			// This local variable shadows the req field, so cancelRequest cannot abort a file
			// upload, and setting it to null in finally leaves the field untouched.
			UploadServerSelector req = new UploadServerSelector("album", action);
			req.addParam("nbr", nbr);
			req.addFile(path, "Upload");
			ret = req.upload();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			req = null;
		}
		return ret;
	}

	/**
	 * ratioStyle must be JSON text, and only its magTempSeq value is sent, as tpl_seq, empty if
	 * absent. Invalid JSON or a null array throws inside the try, so the call returns null.
	 */
	public LoadResult addAlbum(String bookTitle, String bookNote, String ratioStyle, String bookLayout,
                               boolean isPublished, JSONArray cacheData, JSONArray arrResource) {
		LoadResult ret = null;
		try {
			req = new GatewayRequest("album", "add");
			req.addParam("name", bookTitle);
			req.addParam("tag", bookNote);
			req.addParam("config", "");
			req.addParam("img_req", cacheData.toString());
			// public_yn is sent as 1 or 0 rather than true or false.
			req.addParam("public_yn", String.valueOf(isPublished ? 1 : 0));
			JSONObject tagJson = new JSONObject(ratioStyle);
			req.addParam("tpl_seq", JsonUtils.getString(tagJson, "magTempSeq", ""));
			req.addParam("layers", bookLayout);
			req.addParam("attach_req", arrResource.toString());
			ret = NetworkClient.parseServerResponse(req);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			req = null;
		}

		return ret;
	}

	/**
	 * Aborts only a request started through the req field by addAlbum, getAlbumStat, updateAlbum
	 * or updateAlbumName; between calls the field is null and this does nothing.
	 */
	public void cancelRequest() {
		if (req != null)
			req.abort();
	}

	/**
	 * Returns the raw response body of the stat request, or an empty string when the request
	 * reports an error or throws.
	 */
	public String getAlbumStat(String nbr) {
		String ret = "";
		try {
			req = new GatewayRequest("album", "stat");
			req.addParam("nbr", nbr);
			req.post();
			if (!req.hasError())
				ret = req.getResponseBody();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			req = null;
		}
		return ret;
	}

	/**
	 * Returns false and changes nothing unless the response's stat value is 1.
	 */
	public boolean handleUploadResult(MyBook book, JSONObject json) {
		int stat = JsonUtils.getInt(json, "stat", 0);
		if (stat == 1) {
			String temp = String.valueOf(json);
			Log.logDebug(AlbumUploader.class, "json:" + temp);
			String nbr = JsonUtils.getString(json, "nbr", "");
			String name = JsonUtils.getString(json, "name", "");
			String tag = JsonUtils.getString(json, "tag", "");
			String shareLink = JsonUtils.getString(json, "ShareLink", "");
			String shareImageUrl = JsonUtils.getString(json, "ShareImageUrl", "");
			String tick = JsonUtils.getString(json, "tick", "");
			// addedTime is in seconds and becomes milliseconds here, e.g. 1500 becomes 1500000.
			long added = JsonUtils.getLong(json, "addedTime", 0L) * 1000L;
			// When addedTime is missing or zero, the text field added is parsed instead; if both
			// are absent, added stays 0.
			if (added == 0) {
				String addedStr = JsonUtils.getString(json, "added", "");
				if (!TextUtils.isEmpty(addedStr))
					added = ScreenUtils.parseDateTime(addedStr);
			}

			new BookDatabase().updateBookInfo(book, nbr, shareLink,
					shareImageUrl, tick, name, tag, added, true,
					book.isPublicAllowed(), null);

			// The album count grows only the first time a public-allowed book is published. This check
			// must stay before setPublished(true), or it never fires.
			if (book.isPublicAllowed() && !book.isPublished()) {
				UserCountCache userCache = new UserCountCache();
				userCache.increaseAlbumCount(MemberSession.getInstance().getUserNbr(), 1);
			}
			book.setPublished(true);

			int bookSeq = book.getBookId();
			// The book is read back by its id so that notifyBookUpdate receives the stored row
			// rather than the in-memory object.
			MyBook dbBook = new BookDatabase().getBookBySeq(bookSeq);
			BookDatabase.notifyBookUpdate(dbBook);

			Bundle bundle = new Bundle();
			bundle.putParcelable("book", book);
			// The broadcast carries the in-memory book, now marked published, under the key book.
			WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.book.upload.done", bundle);
			return true;
		}
		return false;
	}

	public LoadResult updateAlbum(String bookTitle, String bookNote, String bookLayout, JSONArray cacheData,
                                  JSONArray arrResource, String nbr, boolean isPublished) {
		LoadResult ret = null;
		try {
			req = new GatewayRequest("album", "update");
			req.addParam("name", bookTitle);
			req.addParam("tag", bookNote);
			req.addParam("config", "");
			req.addParam("layers", bookLayout);
			req.addParam("img_req", cacheData.toString());
			req.addParam("attach_req", arrResource.toString());
			req.addParam("nbr", nbr);
			req.addParam("public_yn", String.valueOf(isPublished ? 1 : 0));
			ret = NetworkClient.parseServerResponse(req);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			req = null;
		}

		return ret;
	}

	public LoadResult updateAlbumName(String bookTitle, String nbr, boolean isPublished) {
		LoadResult ret = null;
		try {
			req = new GatewayRequest("album", "update");
			req.addParam("name", bookTitle);
			req.addParam("nbr", nbr);
			req.addParam("public_yn", String.valueOf(isPublished ? 1 : 0));
			ret = NetworkClient.parseServerResponse(req);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			req = null;
		}

		return ret;
	}

	/**
	 * Logs the path at warning level, then uploads with the uploadAttach action.
	 */
	public LoadResult uploadAttachment(String filepath, String sharePageNumber) {
		Log.logWarning(AlbumUploader.class, "file:" + filepath);
		return uploadWithAction(filepath, sharePageNumber, "uploadAttach");
	}

	/**
	 * Does nothing for a null book or one whose cover is already synced. The book's frontPic field is used as
	 * the cover file path. book_isFrontSynced is set only after an upload that ends the loop.
	 */
	public void uploadCoverAsync(final MyBook book) {
		if (book != null && !book.isFrontSynced()) {
			new Thread(new Runnable() {
				public void run() {
					String filePath = book.getFrontPic();
					int count = 0;
					// retried up to three times while the result reports a failure
					LoadResult result;
					// A null result also counts as a failure, so an exception inside
					// uploadWithAction triggers a retry too.
					while ((result = uploadCover(filePath, book.getNbr())) == null || result.hasError()) {
						// count reaches 3 after the third failed call. The thread then gives up
						// without setting the synced flag, so a later call to this method tries
						// again.
						if (++count == 3)
							return;
					}
					Log.logDebug(getClass(), "uploadCover success");
					BaseDao bookDao = new BookDatabase();
					int bookId = book.getBookId();
					ContentValues values = new ContentValues();
					values.put("book_isFrontSynced", 1);
					// Only the database row gets the flag; this method does not set it on the
					// in-memory book.
					bookDao.updateRow("book_mstr", values, "book_seq="
							+ bookId, null);
				}
			}).start();
		}
	}

	public LoadResult upload(String uploadFile, String sharePageNumber) {
		return uploadWithAction(uploadFile, sharePageNumber, "upload");
	}

	/**
	 * Uploads with the uploadCover action; uploadCoverAsync calls this in its retry loop.
	 */
	public LoadResult uploadCover(String authoeCover, String sharePageNumber) {
		return uploadWithAction(authoeCover, sharePageNumber, "uploadCover");
	}
}
