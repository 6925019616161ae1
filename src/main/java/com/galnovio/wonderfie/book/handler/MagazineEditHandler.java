/*
 * Runs background jobs for album and magazine editing, choosing the work by an action number in
 * createResult. Each job returns a LoadResult holding data, an error message, or neither. One job
 * rebuilds an editable page from stored configuration JSON into a FillInPicture plus the
 * template's detail items. The others rename an album locally and remotely, copy its page images
 * into the shared image folder, and wrap an album's template seq into a Magazine. Both template
 * jobs require a downloaded record of type 4 for the template seq, unless that seq is negative.
 */
package com.galnovio.wonderfie.book.handler;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.album.AlbumUploader;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.source.mag.MagDetailDao;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.storage.DownloadDao;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagazineEditHandler extends AsyncLoader {

	public MagazineEditHandler(Activity activity) {
		super(activity);
	}
	
	@Override
	public LoadResult createResult(int action, LoadOptions opts) {
		LoadResult result = null;
		
		switch (action) {
			// Load a magazine page for editing
			case 2014101002: {
				// The payload carries the config JSON string, the page position curPos and an
				// optional layers JSON string.
				Bundle params = (Bundle) opts.getPayload();
				result = new LoadResult();
				FillInPicture fillInPic = null;
				
				try {
					String config = params.getString("config");
					int curPos = params.getInt("curPos");
					
					JSONObject item, layers;
					JSONObject configJson = new JSONObject(config);
					
					int magTempSeq = configJson.getInt("magTempSeq");
					
					boolean hasPdf = false;
					// A negative template seq skips the check. Otherwise a downloaded record of
					// type 4 must exist. If it does not, the result carries the error message, is
					// marked as an error, and has no data.
					if (magTempSeq >= 0) {
						String where = "downloaded_temp_seq=? and downloaded_type=?";
						String[] whereArgs = new String[]{String.valueOf(magTempSeq), String.valueOf(4)};
						hasPdf = new DownloadDao().count2("downloaded_mstr", where, whereArgs) > 0;
						if (!hasPdf) {
							Context context = WFApp.getInstance();
							String msg = context.getString(R.string.wf_book_shelf_edit_temp_error);
							result.setMessage(msg);
							result.setError(true);
							break;
						}
					}
					
					// Pages are keyed by their position as a string, e.g. curPos 2 reads
					// items["2"]. A missing key throws and ends in the data error below.
					item = configJson.getJSONObject("items").getJSONObject(String.valueOf(curPos));
					
					int tempSeq = item.getInt("tempSeq");
					
					// getJSONArray throws when the key is absent, so every page needs both an
					// "images" and a "texts" array or the whole load fails with the data error.
					JSONArray jsonArray = item.getJSONArray("images");
					if (jsonArray != null && jsonArray.length() != 0) {
						int arrayLen = jsonArray.length();
						// Slots are sized to the full array and filled by index i. An entry
						// skipped for an empty filepath leaves its slot unset, and later images
						// keep their positions.
						fillInPic = new FillInPicture(arrayLen);
						for (int i = 0; i < arrayLen; i++) {
							JSONObject imageInfo = jsonArray.getJSONObject(i);
							String filepath = JsonUtils.getString(imageInfo, "filepath", "");
							if (TextUtils.isEmpty(filepath)) {
								continue;
							}
							
							FillInPicture.ImagePos imagePos = new FillInPicture.ImagePos();
							imagePos.setImagePath(JsonUtils.getString(imageInfo, "filtername", ""));
							imagePos.setImageId(filepath);

							String matrixStr = JsonUtils.getString(imageInfo, "matrix", "");
							if (!TextUtils.isEmpty(matrixStr)) {
								String[] splitStrs = matrixStr.split(",");
								// The matrix must hold exactly nine comma-separated numbers, e.g.
								// "1,0,0,0,1,0,0,0,1". Any other count leaves the matrix unset,
								// and a non-number throws into the outer catch.
								if (splitStrs != null && splitStrs.length == 9) {
									float[] matrixValues = new float[9];  
									for (int j= 0; j < matrixValues.length; j++) {
										matrixValues[j] = Float.parseFloat(splitStrs[j]);
									}
									imagePos.setMatrix(matrixValues);
								}
							}
							
							int facebasewidth = JsonUtils.getInt(imageInfo, "facebasewidth", 0);
							imagePos.setIndex(facebasewidth);
							
							String faceRect = JsonUtils.getString(imageInfo, "facerect", "");
							if (!TextUtils.isEmpty(faceRect)) {
								// The first four comma-separated integers are read as left, top,
								// right and bottom. Fewer values, or non-numeric ones, throw into
								// the outer catch.
								String[] rectVals = faceRect.split(",");
								if (rectVals != null) {
									Rect rect = new Rect(Integer.valueOf(rectVals[0]), Integer.valueOf(rectVals[1]), Integer.valueOf(rectVals[2]), Integer.valueOf(rectVals[3])); 
									imagePos.setBounds(rect);
								}
							}
							fillInPic.setImagePos(i, imagePos);
						}
					}
					
					jsonArray = item.getJSONArray("texts");
					if (jsonArray != null) {
						if (fillInPic == null) {
							fillInPic = new FillInPicture();
						}
						int textsLen = jsonArray.length();
						ArrayList<PinchWidget> widgets = new ArrayList<>();
						
						for (int i = 0; i < textsLen; i++) {
							JSONObject textInfo = jsonArray.getJSONObject(i);
							
							String text = JsonUtils.getString(textInfo, "text", "");
							// Texts with empty content are dropped, so widget indices need not
							// match the JSON entries.
							if (TextUtils.isEmpty(text)) {
								continue;
							}
							PinchTextWidget widget = new PinchTextWidget(text);

							applyWidgetState(widget, textInfo);
							
							// An absent textColor becomes -1.
							int textColor = JsonUtils.getInt(textInfo, "textColor", -1);
							widget.setTextColor(textColor);
							
							float textSize;
							// A missing or unreadable textSize falls back to 20 instead of failing
							// the page.
							try {
								if (textInfo.has("textSize")) {
									textSize = (float) textInfo.getDouble("textSize");
								} else {
									textSize = 20;
								}
							} catch (Exception e) {
								e.printStackTrace();
								textSize = 20;
							}
							widget.setTextSize(textSize);
							
							String fontPath = JsonUtils.getString(textInfo, "fontpath", "");
							widget.setFontPath(fontPath);
							
							widgets.add(widget);
						}
						
						fillInPic.setPinchWidgets(widgets);
					}
					
					if (item.has("deftexts")) {
						if (fillInPic == null) {
							fillInPic = new FillInPicture();
						}
						jsonArray = item.getJSONArray("deftexts");
						int textsLen = jsonArray.length();
						ArrayList<MagDetailText> deftexts = new ArrayList<>();
						
						// Each default text needs width, height, top, left, text, align, color and
						// rotate. Only font is optional, and a missing key fails the page load.
						for (int i = 0; i < textsLen; i++) {
							JSONObject textInfo = jsonArray.getJSONObject(i);
							MagDetailText item_text = new MagDetailText();
							
							item_text.setX(textInfo.getInt("width"));
							item_text.setY(textInfo.getInt("height"));
							item_text.setFontName(JsonUtils.getString(textInfo, "font", ""));
							item_text.setWidth(textInfo.getInt("top"));
							item_text.setHeight(textInfo.getInt("left"));
							item_text.setText(textInfo.getString("text"));
							item_text.setFontFile(textInfo.getString("align"));
							item_text.setFontUrl(textInfo.getString("color"));
							item_text.setRotation(textInfo.getInt("rotate"));
							
							deftexts.add(item_text);
						}
						
						fillInPic.setTexts(deftexts);
					}
					
					// Layers come from a separate payload string keyed by page position. It
					// defaults to an empty object, so pages without layers skip this block.
					layers = new JSONObject(params.getString("layers", "{}"));
					if (layers.has(String.valueOf(curPos))) {
						jsonArray = layers.getJSONArray(String.valueOf(curPos));
						if (jsonArray != null) {
							int arrayLen = jsonArray.length();
							if (arrayLen > 0) {
								if (fillInPic == null) {
									fillInPic = new FillInPicture();
								}
								
								ArrayList<MagDetailLayer> layersList = new ArrayList<>();
								for (int i = 0; i < arrayLen; i++) {
									MagDetailLayer detailLayer = MagDetailLayer.fromJson(jsonArray.getJSONObject(i)); 
									// Entries for which fromJson returns null are skipped.
									if (detailLayer != null) {
										layersList.add(detailLayer);
									}
								}
								fillInPic.setLayers(layersList);
							}
						}
					}
					
					MagDetailDao dao = new MagDetailDao();
					// The detail list is loaded for the config's magTempSeq, while temp_seq
					// carries the page's own tempSeq.
					List<MagDetailItem> magDetailList = dao.listItemsWithHeader(magTempSeq);
					Bundle data = new Bundle();
					data.putParcelableArrayList("magDetailList", (ArrayList) magDetailList);
					data.putInt("temp_seq", tempSeq);
					data.putParcelable("fillInPic", fillInPic);
					result.setData(data);
					
				} catch (Exception e) {
					e.printStackTrace();
					Context context = WFApp.getInstance();
					String msg = context.getString(R.string.wf_book_shlef_edit_data_error);
					result.setMessage(msg);
					result.setError(true);
				}
				break;
			}
			
			// Update album name
			case 2014101101: {
				result = new LoadResult();
				@SuppressWarnings({ "unchecked" })
				Map<String, Object> params = (Map<String, Object>) opts.getPayload();

				BookDatabase bookDb = new BookDatabase();
				MyBook myBook = (MyBook) params.get("book");
				// The flag is unboxed, so the payload must contain sharePublicAllowed along with
				// book and name.
				boolean sharePublicAllowed = (Boolean)params.get("sharePublicAllowed");
				String albumName = params.get("name").toString();
				String albumNbr = myBook.getNbr();

				// The remote update runs only when logged in and the nbr is non-empty. On
				// remote success the upload result is returned and the local name is not changed
				// here. On remote failure the local name is updated and an empty result is
				// returned.
				if( MemberSession.getInstance().isLogin() && (!TextUtils.isEmpty(albumNbr)) ){
					AlbumUploader uploader = new AlbumUploader();
					LoadResult uploadResult = uploader.updateAlbumName(albumName, albumNbr, sharePublicAllowed);
					// An upload error is returned as the result and the local name is left
					// unchanged. On success the local name is updated and the empty result is
					// returned.
					if (uploadResult.hasError()) {
						result = uploadResult;
						break;
					}
					bookDb.updateBookName(myBook, albumName, sharePublicAllowed);
				}else{
					bookDb.updateBookName(myBook, albumName, sharePublicAllowed);
				}
				break;
			}

			// Copy the album pages into the image folder
			case 2015050801: {
				result = new LoadResult();
				MyBook myBook = (MyBook) opts.getPayload();

				JSONArray pages = myBook.getPageList();
				if (pages != null) {
					String pagePath;
					File pageFile;
					int len = pages.length();
					for (int i = 0; i < len; i++) {
						try {
							pagePath = pages.getString(i);

							// Page entries that are URLs map to their cached file under the book
							// type's storage path; local paths are used as they are.
							if(URLUtil.isValidUrl(pagePath)){
								pagePath = FileStorage.getUrlCachePath(BookDatabase.getStoragePath(myBook.getType()),pagePath);
							}
							pageFile = new File(pagePath);
							// Pages with no file on disk are skipped silently.
							if (pageFile.exists()) {
								String destPath = FileStorage.imageDir() + pageFile.getName();
								// The copy keeps the source file name and forces a png suffix,
								// e.g. page1.jpg is copied as page1.jpg.png.
								if (!destPath.endsWith(".png")) {
									destPath += ".png";
								}
								if( FileStorage.copyFile(pagePath, destPath) ) {
									// Sync image to the gallery.
									JsonUtils.scanMedia(getActivity(), new String[]{destPath}, true);
								}
							}
						} catch (JSONException e) {
							// A page entry that cannot be read as a string is skipped, and the
							// loop goes on with the next page.
							e.printStackTrace();
						}
					}
				}

				break;
			}
			
			// Load the magazine template of an album
			case 2018121101: {
				Bundle params = (Bundle) opts.getPayload();
				result = new LoadResult();

				int albumSeq = params.getInt("album_seq");
				params.getInt("index");

				BookDatabase db = new BookDatabase();
				MyBook myBook = db.getBookBySeq(albumSeq);

				// The book's status field is used as the template seq for this check.
				int magTempSeq = myBook.getStatus();

				// A negative seq skips the download check, as in the page-load job.
				if (magTempSeq >= 0 && new DownloadDao().find(magTempSeq, 4) == null) {
					Context context = WFApp.getInstance();
					String msg = context.getString(R.string.wf_book_shelf_edit_temp_error);
					result.setMessage(msg);
					result.setError(true);
				} else {
					Bundle data = new Bundle();
					TemplateObject magTemp;

					// Only the seq is set on the returned Magazine; no other template fields are
					// loaded here.
					magTemp = new Magazine();
					magTemp.setSeq(magTempSeq);

					data.putParcelable("magTemp", magTemp);

					result.setData(data);
				}
				break;
			}
				
			default:
				break;
		}

		return result;
	}
	
	/**
	 * Copies the saved view size, pivot, rotation, scale and bounds onto the widget. Every key is
	 * required, and a missing one throws into the caller's catch, failing the whole page load.
	 */
	private void applyWidgetState(PinchWidget widget, JSONObject textInfo) throws JSONException {
		int displayWidth = textInfo.getInt("displayWidth");
		int displayHeight = textInfo.getInt("displayHeight");
		widget.setViewSize(displayWidth, displayHeight);

		float centerX = (float) textInfo.getDouble("centerX");
		float centerY = (float) textInfo.getDouble("centerY");
		widget.setPivotX(centerX);
		widget.setPivotY(centerY);

		float angel = (float) textInfo.getDouble("angel");
		widget.setRotation(angel);

		float scale = (float) textInfo.getDouble("scaleFactor");
		widget.setScale(scale);

		float rightMax = (float) textInfo.getDouble("maxX");
		widget.setRight(rightMax);

		float bottomMax = (float) textInfo.getDouble("maxY");
		widget.setBottom(bottomMax);

		float left = (float) textInfo.getDouble("minX");
		widget.setLeft(left);

		float top = (float) textInfo.getDouble("minY");
		widget.setTop(top);
	}
	
}
