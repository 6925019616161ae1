/*
 * Holds the text settings of an article layer: the text, its size, alignment, text color and
 * background color. fromJson fills it from a JSON string and supplies defaults for absent keys,
 * and toJson writes the same five keys back. The Parcelable pair carries it between components,
 * using one fixed field order.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.image.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerExtraArticle implements Parcelable {
    private String text;
    private int size;
    private String align;
    private String color;
    private String bgcolor;

    public LayerExtraArticle() {
    }

    /**
     * Absent keys get defaults, so {"text":"Hi"} yields size 11 with centered black text on white.
     * If the string is not valid JSON, the exception is logged and the object comes back with null
     * strings and size 0, not the defaults.
     */
    public static LayerExtraArticle fromJson(String json) {
        LayerExtraArticle article = new LayerExtraArticle();
        try {
            JSONObject jsonObject = new JSONObject(json);
            article.text = JsonUtils.getString(jsonObject, "text", "");
            article.size = JsonUtils.getInt(jsonObject, "size", 11);
            article.align = JsonUtils.getString(jsonObject, "align", "center");
            article.color = JsonUtils.getString(jsonObject, "color", "#000000");
            article.bgcolor = JsonUtils.getString(jsonObject, "bgcolor", "#ffffff");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return article;
    }

    /**
     * Each put sits in its own try, so one failure does not drop the other keys. A null field is
     * left out, because JSONObject.put removes the key for a null value, and fromJson then
     * restores that key's default.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("text", text);
        } catch (JSONException e) {
        }
        try {
            jsonObject.put("size", size);
        } catch (JSONException e) {
        }
        try {
            jsonObject.put("align", align);
        } catch (JSONException e) {
        }
        try {
            jsonObject.put("color", color);
        } catch (JSONException e) {
        }
        try {
            jsonObject.put("bgcolor", bgcolor);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public String getBgcolor() {
        return bgcolor;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeToParcel and the protected Parcel constructor must use the same order: text, size,
     * align, color, bgcolor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
        dest.writeInt(this.size);
        dest.writeString(this.align);
        dest.writeString(this.color);
        dest.writeString(this.bgcolor);
    }

    protected LayerExtraArticle(Parcel in) {
        this.text = in.readString();
        this.size = in.readInt();
        this.align = in.readString();
        this.color = in.readString();
        this.bgcolor = in.readString();
    }

    public static final Parcelable.Creator<LayerExtraArticle> CREATOR = new Parcelable.Creator<LayerExtraArticle>() {
        @Override
        public LayerExtraArticle createFromParcel(Parcel source) {
            return new LayerExtraArticle(source);
        }

        @Override
        public LayerExtraArticle[] newArray(int size) {
            return new LayerExtraArticle[size];
        }
    };
}
