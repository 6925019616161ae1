/*
 * Wraps a single attach string for an image layer. It is read from and written to JSON under the
 * key "attach" and passed through a Parcel as one string.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.image.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerExtraImage implements Parcelable {
    private String attach;

    public LayerExtraImage() {
    }

    /**
     * A missing key gives "". Malformed JSON is logged and leaves attach null.
     */
    public static LayerExtraImage fromJson(String json) {
        LayerExtraImage extra = new LayerExtraImage();
        try {
            JSONObject jsonObject = new JSONObject(json);
            extra.attach = JsonUtils.getString(jsonObject, "attach", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return extra;
    }

    /**
     * A null attach produces an empty object, because JSONObject.put drops the key for a null
     * value.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("attach", attach);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    public String getAttach() {
        return attach;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel holds just this one string, and the protected constructor reads it back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.attach);
    }

    protected LayerExtraImage(Parcel in) {
        this.attach = in.readString();
    }

    public static final Parcelable.Creator<LayerExtraImage> CREATOR = new Parcelable.Creator<LayerExtraImage>() {
        @Override
        public LayerExtraImage createFromParcel(Parcel source) {
            return new LayerExtraImage(source);
        }

        @Override
        public LayerExtraImage[] newArray(int size) {
            return new LayerExtraImage[size];
        }
    };
}
