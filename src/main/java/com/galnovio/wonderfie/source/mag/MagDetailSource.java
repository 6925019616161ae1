/*
 * Builds magazine page items and the magazine list from a JSON asset named "magazine", parsed once
 * and kept in a static cache. In the asset, "magList" maps each magazine seq to arrays of page
 * numbers under "cover" and "inside", and "magDetailList" maps each page number to its drawable
 * names, photo positions and optional texts and layers. loadItems picks one magazine or, for seq
 * -9999, every magazine; parseItemsForType chooses cover pages, inside pages or both; parseItem
 * resolves one page into a MagDetailItem through createItem. JSON lookup failures are printed and
 * become null results rather than exceptions.
 */
package com.galnovio.wonderfie.source.mag;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.AssetReader;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagDetailSource {

    /**
     * Parsed "magazine" asset, filled lazily by loadMagazineJson and shared by every static method
     * here.
     */
    private static JSONObject cache;

    /**
     * -9999 is the same page number that getDetailItem maps back to this item, so a blank page
     * round-trips without touching the asset.
     */
    public static MagDetailItem getBlankItem() {
        int thumb = R.drawable.blank_1_s;
        int bg = R.drawable.blank_1;

        return createItem(-9999, thumb, bg, 0, defaultPositions(), null, null);
    }

    /**
     * Resource ids arrive boxed as Objects: the thumbnail becomes cover, the background leftImage
     * and the front image rightImage. Null texts or layers leave the item's own default values in
     * place.
     */
    private static MagDetailItem createItem(int index, Object o, Object o1, Object o2, List<ImagePosition> positions, List<MagDetailText> texts, List<MagDetailLayer> layers) {
        MagDetailItem itemObject = new MagDetailItem();
        itemObject.mode = 1;
        itemObject.pageNumber = index;
        itemObject.cover = o;
        itemObject.leftImage = o1;
        itemObject.rightImage = o2;
        itemObject.positions = positions;
        if (texts != null) {
            itemObject.texts = texts;
        }
        if (layers != null) {
            itemObject.layers = layers;
        }

        return itemObject;
    }

    public static List<MagDetailItem> getCoverItems(int typeIndex) {
        return loadItems(typeIndex, 1);
    }

    /**
     * Returns null when the page number has no entry in "magDetailList" or the entry lacks a
     * required key.
     */
    public static MagDetailItem getDetailItem(int index) {
        if (index == -9999) {
            return getBlankItem();
        }

        try {
            cache = loadMagazineJson();
            JSONObject json = cache.getJSONObject("magDetailList");

            return parseItem(index, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static List<MagDetailItem> getInsideItems(int typeIndex) {
        return loadItems(typeIndex, 2);
    }

    public static List<MagDetailItem> getAllItems(int typeIndex) {
        return loadItems(typeIndex, 0);
    }

    /**
     * The first entry is the local free-combination magazine with seq -9999; the rest follow the
     * key order of "magList", each with its seq parsed from the key and its drawable looked up by
     * name. A JSONException keeps whatever entries were added before it.
     */
    public static List<TemplateObject> getMagazineList() {
        List<TemplateObject> list = new ArrayList<>();

        String name = WFApp.getInstance().getString(R.string.wf_source_magazine_freecomb);
        int img = R.drawable.mgz_freecomb;
        Magazine item = new Magazine();
        item.setSeq(-9999);
        item.setType(TemplateObject.TYPE_LOCAL);
        item.setName(name);
        item.setImg(img);
        list.add(item);

        if (list.size() == 1) {
            try {
                cache = loadMagazineJson();
                JSONObject json = cache.getJSONObject("magList");
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String seq = keys.next();
                    JSONObject magJson = json.getJSONObject(seq);
                    name = magJson.getString("name");
                    img = WFApp.getInstance().getResourceId("drawable", magJson.getString("img"));
                    item = new Magazine();
                    item.setSeq(Integer.valueOf(seq));
                    item.setType(TemplateObject.TYPE_LOCAL);
                    item.setName(name);
                    item.setImg(img);
                    list.add(item);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Single position used when a page lists none; the 640 and 960 values match the 640 by 960
     * thumbnail ratio used in MagazineGridAdapter.
     */
    private static List<ImagePosition> defaultPositions() {
        List<ImagePosition> list = new ArrayList<>();
        ImagePosition item = new ImagePosition();
        item.positionY = 960;
        item.positionX = 640;
        item.sizeWidth = 0;
        item.sizeHeight = 0;
        list.add(item);

        return list;
    }

    /**
     * flag 0 returns cover and inside pages, 1 only cover, 2 only inside. typeIndex -9999 gathers
     * pages of every magazine in "magList" order; any other typeIndex that is not a key of
     * "magList" returns null, not an empty list.
     */
    private static List<MagDetailItem> loadItems(int typeIndex, int flag) {
        List<MagDetailItem> list = null;
        try {
            if (typeIndex == -9999) {
                list = new ArrayList<>();
            }

            // Only true when typeIndex is -9999, because list stays null otherwise.
            if (list != null && list.size() == 0) {
                // 所有类型的图
                cache = loadMagazineJson();
                JSONObject magList = cache.getJSONObject("magList");
                JSONObject json = cache.getJSONObject("magDetailList");

                Iterator<String> keySet = magList.keys();
                while (keySet.hasNext()) {
                    String key = keySet.next();
                    JSONObject item = magList.getJSONObject(key);

                    list.addAll(parseItemsForType(item, json, flag));
                }
            } else {
                cache = loadMagazineJson();

                if (cache.getJSONObject("magList").has("" + typeIndex)) {
                    JSONObject json = cache.getJSONObject("magDetailList");
                    list = new ArrayList<>();

                    list.addAll(parseItemsForType(cache.getJSONObject("magList").getJSONObject("" + typeIndex), json, flag));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return list;
    }

    private static List<MagDetailItem> parseItemsForType(JSONObject magList, JSONObject detailItem, int flag) throws JSONException {
        List<MagDetailItem> list = new ArrayList<>();

        // When both are requested, cover pages always come before inside pages.
        if (flag == 0 || flag == 1) {
            JSONArray cover = magList.getJSONArray("cover");
            list.addAll(parseItems(cover, detailItem));
        }

        if (flag == 0 || flag == 2) {
            JSONArray inside = magList.getJSONArray("inside");
            list.addAll(parseItems(inside, detailItem));
        }

        return list;
    }

    private static List<MagDetailItem> parseItems(JSONArray array, JSONObject detailList) throws JSONException {
        List<MagDetailItem> list = new ArrayList<>();

        int len = array.length();
        for (int i = 0; i < len; i++) {
            // Each array entry is a page number looked up in the detail map; a missing number
            // throws and aborts the whole load.
            MagDetailItem item = parseItem(array.getInt(i), detailList);
            list.add(item);
        }

        return list;
    }

    private static MagDetailItem parseItem(int index, JSONObject detailList) throws JSONException {
        JSONObject item = detailList.getJSONObject("" + index);
        int thumb = WFApp.getInstance().getResourceId("drawable", item.getString("thumb"));
        int bg = WFApp.getInstance().getResourceId("drawable", item.getString("img_bg"));
        int img = WFApp.getInstance().getResourceId("drawable", item.getString("img_front"));
        List<ImagePosition> postions;
        // getJSONArray throws when "postions" is absent, so the key is required; an empty array
        // falls back to defaultPositions.
        JSONArray array = item.getJSONArray("postions");
        if (array != null && array.length() != 0) {
            postions = new ArrayList<>();

            int len = array.length();
            for (int j = 0; j < len; j++) {
                JSONObject postion = array.getJSONObject(j);
                int height = postion.getInt("height");
                int width = postion.getInt("width");
                int left = postion.getInt("left");
                int top = postion.getInt("top");
                ImagePosition position = new ImagePosition();
                // The stored keys map crosswise onto the position fields: height into positionY,
                // width into positionX, left into sizeWidth and top into sizeHeight.
                position.positionY = height;
                position.positionX = width;
                position.sizeWidth = left;
                position.sizeHeight = top;
                postions.add(position);
            }
        } else {
            postions = defaultPositions();
        }

        List<MagDetailText> texts = null;
        // texts and layers are optional and stored as JSON strings rather than nested arrays,
        // hence getString followed by the MagDetail parsers.
        if (item.has("texts")) {
            texts = MagDetail.parseTexts(item.getString("texts"));
        }

        List<MagDetailLayer> layers = null;
        if (item.has("layers")) {
            layers = MagDetail.parseLayers(item.getString("layers"));
        }

        return createItem(index, thumb, bg, img, postions, texts, layers);
    }

    /**
     * A failed parse throws and leaves cache null, so the next call reads the asset again.
     */
    private static JSONObject loadMagazineJson() throws JSONException {
        if (cache == null) {
            String json = AssetReader.readAsset("magazine");

            cache = new JSONObject(json);
        }

        return cache;
    }
}
