/*
 * Builds and stores magazine-style photo books: it draws page images from the user's photos and
 * template pages, saves each page's editable state as JSON, and reads that state back when a book
 * is reopened. All work enters through createResult, which AsyncLoader calls with an action code
 * and a payload; each branch returns a LoadResult. imagePosToJson, widgetsToJson and textsToJson
 * write the per-page "images", "texts" and "deftexts" formats that parseFillInPicture reads back,
 * and buildLayersJson writes the layer arrays it also reads, so keys on both sides must stay in
 * step. Page paths, templates and FillInPicture objects travel as parallel lists indexed by page
 * position.
 */
package com.galnovio.wonderfie.book.handler;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.graphlibray.jni.FaceDetector;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.AttachCache;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.book.store.BookTagStore;
import com.galnovio.wonderfie.book.sync.BookTagSync;
import com.galnovio.wonderfie.image.BitmapUtils;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.loader.AsyncLoader;
import com.galnovio.wonderfie.loader.LoadOptions;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.manager.ActivityStack;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.source.font.FontHelper;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.LayerExtraImage;
import com.galnovio.wonderfie.source.mag.MagDetailDao;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.view.TouchImageView;
import com.galnovio.wonderfie.view.autofittextview.AutofitHelper;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagBookHandler extends AsyncLoader{
	/**
	 * Action codes handed to createResult; each one selects one branch of its switch.
	 */
	public static final int CREATE__UPDATE__BOOK = 20141192;
	public static final int EDIT_BOOK_PAGE = 20141193;
	public static final int EDIT_BOOK_INIT_PAGES = 2014101101;
	public static final int EDIT_BOOK_INIT_SIGN_PAGES = 2015020501;
	public static final int UPDATE_EDIT_PAGE_POSITION = 2015020502;
	
	public MagBookHandler(Activity activity) {
		super(activity);
	}
	@Override
	public LoadResult createResult(int action, LoadOptions option) {
		LoadResult result = null;
		switch (action) {
		case CREATE__UPDATE__BOOK: {
			result = new LoadResult();
			// Payload keys: album_seq (0 for a new book), type, images (one composed image path
			// per page), fillInList and details (per-page edit state and template, parallel to
			// images) and magTemp.
			Map<String, Object> map = (Map<String, Object>) option.getPayload();
			int seq = JsonUtils.getInt(map, "album_seq", 0);
			int type = JsonUtils.getInt(map, "type", 0);
			
			List<String> albumImages = (List<String>) map.get("images");
			ArrayList<FillInPicture> fillInPicList = (ArrayList<FillInPicture>) map.get("fillInList");
			ArrayList<MagDetailItem> magDetailList = (ArrayList<MagDetailItem>) map.get("details");
			Magazine magTemp = (Magazine) map.get("magTemp");
			
			// config holds type, the template seq and an "items" object keyed "0", "1", ... per
			// page; layersJson is a separate object keyed the same way.
			JSONObject config = new JSONObject();
			JSONObject layersJson = new JSONObject();
			try {
				config.put("type", type);
				config.put("magTempSeq", magTemp.getSeq());
				JSONObject configItems = new JSONObject();
				config.put("items", configItems);
				
				Log.logDebug(getClass(), "details:" + magDetailList);
				if(magDetailList != null){
					int size = magDetailList.size();
					// fillInPicList must have at least as many entries as magDetailList, since
					// both are read by the same index i.
					for (int i = 0; i < size; i++) {
						MagDetailItem detail = magDetailList.get(i);
						int tempSeq = detail.getPageNumber();
						JSONObject tempJson = new JSONObject();
						// The string index key is what EDIT_BOOK_INIT_PAGES looks up with
						// String.valueOf(i) when the book is reopened.
						configItems.put(String.valueOf(i), tempJson);
						JSONArray images = imagePosToJson(fillInPicList.get(i).getImagePositions());
						tempJson.put("images", images);
						tempJson.put("tempSeq", tempSeq);
						
						JSONArray texts = widgetsToJson(fillInPicList.get(i).getWidgets());
						tempJson.put("texts", texts);
						
						JSONArray deftexts = textsToJson(fillInPicList.get(i).getTexts());
						tempJson.put("deftexts", deftexts);
						
						List<MagDetailLayer> layers = fillInPicList.get(i).getLayers();
						JSONArray jLayers = buildLayersJson(layers, detail, fillInPicList.get(i).getImagePositions());
						// Pages whose layer array is empty get no key, so readers must treat a
						// missing key as "no layers".
						if(jLayers.length() > 0)
							layersJson.put(String.valueOf(i), jLayers);
						
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String s = String.valueOf(config);
			Log.logDebug(MagBookHandler.class, "config:"+s);
			String ls = String.valueOf(layersJson);
			Log.logDebug(MagBookHandler.class, "layers:"+ls);
			
			// seq 0 means a new book is inserted; any other seq updates that existing book in
			// place.
			if(seq == 0){
				String name = (String) map.get("name");
				boolean isshared = (boolean) map.get("isSharePublic");
				BookDatabase database = new BookDatabase();
				// The cover thumbnail comes from the first page image, so albumImages must hold at
				// least one path.
				seq = database.insertBook(name, saveResizedImage(albumImages.get(0)), albumImages,
				                 config.toString(), layersJson.toString(), magTemp.getSeq(), type, isshared);
				// tag_seq -1 means no tag; otherwise the book is appended after the highest
				// existing tag_byIndex. Both branches schedule the tag refresh.
				int tagSeq = (int)map.get("tag_seq");
				if(tagSeq != -1){
					BookTagStore tagStore = new BookTagStore();
					int ord = tagStore.queryMax("book_tag_det", "tag_byIndex");
					tagStore.insertBookTag(tagSeq, ord + 1, "", seq);
					BookTagSync.getInstance().scheduleRefresh(true);
				}else
					BookTagSync.getInstance().scheduleRefresh(true);
			}else{
				BookDatabase database = new BookDatabase();
				MyBook book = database.getBookBySeq(seq);
				// The previous page paths are collected first so that image files no longer used
				// after the update can be deleted.
				JSONArray jimages = book.getPageList();
				ArrayList<String> oldImages = new ArrayList<String>();
				for (int i = 0; i < jimages.length(); i++) {
					try {
						oldImages.add(jimages.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				database.updateBookContent(seq, saveResizedImage(albumImages.get(0)),
				           albumImages, config.toString(), layersJson.toString(),
				           magTemp.getSeq(), type);
				// Removing every current path leaves only dropped pages. Example: old [a, b, c],
				// new [a, c, d] leaves [b], whose file is deleted.
				for (int i = 0; i < albumImages.size(); i++) {
					oldImages.remove(albumImages.get(i));
				}
				for(String s2 : oldImages){
					File imageFile = new File(s2);
					Log.logDebug(MagBookHandler.class, "oldImage:" + s2);
					if(imageFile.exists())
						imageFile.delete();
				}
			}

			// The caller receives the book seq, either the newly inserted one or the one passed
			// in.
			result.setData(seq);
			
			break;
		}
		// Reorders the in-memory page lists after the user rearranges or removes pages: "list" is
		// the old order of paths, "finalList" the new one, and tempList and fillInPicList are
		// parallel to the old order.
		case UPDATE_EDIT_PAGE_POSITION: {
			result = new LoadResult();
			Map<String, Object> payload = (Map<String, Object>) option.getPayload();
			int currentIndex = (int) payload.get("index");
			List<String> finalList = (List<String>) payload.get("finalList");
			ArrayList<String> list = new ArrayList<>();
			List<String> originalList = (List<String>) payload.get("list");
			if(originalList != null)
				list.addAll(originalList);
			ArrayList<MagDetailItem> tempList = (ArrayList<MagDetailItem>) payload.get("tempList");
			ArrayList<FillInPicture> fillInPicList = (ArrayList<FillInPicture>) payload.get("fillInPicList");
			// index must be a valid position in the original list.
			String currentPage = originalList.get(currentIndex);
			// newIndex is where the page that was current ends up after reordering, or 0 when that
			// page was dropped.
			int newIndex = 0;
			if(finalList.contains(currentPage)) {
				newIndex = finalList.indexOf(currentPage);
			}
			ArrayList<String> copyFinalList = new ArrayList<>();
			copyFinalList.addAll(finalList);
			int size = copyFinalList.size();
			ArrayList<MagDetailItem> copyTempList = new ArrayList<>();
			ArrayList<FillInPicture> copyFillin = new ArrayList<>();
			// Every path in finalList must also be in the original list; indexOf would return -1
			// and get would throw otherwise.
			for (int j = 0; j < size; j++){
				String tmPath = copyFinalList.get(j);
				int originalIndex = originalList.indexOf(tmPath);
				// Removing each kept path leaves only pages the user dropped. Example: old [a, b,
				// c], final [c, a] with b current gives newIndex 0, templates reordered as [2, 0],
				// and b's file deleted.
				list.remove(tmPath);
				copyTempList.add(tempList.get(originalIndex));
				copyFillin.add(fillInPicList.get(originalIndex));
			}
			
			for (int j = 0; j < list.size(); j++) {
				String tmPath = list.get(j);
				File f = new File(tmPath);
				if(f.exists())
					f.delete();
			}
			HashMap<String, Object> resultMap = new HashMap<>();
			resultMap.put("index", newIndex);
			resultMap.put("imageFinalPaths", copyFinalList);
			resultMap.put("tempList", copyTempList);
			resultMap.put("fillInPicList", copyFillin);
			result.setData(resultMap);
			
			break;
		}
		// Saves one edited page. The viewshot path is returned in both branches; only the
		// fromReader branch writes to the database, while the other only rebuilds the
		// FillInPicture for the caller.
		case EDIT_BOOK_PAGE: {
			result = new LoadResult();
			// ActivityStack.clearAll runs before the payload is read, in both branches.
			ActivityStack.getInstance().clearAll();
			Map<String, Object> payload = (Map<String, Object>) option.getPayload();
			String vimagePath = (String) payload.get("viewshot");
			HashMap<String, Object> resultMap = new HashMap<String, Object>();
			boolean fromReader = (boolean) payload.get("fromReader");
			if(fromReader) {
				resultMap = new HashMap<>();
				Bundle bundle = (Bundle) payload.get("bundle");
				try {
					int album_seq = bundle.getInt("album_seq");
					int index = bundle.getInt("index");
					
					BookDatabase database = new BookDatabase();
					MyBook book = database.getBookBySeq(album_seq);
					JSONArray jimages = book.getPageList();
					String oldImage = jimages.getString(index);
					// The old page file is deleted only when its path differs, so re-saving to the
					// same path keeps the new image.
					if(!oldImage.equals(vimagePath)) {
						File file = new File(oldImage);
						if (file.exists())
							file.delete();
					}
					jimages.put(index, vimagePath);
					database.updateImages(book, jimages);
					
					// Page 0 is the cover, so its thumbnail is rebuilt and the old thumbnail file
					// deleted.
					if(index == 0) {
						String front = book.getFrontPic();
						File file = new File(front);
						if(file.exists())
							file.delete();
						String imagePath = saveResizedImage(vimagePath);
						database.updateFrontPic(book, imagePath);
						resultMap.put("front", imagePath);
					}
					MagDetailItem detailTemp = (MagDetailItem) payload.get("detailTemp");
					JSONObject oConfig = new JSONObject(book.getConfigJson());
					// The page image and cover are already written at this point; if the items
					// entry is missing, the throw skips only the config and layer updates.
					JSONObject item = oConfig.getJSONObject("items").getJSONObject(String.valueOf(index));
					FillInPicture fillInPicture = (FillInPicture) payload.get("fill_picture");
					FillInPicture.ImagePos[] imagePosArray = (FillInPicture.ImagePos[]) payload.get("finalPaths");
					RelativeLayout mypicView = (RelativeLayout) payload.get("mypicView");
					// Captures the current on-screen matrix, crop and source width of each slot
					// before serializing.
					fillInPicture = applyLayoutToPicture(imagePosArray, fillInPicture, mypicView);
					JSONArray jImages = imagePosToJson(fillInPicture != null ? fillInPicture.getImagePositions() : null);
					item.put("images", jImages);
					int tempSeq = detailTemp.getPageNumber();
					item.put("tempSeq", tempSeq);
					
					JSONArray texts = widgetsToJson(fillInPicture.getWidgets());
					item.put("texts", texts);
					
					JSONArray deftexts = textsToJson(fillInPicture.getTexts());
					item.put("deftexts", deftexts);
					
					JSONObject oLayersJson = new JSONObject(book.getLayers());
					List<MagDetailLayer> layers = fillInPicture.getLayers();
					JSONArray jLayers = buildLayersJson(layers, detailTemp, fillInPicture.getImagePositions());
					// Unlike book creation, an empty layer array is stored here too.
					oLayersJson.put(String.valueOf(index), jLayers);
					
					database.updateBookConfig(book, oConfig.toString());
					database.updateLayers(book, oLayersJson.toString());
					
					resultMap.put("index", index);
					resultMap.put("config", oConfig.toString());
					resultMap.put("layers", oLayersJson.toString());
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}else {
				resultMap = new HashMap<>();
				FillInPicture fillInPicture = (FillInPicture) payload.get("fill_picture");
				FillInPicture.ImagePos[] imagePosArray = (FillInPicture.ImagePos[]) payload.get("finalPaths");
				RelativeLayout mypicView = (RelativeLayout) payload.get("mypicView");
				fillInPicture = applyLayoutToPicture(imagePosArray, fillInPicture, mypicView);
				Log.logDebug(MagBookHandler.class, "text size:" + fillInPicture.getWidgets().size());
				resultMap.put("fill_picture", fillInPicture);
			}
			resultMap.put("viewshot", vimagePath);
			result.setData(resultMap);
			break;
		}
		// album_seq > 0 reopens a stored book from its config; otherwise new pages are composed
		// from the selected photos.
		case EDIT_BOOK_INIT_PAGES: {
			Bundle bundle = (Bundle) option.getPayload();
			int album_seq = bundle.getInt("album_seq");
			if(album_seq > 0) {
				result = new LoadResult();
				BookDatabase database = new BookDatabase();
				MyBook book = database.getBookBySeq(album_seq);
				
				TemplateObject magTemp = (Magazine) bundle.getParcelable("magTemp");
				HashMap<String, Object> resultMap = new HashMap<>();
				ArrayList<String> imageFinalPaths = new ArrayList<String>();
				ArrayList<MagDetailItem> tempList = new ArrayList<MagDetailItem>();
				ArrayList<FillInPicture> fillInPicList = new ArrayList<FillInPicture>();
				
				MagDetailDao dao = new MagDetailDao();
				List<MagDetailItem> magDetailList = dao.listItems(magTemp.getSeq());
				resultMap.put("magDetailList", magDetailList);
				
				JSONArray jImages = book.getPageList();
				int size = jImages.length();
				// One unreadable page path aborts with an error result instead of returning
				// shorter lists.
				for (int i = 0; i < size; i++) {
					try {
						imageFinalPaths.add(jImages.getString(i));
					} catch (JSONException e) {
						e.printStackTrace();
						result.setError(true);
						result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_unknown_error));
						return result;
					}
				}
				try {
					JSONObject config = new JSONObject(book.getConfigJson());
					Log.logWarning(getClass(), "config:"+book.getAttaches());
					String layerF = book.getLayers();
					// Books stored without layers are read with an empty object, so no page gets
					// layers.
					if(TextUtils.isEmpty(layerF))
						layerF = "{}";
					JSONObject layerO = new JSONObject(layerF);
					// config must have an items entry for every page index 0..size-1; a missing
					// one throws and produces the error result.
					for (int i = 0; i < size; i++) {
						String ii = String.valueOf(i);
						JSONObject item = config.getJSONObject("items").getJSONObject(ii);
						JSONArray jlayers = null;
						if(layerO.has(ii)){
							jlayers = layerO.getJSONArray(ii);
						}
						// tempSeq is the stored template page number, used to reload the matching
						// template.
						MagDetailItem detailItem = MagDetailDao.loadMagDetailItem(item.getInt("tempSeq"));
						tempList.add(detailItem);
						FillInPicture fillInPic = parseFillInPicture(item, jlayers);
						fillInPicList.add(fillInPic);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result.setError(true);
					result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_unknown_error));
					return result;
				}
				
				resultMap.put("imageFinalPaths", imageFinalPaths);
				resultMap.put("tempList", tempList);
				resultMap.put("fillInPicList", fillInPicList);
				resultMap.put("myBook", book);
				result.setData(resultMap);
				
			}else {
			MagDetailItem detailTemp;
			result = new LoadResult();
			HashMap<String, Object> map = new HashMap<>();
			List<String> images = bundle.getStringArrayList("selectedPaths");
			Magazine magTemp = (Magazine) bundle.getParcelable("magTemp");
			MagDetailDao dao = new MagDetailDao();
			List<MagDetailItem> magDetailList = dao.listItems(magTemp.getSeq());
			map.put("magDetailList", magDetailList);
			ArrayList<String> imageFinalPaths = new ArrayList<String>();
			ArrayList<MagDetailItem> tempList = new ArrayList<MagDetailItem>();
			ArrayList<FillInPicture> fillInPicList = new ArrayList<>();
			// With no selectedPaths the result holds empty lists and no error.
			if (images != null) {
				int size = images.size();
				int start = 0;
				List<MagDetailItem> coverDetailList = dao.listCoverItems(magTemp.getSeq());
				List<MagDetailItem> contentDetailList = dao.listNonCoverItems(magTemp.getSeq());
				// Only both lists being null is reported here; two empty lists leave detailTemp
				// null in the loop, which reports the same error.
				if(coverDetailList == null && contentDetailList == null){
					result.setError(true);
					result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shelf_edit_temp_error));
					return result;
				}
				int sizec = 0;
				if(coverDetailList != null)
					sizec = coverDetailList.size();
				int sizemag = 0;
				if(contentDetailList != null)
					sizemag = contentDetailList.size();
				ImageLoader imageLoader = new ImageLoader(FileStorage.magTempDir());
				// Both indexes start at -1 so that the first increment reads element 0.
				int indexc = -1, indexm = -1;
				// The first page uses the first cover template, or the first content template if
				// there are no covers. Later pages cycle through the content templates, wrapping
				// to 0, and fall back to cycling the covers.
				boolean isCover = false;
				while (start < size) {
					if (!isCover) {
						if (sizec != 0) {
							indexc++;
							detailTemp = coverDetailList.get(indexc);
						} else if(sizemag != 0){
							indexm++;
							detailTemp = contentDetailList.get(indexm);
						}else
							detailTemp = null;
						isCover = true;
					} else {
						if (sizemag != 0) {
							indexm++;
							if(indexm == sizemag)
								indexm = 0;
							detailTemp = contentDetailList.get(indexm);
						}else if(sizec != 0){
							indexc++;
							if(indexc == sizec)
								indexc = 0;
							detailTemp = coverDetailList.get(indexc);
						}else
							detailTemp = null;
					}
					if(detailTemp == null){
						result.setError(true);
						result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shelf_edit_temp_error));
						return result;
					}
					// Each template takes as many photos as it has slots. Example: 7 photos, one
					// 1-slot cover, content templates of 3 and 2 slots: photos [0], [1..3],
					// [4..5], then the 3-slot template again with only photo 6.
					List<ImagePosition> positions = detailTemp.getPositions();
					int slotCount = positions.size();
					int end = start + slotCount;
					int index = end - 1;
					if(end > size) {
						end = size;
					}
					
					// If rendering fails, the returned map lacks its keys and null entries are
					// appended to the three lists.
					HashMap<String, Object> itemMap = (HashMap<String, Object>) renderMagItem(imageLoader,
					                                              images.subList(start, end), detailTemp);
					imageFinalPaths.add((String) itemMap.get("finalPath"));
					tempList.add((MagDetailItem)itemMap.get("template"));
					fillInPicList.add((FillInPicture)itemMap.get("fillInPic"));
					// index + 1 equals start + slotCount, so start moves past the last slot even
					// when end was clipped, which ends the loop.
					start = index + 1;
				}
			}
			map.put("imageFinalPaths", imageFinalPaths);
			map.put("tempList", tempList);
			map.put("fillInPicList", fillInPicList);
			
			result.setData(map);
			}
			
			break;
		}
		// Composes one page with no photos, from a randomly picked content template, or a cover
		// template if there are no content templates. The result data is renderMagItem's map.
		case EDIT_BOOK_INIT_SIGN_PAGES: {
			MagDetailItem detailTemp;
			result = new LoadResult();
			Bundle bundle = (Bundle) option.getPayload();
			Magazine magTemp = (Magazine) bundle.getParcelable("magTemp");
			MagDetailDao dao = new MagDetailDao();
			List<MagDetailItem> coverDetailList = dao.listNonCoverItems(magTemp.getSeq());
			if(coverDetailList == null || coverDetailList.size() == 0) {
				coverDetailList = dao.listCoverItems(magTemp.getSeq());
			}
			int indexc = -1;
			if(coverDetailList != null && coverDetailList.size() > 0) {
				Random random = new Random();
				indexc = random.nextInt(coverDetailList.size());
			}
			if(indexc != -1) {
				detailTemp = coverDetailList.get(indexc);
				HashMap<String, Object> itemMap = (HashMap<String, Object>) renderMagItem(
						new ImageLoader(FileStorage.magTempDir()), null,
						detailTemp);
				result.setData(itemMap);
			}else {
				result.setError(true);
				result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shelf_edit_temp_error));
			}
			
			break;
		}
		}
		return result;
	}
	
	/**
	 * Key names differ from the fields they hold: "filepath" stores the image id, "filtername" the
	 * image path and "facebasewidth" the index. parseFillInPicture maps them back to the same
	 * setters.
	 */
	public JSONArray imagePosToJson(List<FillInPicture.ImagePos> imagePosList) {
		JSONArray jImages = new JSONArray();
		if (imagePosList != null && imagePosList.size() != 0) {
			int size = imagePosList.size();
			for (int i = 0; i < size; i++) {
				JSONObject jo = new JSONObject();
				FillInPicture.ImagePos pos = imagePosList.get(i);
				// A null slot still adds an empty object, so array positions stay aligned with
				// slots; the parser skips entries with an empty filepath.
				if (pos != null) {
					try {
						jo.put("filepath", pos.getImageId());
						jo.put("filtername", pos.getImagePath());
						float[] matrix = pos.getMatrix();
						if (matrix != null) {
							String smatrix = "";
							// Writes all 9 matrix values separated by commas, the only length the
							// parser accepts.
							for (int j = 0; j < 9; j++) {
								smatrix += matrix[j];
								if (j != 8)
									smatrix += ",";
							}
							jo.put("matrix", smatrix);
						}
						
						jo.put("facebasewidth", pos.getIndex());
						Rect facerect = pos.getBounds();
						if(facerect != null) {
							// The face rect is stored as "left,top,right,bottom".
							jo.put("facerect", facerect.left + "," + facerect.top + "," + facerect.right + "," + facerect.bottom);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				jImages.put(jo);
			}
		}
		return jImages;
	}
	
	/**
	 * Rebuilds a page's FillInPicture from one config item and its optional layer array. "images"
	 * and "texts" are required keys, and each text entry must carry all numeric geometry fields; a
	 * missing one throws JSONException.
	 */
	private FillInPicture parseFillInPicture(JSONObject item,
	                                         JSONArray jlayers) throws
															   JSONException {
FillInPicture fillInPicture = null;

		JSONArray jImages = item.getJSONArray("images");
		if (jImages != null && jImages.length() != 0) {
			int size = jImages.length();
			fillInPicture = new FillInPicture(size);
			for (int j = 0; j < size; j++) {
				JSONObject jo = jImages.getJSONObject(j);
				String filePath = JsonUtils.getString(jo,
				                                      "filepath", "");
				// Skipped entries leave that slot of FillInPicture(size) unset, which keeps later
				// positions at their original index.
				if(TextUtils.isEmpty(filePath))
					continue;
				FillInPicture.ImagePos pos = new FillInPicture.ImagePos();
				String filterName = JsonUtils.getString(jo, "filtername", "");
				pos.setImagePath(filterName);
				pos.setImageId(filePath);
				String matrix = JsonUtils.getString(jo, "matrix",
						"");
				if (!TextUtils.isEmpty(matrix)) {
					String mat[] = matrix.split(",");
					int len = mat.length;
					if (len == 9) {
						float[] matValues = new float[len];
						for (int k = 0; k < len; k++) {
							matValues[k] = Float.parseFloat(mat[k]);
						}
						pos.setMatrix(matValues);
					}
				}
				pos.setIndex(JsonUtils.getInt(jo, "facebasewidth", 0));
				String facerect = JsonUtils.getString(jo, "facerect", "");
				if(!TextUtils.isEmpty(facerect)) {
					String[] locate = facerect.split(",");
					// facerect must contain exactly four integers in the order written by
					// imagePosToJson.
					pos.setBounds(new Rect(Integer.valueOf(locate[0]), Integer.valueOf(locate[1]), Integer.valueOf(locate[2]), Integer.valueOf(locate[3])));
				}
				fillInPicture.setImagePos(j, pos);
			}
		}
		
		JSONArray texts = item.getJSONArray("texts");
		if(texts != null) {
			if(fillInPicture == null)
				fillInPicture = new FillInPicture();
			int size = texts.length();
			ArrayList<PinchWidget> textWidgets = new ArrayList<>();
			for (int j = 0; j < size; j++) {
				JSONObject jt = texts.getJSONObject(j);
				String text = JsonUtils.getString(jt, "text", "");
				if(TextUtils.isEmpty(text))
					continue;
				PinchTextWidget widget = new PinchTextWidget(text);
				int displayWidth = jt.getInt("displayWidth");
				int displayHeight = jt.getInt("displayHeight");
				widget.setViewSize(displayWidth,
				                                  displayHeight);
				float centerX = (float) jt.getDouble("centerX");
				widget.setPivotX(centerX);
				float centerY = (float) jt.getDouble("centerY");
				widget.setPivotY(centerY);
				float centerAngel = (float) jt.getDouble("angel");
				widget.setRotation(centerAngel);
				float scaleFactor = (float) jt.getDouble(
						"scaleFactor");
				widget.setScale(scaleFactor);
				float maxX = (float) jt.getDouble("maxX");
				widget.setRight(maxX);
				float maxY = (float) jt.getDouble("maxY");
				widget.setBottom(maxY);
				float minX = (float) jt.getDouble("minX");
				widget.setLeft(minX);
				float minY = (float) jt.getDouble("minY");
				widget.setTop(minY);
				// Missing colour defaults to white; textSize falls back to 20 when it is absent or
				// unreadable.
				widget.setTextColor(JsonUtils
				                                   .getInt(jt, "textColor", Color.WHITE));
				float textSize = 20.0f;
				try {
					if(jt.has("textSize"))
						textSize = (float) jt.getDouble("textSize");
				}catch (Exception e) {
					e.printStackTrace();
					textSize = 20.0f;
				}
				widget.setTextSize(textSize);
				String filepath = JsonUtils.getString(jt, "fontpath", "");
				widget.setFontPath(filepath);
				textWidgets.add(widget);
			}
			fillInPicture.setPinchWidgets(textWidgets);
		}
		
		if(item.has("deftexts")) {
			if(fillInPicture == null)
				fillInPicture = new FillInPicture();
			JSONArray defTexts = item.getJSONArray("deftexts");
			int posSize = defTexts.length();
			ArrayList<MagDetailText> list = new ArrayList<>();
			for (int j = 0; j < posSize; j++) {
				JSONObject jtext = defTexts.getJSONObject(j);
				MagDetailText text = new MagDetailText();
				// These key-to-setter pairs mirror textsToJson: "width"/X, "height"/Y,
				// "top"/width, "left"/height, "align"/fontFile and "color"/fontUrl, so a round
				// trip returns every field to where it came from.
				text.setX(jtext.getInt("width"));
				text.setY(jtext.getInt("height"));
				text.setFontName(JsonUtils.getString(jtext, "font", ""));
				text.setWidth(jtext.getInt("top"));
				text.setHeight(jtext.getInt("left"));
				text.setText(jtext.getString("text"));
				text.setFontFile(jtext.getString("align"));
				text.setFontUrl(jtext.getString("color"));
				text.setRotation(jtext.getInt("rotate"));
				list.add(text);
			}
			fillInPicture.setTexts(list);
		}
		
		if(jlayers != null) {
			int layerCount = jlayers.length();
			if(layerCount > 0) {
				if(fillInPicture == null)
					fillInPicture = new FillInPicture();
				ArrayList<MagDetailLayer> layers = new ArrayList<>();
				for (int i = 0; i < layerCount; i++) {
					// Layers that MagDetailLayer.fromJson returns as null are dropped.
					MagDetailLayer layer = MagDetailLayer.fromJson(jlayers.getJSONObject(i));
					if(layer != null)
						layers.add(layer);
				}
				fillInPicture.setLayers(layers);
			}
		}
		return fillInPicture;
	}

	/**
	 * For each slot i, copies id and path from the array, then reads the live matrix, crop rect
	 * and source width from the TouchImageView that is the first child of the view tagged i inside
	 * mypicView. Slots without a tagged view keep only id and path. fillInPicture must be
	 * non-null.
	 */
	private FillInPicture applyLayoutToPicture(FillInPicture.ImagePos[] imagePosArray, FillInPicture fillInPicture, RelativeLayout mypicView) {
		if (imagePosArray != null) {
			int size = imagePosArray.length;
			fillInPicture.setImageCount(size);
			for (int i = 0; i < size; i++) {
				FillInPicture.ImagePos source = imagePosArray[i];
				// Empty slots are stored as null so the slot count still matches the array length.
				if (source == null || TextUtils.isEmpty(source.getImageId())) {
					fillInPicture.setImagePos(i, null);
				} else {
					FillInPicture.ImagePos imagePos = new FillInPicture.ImagePos();
					imagePos.setImageId(source.getImageId());
					imagePos.setImagePath(source.getImagePath());
					float[] matrixValues = null;
					ViewGroup viewGroup = (ViewGroup) mypicView.findViewWithTag(i);
					if(viewGroup != null) {
						TouchImageView imageView = (TouchImageView) viewGroup.getChildAt(0);
						Matrix matrix = imageView.getDisplayMatrix();
						if (matrix != null) {
							matrixValues = new float[9];
							matrix.getValues(matrixValues);
						}
						
						imagePos.setMatrix(matrixValues);
						imagePos.setBounds(imageView.getCropRect());
						imagePos.setIndex(imageView.getSourceWidth());
					}
					fillInPicture.setImagePos(i, imagePos);
				}
			}
		}else {
			fillInPicture.setImageCount(0);
		}
		
		return fillInPicture;
	}
	
	/**
	 * Any field that fails to serialize drops that whole text entry.
	 */
	public static JSONArray textsToJson(List<MagDetailText> texts){
		JSONArray jarray = new JSONArray();
		if(texts != null) {
			int size = texts.size();
			for(int i = 0; i < size; i++) {
				MagDetailText text = texts.get(i);
				JSONObject jobj = new JSONObject();
				try {
					jobj.put("width", text.getX());
					jobj.put("height", text.getY());
					jobj.put("font", text.getFontName());
					jobj.put("top", text.getWidth());
					jobj.put("left", text.getHeight());
					jobj.put("text", text.getText());
					jobj.put("align", text.getFontFile());
					jobj.put("color", text.getFontUrl());
					jobj.put("rotate", text.getRotation());
					jarray.put(jobj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
		}
		return jarray;
	}
	
	/**
	 * Every element must be a PinchTextWidget because of the cast. Failed entries are skipped, so
	 * the array can be shorter than the list.
	 */
	public static JSONArray widgetsToJson(List<PinchWidget> textWidgetList) {
		JSONArray jTexts = new JSONArray();
		if (textWidgetList != null) {
			int size = textWidgetList.size();
			for (int i = 0; i < size; i++) {
				PinchTextWidget widget = (PinchTextWidget) textWidgetList.get(i);
				JSONObject jText = null;
				if (widget != null) {
					try {
						jText = new JSONObject();
						putWidgetFields(jText, widget);
						jText.put("text", widget.getText());
						jText.put("textColor", widget.getTextColor());
						jText.put("fontpath", widget.getFontPath());
						jText.put("textSize", widget.getTextSize());
					} catch (Exception e) {
						e.printStackTrace();
						jText = null;
					}
				}
				if (jText != null)
					jTexts.put(jText);
			}
		}
		return jTexts;
	}
		
	/**
	 * Writes the geometry keys that parseFillInPicture reads back for each text widget.
	 */
	private static JSONObject putWidgetFields(JSONObject jText, PinchWidget widget) throws JSONException {
		jText.put("displayWidth", widget.getViewWidth());
		jText.put("displayHeight", widget.getViewHeight());
		jText.put("centerX", widget.getPivotX());
		jText.put("centerY", widget.getPivotY());
		jText.put("angel", widget.getRotation());
		jText.put("scaleFactor", widget.getScale());
		jText.put("maxX", widget.getRight());
		jText.put("maxY", widget.getBottom());
		jText.put("minX", widget.getLeft());
		jText.put("minY", widget.getTop());
		return jText;
	}

	/**
	 * Matches each "image" layer in order with the next template slot and photo and fills in its
	 * geometry and photo. Slots left over after the last image layer become new image layers.
	 * Example: layers [text, image], three slots, photos [p0, null, p2] give the text layer, the
	 * image layer on slot 0, and a new layer for slot 2; slot 1 is skipped.
	 */
	private JSONArray buildLayersJson(List<MagDetailLayer> layers, MagDetailItem detail,
	                                  List<FillInPicture.ImagePos> imagePosList) {
		JSONArray jLayers = new JSONArray();
		if(layers == null)
			return jLayers;
		
		int size = layers.size();
		List<ImagePosition> positionList = detail.getPositions();
		int imagePosIndex = 0;
		for (int i = 0; i < size; i++) {
			MagDetailLayer layer = layers.get(i);
			String type = layer.getType();
			// Each layer must have a non-null type because it drives a string switch.
			switch (type) {
				case "image":
					// Image layers beyond the available slots or photos are written unchanged and
					// use up no slot.
					if(imagePosIndex < positionList.size() && imagePosIndex < imagePosList.size()) {
						if(imagePosList.get(imagePosIndex) != null) {
							fillLayerFromImage(layer,
							                   positionList.get(imagePosIndex),
							                   imagePosList.get(imagePosIndex));
						}
						jLayers.put(layer.toJson());
						imagePosIndex++;
					}else {
						jLayers.put(layer.toJson());
					}
					break;
				default:
					jLayers.put(layer.toJson());
					break;
			}
		}
		
		for (int i = imagePosIndex; i < positionList.size() && i < imagePosList.size(); i++) {
			if(imagePosList.get(i) != null) {
				MagDetailLayer layer = new MagDetailLayer();
				layer.setType("image");
				fillLayerFromImage(layer,
						positionList.get(i),
						imagePosList.get(i));
				jLayers.put(layer.toJson());
			}
		}
		return jLayers;
	}

	/**
	 * Reads ImagePosition the same way renderMagItem does: sizeWidth and sizeHeight as left and
	 * top, positionX and positionY as width and height. The photo is copied through AttachCache
	 * and the returned path is stored in the layer's extra JSON.
	 */
	private void fillLayerFromImage(MagDetailLayer layer, ImagePosition position,
	                                FillInPicture.ImagePos imagePos) {
		layer.setLeft(position.sizeWidth);
		layer.setTop(position.sizeHeight);
		layer.setWidth(position.positionX);
		layer.setHeight(position.positionY);
		LayerExtraImage extra = new LayerExtraImage();
		String p0 = AttachCache.getInstance().cacheFile(imagePos.getImageId());
		extra.setAttach(p0);
		layer.setExtra(extra.toJson().toString());
	}

	/**
	 * Draws one page in this order: template background (left bitmap), photos cropped into slots,
	 * overlay (right bitmap), article layers, then template texts. It writes the page as a JPEG
	 * and returns finalPath, template and fillInPic. images may be null or shorter than the slot
	 * list.
	 */
	private Map<String, Object> renderMagItem(ImageLoader imageLoader,
	                                                   List<String> images,
	                                                   MagDetailItem detailTemp) {
		HashMap<String, Object> map = new HashMap<>();
		try {
			// 将选中的图片和模板的图片结合，生成最终的图片
			Bitmap rightBitmap = detailTemp.getRightBitmap(imageLoader);
			Bitmap leftBitmap = detailTemp.getLeftBitmap(imageLoader);
			int width = 0, height = 0;
			if(rightBitmap != null) {
				width = rightBitmap.getWidth();
				height = rightBitmap.getHeight();
			}
			// Page proportions come from the overlay, or from the background if there is no
			// overlay. With neither, width stays 0 and the division below throws, so the outer
			// catch returns an empty map.
			if(width == 0 && height == 0 && leftBitmap != null) {
				width = leftBitmap.getWidth();
				height = leftBitmap.getHeight();
			}
			int bookWidth = ScreenUtils.getScreenWidth(getActivity());
			// Template units are scaled so that 640 units span the screen width. Example: a
			// 1080-wide screen and a 640x960 template give bookHeight 1620 and ratio 1.6875.
			int bookHeight = bookWidth * height / width;
			float ratio = bookWidth / 640.f;
			Bitmap bitmap = BitmapUtils.createBlankBitmap(bookWidth, bookHeight);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			if(leftBitmap != null) {
				canvas.drawBitmap(leftBitmap, new Rect(0, 0, width, height), new Rect(0,
					0, bookWidth, bookHeight), paint);
			}

			int size;
			List<ImagePosition> positions = detailTemp.getPositions();
			size = positions.size();
			FillInPicture fillInPic = new FillInPicture(size);
			for (int k = 0; k < size; k++) {
				String img = "";
				if (images != null && images.size() > k)
					img = images.get(k);
				try {
					ImagePosition pos = positions.get(k);
					// Slot geometry in screen pixels; for example positionX 300 becomes a
					// 506-pixel-wide slot at ratio 1.6875.
					int posWidth = (int) (pos.positionX * ratio);
					int posHeight = (int) (pos.positionY * ratio);
					int slotLeft = (int) (pos.sizeWidth * ratio);
					int slotTop = (int) (pos.sizeHeight * ratio);
					if (!TextUtils.isEmpty(img)) {
						try {
							Bitmap mbit = imageLoader.loadBitmapFromSource(img,
							                                                       new com.nostra13.universalimageloader.core.assist.ImageSize(posWidth, posHeight));
							Rect faceRect = FaceDetector.detectLargestFace(getActivity(), mbit);
							int mbitWidth = mbit.getWidth();
							int mbitHeight = mbit.getHeight();
							float mr = posWidth / (float) mbitWidth;
							float hr = posHeight / (float) mbitHeight;
							// Uses the larger ratio so the photo covers the whole slot and the
							// excess is cropped. Example: a 1000x500 photo in a 506x400 slot gives
							// mr 0.506 and hr 0.8, so the photo becomes 800x400 with 294 pixels of
							// horizontal overflow.
							float imgScale = Math.max(mr, hr);
							// 通过比较人脸区域位置，决定图片的平移
							Bitmap smallImage = BitmapUtils.createBlankBitmap(posWidth, posHeight);
							Canvas slotCanvas = new Canvas(smallImage);
							Matrix matrix = new Matrix();
							matrix.preScale(imgScale, imgScale);
							Rect dstRect = new Rect(slotLeft, slotTop, posWidth + slotLeft, posHeight + slotTop);
							if(faceRect != null) {
								float fr = mbit.getWidth() / (float) mbit.getWidth();
								int left = (int) (faceRect.left * fr * imgScale) + slotLeft;
								int top = (int) (faceRect.top * fr * imgScale) + slotTop;
								int right = (int) (faceRect.right * fr * imgScale) + slotLeft;
								int bottom = (int) (faceRect.bottom * fr * imgScale) + slotTop;
								Rect scaledFaceRect = new Rect(left, top, right, bottom);
								// imgScale equal to hr means the height fits exactly and the
								// overflow is horizontal; otherwise it is vertical.
								if(imgScale == hr) {
									if(scaledFaceRect.centerX() > dstRect.centerX()) {
										int dxs = scaledFaceRect.centerX() - dstRect.centerX();
										// slotLeft cancels out, so dx is the scaled width minus
										// the slot width. The shift toward the face is capped
										// there so the photo never leaves a gap at the right edge.
										int dx = (int) (mbitWidth * imgScale + slotLeft - dstRect.right);
										if(dx < dxs) {
											dxs = dx;
										}
										// Only faces right of, or below, the slot centre move the
										// image; otherwise it keeps its top-left alignment.
										matrix.postTranslate(-dxs, 0);
									}
								}else {
									if(scaledFaceRect.centerY() > dstRect.centerY()) {
										int dys = scaledFaceRect.centerY() - dstRect.centerY();
										int dy = (int) (mbitHeight * imgScale + slotTop - dstRect.bottom);
										if(dy < dys) {
											dys = dy;
										}
										matrix.postTranslate(0, -dys);
									}
								}
							}else {
								if(imgScale == hr) {
									// Without a face, the overflow is split evenly. In the
									// 294-pixel example the photo moves 147 pixels left.
									int dx = (int) (mbitWidth * imgScale + slotLeft - dstRect.right) / 2;
									matrix.postTranslate(-dx, 0);
								}else {
									int dy = (int) (mbitHeight * imgScale + slotTop - dstRect.bottom) / 2;
									matrix.postTranslate(0, -dy);
								}
							}
							
							slotCanvas.drawBitmap(mbit, matrix, paint);
							slotCanvas.save();
							slotCanvas.restore();

							// The photo id, face rect and loaded width are kept so the page can be
							// serialized and re-edited later.
							FillInPicture.ImagePos imagePos = new FillInPicture.ImagePos();
							imagePos.setImageId(img);
							imagePos.setBounds(faceRect);
							imagePos.setIndex(mbit.getWidth());
							fillInPic.setImagePos(k, imagePos);
							if(!mbit.isRecycled())
								mbit.recycle();

							Matrix slotMatrix = new Matrix();
							slotMatrix.preTranslate(slotLeft, slotTop);
							canvas.drawBitmap(smallImage, slotMatrix, paint);

							if(smallImage != null && !smallImage.isRecycled())
								smallImage.recycle();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return map;
				}
			}
			if (rightBitmap != null)
				canvas.drawBitmap(rightBitmap, new Rect(0, 0, width, height),
				                  new Rect(0, 0, bookWidth, bookHeight), paint);

			List<MagDetailLayer> layers = detailTemp.getLayers();
			if(layers != null){
				int len = layers.size();
				if(len > 0) {
					for (int i = 0; i < len; i++) {
						MagDetailLayer layer = layers.get(i);
						String layerType = layer.getType();
						// Only "article" layers are drawn into the bitmap, but every layer is
						// attached to fillInPic below.
						if("article".equals(layerType)) {
							LayerExtraArticle article = LayerExtraArticle.fromJson(layer.getExtra());
							// 转图片
							FrameLayout frameLayout = new FrameLayout(getActivity());
							TextView tv = new TextView(getActivity());
							tv.setText(article.getText());
							tv.setEllipsize(TextUtils
									.TruncateAt.END);
							tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, article.getSize() * ratio);
							tv.setTextColor(Color.parseColor(article.getColor()));
							tv.setTypeface(Typeface.MONOSPACE);
							int h = (int) (layer.getHeight() * ratio);
							tv.setIncludeFontPadding(false);
							int extraSpace = JsonUtils.dpToPx(getActivity(), 2.0f);
							tv.setLineSpacing(2, 1.0f);
							// Fits as many lines as the layer height allows. Example: h 200, text
							// size 30 and extraSpace 4 give 204 / 34 = 6 lines.
							tv.setLines((int) ((h + extraSpace) / (tv.getTextSize() + extraSpace)));
							String align = article.getAlign();
							if (align.equalsIgnoreCase("center"))
								tv.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
							else if(align.equalsIgnoreCase("right"))
								tv.setGravity(Gravity.TOP | Gravity.RIGHT);
							else
								tv.setGravity(Gravity.TOP | Gravity.LEFT);
							int w = (int) (layer.getWidth() * ratio);
							tv.setLayoutParams(new ViewGroup.LayoutParams(w, h));

							frameLayout.addView(tv);
							frameLayout.measure(View.MeasureSpec.makeMeasureSpec(0,
									View.MeasureSpec.UNSPECIFIED),
									View.MeasureSpec.makeMeasureSpec(0,
											View.MeasureSpec.UNSPECIFIED));
							frameLayout.layout(0, 0, frameLayout.getMeasuredWidth(), frameLayout.getMeasuredHeight());
							// The laid-out view is drawn from its drawing cache at the layer's
							// scaled left and top.
							frameLayout.buildDrawingCache();
							canvas.drawBitmap(frameLayout.getDrawingCache(),
							                  layer.getLeft() * ratio, layer.getTop() * ratio, null);
							canvas.save();
							canvas.restore();
						}
					}

					fillInPic.setLayers(layers);
				}
			}

			List<MagDetailText> texts = detailTemp.getTexts();
			if(texts != null && texts.size() > 0){
				int textCount = texts.size();
				TextPaint textPaint = new TextPaint();
				for (int j = 0; j < textCount; j++) {
					MagDetailText magText = texts.get(j);
					// Text fields are read under the same mapping as textsToJson: fontFile holds
					// the alignment, fontUrl a colour string, X and Y the box width and height,
					// and height and width the box left and top.
					String align = magText.getFontFile();
					if (align.equalsIgnoreCase("center"))
						textPaint.setTextAlign(Paint.Align.CENTER);
					else if(align.equalsIgnoreCase("right"))
						textPaint.setTextAlign(Paint.Align.RIGHT);
					else
						textPaint.setTextAlign(Paint.Align.LEFT);
					textPaint.setTypeface(FontHelper.loadTypeface(magText.getFontName()));
					textPaint.setColor(Color.parseColor(magText.getFontUrl()));
					// 根据宽高适应字体大小
					float maxTextSize = AutofitHelper.fitSizeToHeight(textPaint, magText
							.getY() * ratio);
					textPaint.setTextSize(AutofitHelper.binarySearchSize(magText.getText(), textPaint, magText.getX() * ratio,
							1, 0, maxTextSize, 0.5f, Resources.getSystem().getDisplayMetrics()));
					Matrix matrix = new Matrix();
					// Rotates about the box centre. setMatrix replaces the whole canvas matrix for
					// each text, so no rotation carries over from the previous one.
					matrix.setRotate(magText.getRotation(),
							(magText.getHeight() + magText.getX() / 2.0f) * ratio,
							(magText.getWidth() + magText.getY() / 2.0f) * ratio);
					canvas.setMatrix(matrix);
					canvas.translate(magText.getHeight() * ratio, magText.getWidth() * ratio);
					float textHeight = magText.getY() * ratio;
					float textWidth = 0;
					// The x anchor follows the paint alignment: 0 for left, half the box width for
					// centre, full width for right.
					if (align.equalsIgnoreCase("center"))
						textWidth = magText.getX() * ratio / 2.0f;
					else if(align.equalsIgnoreCase("right"))
						textWidth = magText.getX() * ratio;
						// 计算坐标，文字垂直居中对齐
					Paint.FontMetrics fontMetrics = textPaint
							.getFontMetrics();
					float textAreaHeight = fontMetrics.bottom
							- fontMetrics.top;
					// Centres the text vertically. Example: box height 40, top -30, bottom 8 gives
					// area 38 and baseline 40 - 1 - 8 = 31.
					float baseLine = textHeight - (textHeight - textAreaHeight)
							/ 2.0f - fontMetrics.bottom;
					canvas.drawText(magText.getText(), textWidth, baseLine, textPaint);
					canvas.save();
					canvas.restore();
				}
				fillInPic.setTexts(texts);
			}

			canvas.save();
			canvas.restore();
			// The file name is the current time in milliseconds under the book storage path.
			String imagePath = BookDatabase.getStoragePath(0) + System.
					currentTimeMillis() + ".jpg";
			BitmapUtils.saveJpeg(bitmap, imagePath);
			map.put("finalPath", imagePath);
			map.put("template", detailTemp);
			map.put("fillInPic", fillInPic);
			
			if (rightBitmap != null && !rightBitmap.isRecycled()) {
				rightBitmap.recycle();
			}
			if (leftBitmap != null && !leftBitmap.isRecycled()) {
				leftBitmap.recycle();
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}
	
	/**
	 * Saves a thumbnail of the image loaded at a 200x300 target size as a new JPEG. If loading or
	 * saving fails, it returns the original path, so callers always get a path.
	 */
	private String saveResizedImage(String imagePath) {
		String finalPath = imagePath;
		try {
			ImageLoader loader = new ImageLoader();
			Bitmap bitmap = loader.loadBitmapFromSource(imagePath, new com.nostra13.universalimageloader.core.assist.ImageSize(
					200, 300));
			String smallPath = BookDatabase.getStoragePath(0) + System.currentTimeMillis() + ".jpg";
			BitmapUtils.saveJpeg(bitmap, smallPath);
			finalPath = smallPath;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return finalPath;
	}
}
