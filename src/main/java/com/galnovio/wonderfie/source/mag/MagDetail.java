/*
 * Holds one magazine template's metadata and converts its layer and text lists to and from JSON
 * array strings. The parse methods turn a stored string into a list, returning null for an empty
 * string, an empty array or unparsable input. The matching ToJson methods write lists back into a
 * JSONArray. MagDetailSource calls parseTexts and parseLayers when it builds each page item.
 */
package com.galnovio.wonderfie.source.mag;

import android.text.TextUtils;

import com.galnovio.wonderfie.image.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MagDetail {

    String name;
    String title;
    long createTime;
    long modifyTime;
    String path;
    /**
     * Pages of the template; no method in this class fills or reads this list.
     */
    List<MagDetailItem> items;
    Map<String, Object> extras;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /** The default titles (config "DefaultTitles"), a JSON array as stored. */
    public String getTitle() {
        return title;
    }

    /**
     * Turns each layer into its own JSON through toJson; null or empty input gives an empty array.
     * If a layer throws, the loop stops and the layers added before it are returned.
     */
    public static JSONArray layersToJson(List<MagDetailLayer> layers) {
        JSONArray result = new JSONArray();

        if (layers == null || layers.size() == 0) {
            return result;
        }
        try {
            int size = layers.size();
            for (int i = 0; i < size; i++) {
                MagDetailLayer layer = layers.get(i);
                result.put(layer.toJson());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static JSONArray textsToJson(List<MagDetailText> texts) {
        JSONArray result = new JSONArray();

        if (texts == null || texts.size() == 0) {
            return result;
        }
        try {
            int size = texts.size();
            for (int i = 0; i < size; i++) {
                MagDetailText text = texts.get(i);

                // Each key pairs with the same field that parseTexts reads it into (for example
                // "width" holds x and "left" holds height), so a list written here and parsed back
                // keeps every field; change both methods together.
                JSONObject textJson = new JSONObject();
                textJson.put("width", text.x);
                textJson.put("height", text.y);
                textJson.put("left", text.height);
                textJson.put("top", text.width);
                textJson.put("text", text.text);
                textJson.put("font", text.fontName);
                textJson.put("size", text.align);
                textJson.put("align", text.fontFile);
                textJson.put("color", text.fontUrl);
                textJson.put("rotate", text.rotation);

                result.put(textJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Layers whose fromJson returns null are dropped, so the list can be shorter than the array.
     * Any exception, such as an element that is not an object, yields null instead of a partial
     * list.
     */
    public static List<MagDetailLayer> parseLayers(String layers) {
        if (!TextUtils.isEmpty(layers)) {
            try {
                JSONArray array = new JSONArray(layers);

                int len = array.length();
                if (len <= 0) {
                    return null;
                }

                List<MagDetailLayer> list = new ArrayList<>();
                for (int i = 0; i < len; i++) {
                    MagDetailLayer layer = MagDetailLayer.fromJson(array.getJSONObject(i));
                    if (layer != null) {
                        list.add(layer);
                    }
                }

                return list;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Missing keys fall back to 0 for numbers, an empty string for text fields and "center" for
     * fontFile. A malformed element makes the whole call return null.
     */
    public static List<MagDetailText> parseTexts(String texts) {
        if (!TextUtils.isEmpty(texts)) {
            try {
                JSONArray array = new JSONArray(texts);

                int len = array.length();
                if (len <= 0) {
                    return null;
                }

                List<MagDetailText> list = new ArrayList<>();

                for (int i = 0; i < len; i++) {
                    JSONObject textJson = array.getJSONObject(i);
                    MagDetailText textObj = new MagDetailText();
                    textObj.x = JsonUtils.getInt(textJson, "width", 0);
                    textObj.y = JsonUtils.getInt(textJson, "height", 0);
                    textObj.width = JsonUtils.getInt(textJson, "top", 0);
                    textObj.height = JsonUtils.getInt(textJson, "left", 0);
                    textObj.text = JsonUtils.getString(textJson, "text", "");
                    textObj.fontName = JsonUtils.getString(textJson, "font", "");
                    textObj.align = JsonUtils.getInt(textJson, "size", 0);
                    textObj.fontFile = JsonUtils.getString(textJson, "align", "center");
                    textObj.fontUrl = JsonUtils.getString(textJson, "color", "");
                    textObj.rotation = JsonUtils.getInt(textJson, "rotate", 0);

                    list.add(textObj);
                }

                return list;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
