/*
 * Represents one positioned layer on a magazine page: a type string, a box given by width, height,
 * top and left, and an extra string. It converts to and from JSON objects using the keys "type",
 * "w", "h", "t", "l" and "Extra". It also builds lists from JSON arrays and parcels its six fields
 * in a fixed order.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagDetailLayer implements Parcelable {
    private String type;
    private int width;
    private int height;
    private int top;
    private int left;
    private String extra;

    public MagDetailLayer() {
    }

    /**
     * A null object yields null. Keys are read strictly in the order type, w, h, t, l, Extra, and
     * the first missing or mistyped key ends parsing silently. Fields read before it keep their
     * values, and the rest stay null or 0. For example, an object without "t" gives a layer with
     * type, width and height set, top and left 0, and extra null.
     */
    public static MagDetailLayer fromJson(JSONObject json) {
        MagDetailLayer layer = null;
        if (json != null) {
            layer = new MagDetailLayer();
            try {
                layer.type = json.getString("type");
                layer.width = json.getInt("w");
                layer.height = json.getInt("h");
                layer.top = json.getInt("t");
                layer.left = json.getInt("l");
                layer.extra = json.getString("Extra");
            } catch (JSONException e) {
            }
        }

        return layer;
    }

    /**
     * Keeps the array order. An element that is not a JSON object is logged and skipped, so the
     * list can be shorter than the array. An empty array gives an empty list.
     */
    public static List<MagDetailLayer> listFromJson(JSONArray array) {
        List<MagDetailLayer> list = new ArrayList<MagDetailLayer>();
        int length = array.length();
        for (int i = 0; i < length; i++) {
            try {
                list.add(fromJson(array.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Writes the same keys that fromJson reads, each in its own try. A null type or extra is
     * omitted, and reading that output back stops at the omitted key.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
        } catch (JSONException e) {
        }
        try {
            jsonObject.put("w", width);
        } catch (JSONException e) {
        }
        try {
            jsonObject.put("h", height);
        } catch (JSONException e) {
        }
        try {
            jsonObject.put("t", top);
        } catch (JSONException e) {
        }
        try {
            jsonObject.put("l", left);
        } catch (JSONException e) {
        }
        try {
            jsonObject.put("Extra", extra);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The protected Parcel constructor reads these fields in the same order: type, width, height,
     * top, left, extra.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.type);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.top);
        dest.writeInt(this.left);
        dest.writeString(this.extra);
    }

    protected MagDetailLayer(Parcel in) {
        this.type = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.top = in.readInt();
        this.left = in.readInt();
        this.extra = in.readString();
    }

    public static final Creator<MagDetailLayer> CREATOR = new Creator<MagDetailLayer>() {
        @Override
        public MagDetailLayer createFromParcel(Parcel source) {
            return new MagDetailLayer(source);
        }

        @Override
        public MagDetailLayer[] newArray(int size) {
            return new MagDetailLayer[size];
        }
    };
}
