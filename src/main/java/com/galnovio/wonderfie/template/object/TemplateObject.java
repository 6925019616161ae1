/*
 * Base class for parcelable templates. Each template has a name, a sequence number, a local or
 * server type and a raw row map. Subclasses supply the download path, the type code and name, and
 * their own parsing in parseData. Static helpers convert lists of ImagePosition to and from JSON
 * arrays. Both helpers use the keys "w", "h", "l" and "t" with the same field mapping, so values
 * survive a round trip unless a size was negative.
 */
package com.galnovio.wonderfie.template.object;

import android.os.Parcelable;
import android.text.TextUtils;

import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.storage.DownloadQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class TemplateObject implements Parcelable {
    /**
     * These constants are fully qualified class names held as strings.
     */
    public static final String SCENE = "com.galnovio.wonderfie.source.scene.Scene";
    public static final String MAGAZINE = "com.galnovio.wonderfie.source.mag.Magazine";
    public static final String FONT = "com.galnovio.wonderfie.source.font.Font";
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_SERVER = 2;
    protected String name;
    protected int seq;
    /**
     * New objects count as server templates until setType says otherwise.
     */
    protected int type = TYPE_SERVER;
    /**
     * The raw row is stored and returned as the same map reference, with no copy made.
     */
    protected Map<String, Object> rowData;

    /**
     * A null or empty list gives an empty array. If an exception is thrown part way, the entries
     * already added are returned.
     */
    public static JSONArray parse2JsonArray(List<ImagePosition> imagePositionList) {
        JSONArray arr = new JSONArray();
        if (imagePositionList == null || imagePositionList.size() == 0) {
            return arr;
        }
        try {
            for (int i = 0, size = imagePositionList.size(); i < size; i++) {
                ImagePosition position = imagePositionList.get(i);
                JSONObject object = new JSONObject();
                // positionX goes to "w", positionY to "h", sizeWidth to "l" and sizeHeight to "t",
                // matching how parseImagePostion reads them back.
                object.put("w", position.positionX);
                object.put("h", position.positionY);
                object.put("l", position.sizeWidth);
                object.put("t", position.sizeHeight);
                arr.put(object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arr;
    }

    public static List<ImagePosition> parseImagePostion(String pos) {
        Log.logDebug(DownloadQuery.class, "pos:" + pos);
        // A null or empty string, or JSON that cannot be parsed, yields a new empty list; a list
        // that was partly built is discarded on error.
        if (!TextUtils.isEmpty(pos)) {
            try {
                JSONArray jsonArray = new JSONArray(pos);
                List<ImagePosition> list = new ArrayList<>();
                for (int i = 0, count = jsonArray.length(); i < count; i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    ImagePosition position = new ImagePosition();
                    // Missing keys become 0 through the default argument.
                    position.positionX = JsonUtils.getInt(object, "w", 0);
                    position.positionY = JsonUtils.getInt(object, "h", 0);
                    position.sizeWidth = JsonUtils.getInt(object, "l", 0);
                    // Only the sizes are clamped, to a floor of 0; negative positions are kept.
                    // For example, "l":-5 becomes sizeWidth 0.
                    if (position.sizeWidth < 0) {
                        position.sizeWidth = 0;
                    }
                    position.sizeHeight = JsonUtils.getInt(object, "t", 0);
                    if (position.sizeHeight < 0) {
                        position.sizeHeight = 0;
                    }
                    list.add(position);
                }
                return list;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new ArrayList<>();
    }

    abstract public String dlBasePath();

    public String getName() {
        return name;
    }

    public Map<String, Object> getRowData() {
        return rowData;
    }

    public int getSeq() {
        return seq;
    }

    abstract public int getTempType();

    abstract public String getTempTypeName();

    public int getType() {
        return type;
    }

    /**
     * Left abstract so each subclass fills its own fields from rowData.
     */
    abstract public void parseData();

    public void setName(String name) {
        this.name = name;
    }

    public void setRowData(Map<String, Object> rowData) {
        this.rowData = rowData;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setType(int type) {
        this.type = type;
    }
}
