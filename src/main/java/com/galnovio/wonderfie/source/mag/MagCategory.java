/*
 * Describes a magazine category as a TemplateObject. parseData fills its fields from the inherited
 * rowData map, and the getName and setName overrides keep the name in categoryName. The template
 * hooks return 0 and null, so it has no download path of its own. Parceling writes key, the
 * inherited type and seq, the name and byIndex, in that order.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.template.object.TemplateObject;

public class MagCategory extends TemplateObject implements Parcelable {
    int key;
    String categoryName;
    int byIndex;

    @Override
    public int getTempType() {
        return 0;
    }

    @Override
    public String getTempTypeName() {
        return null;
    }

    @Override
    public String dlBasePath() {
        return null;
    }

    public int getByIndex() {
        return byIndex;
    }

    @Override
    public String getName() {
        return categoryName;
    }

    @Override
    public void parseData() {
        key = JsonUtils.getInt(rowData, "key", 0);
        // The category sequence goes into the inherited seq field, read from "CategorySeq". Absent
        // numbers default to 0 and an absent name to "".
        seq = JsonUtils.getInt(rowData, "CategorySeq", 0);
        categoryName = JsonUtils.getString(rowData, "name", "");
        byIndex = JsonUtils.getInt(rowData, "byIndex", 0);
    }

    public void setByIndex(int byIndex) {
        this.byIndex = byIndex;
    }

    @Override
    public void setName(String name) {
        this.categoryName = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads these five values in exactly this order. rowData is
        // not written, so a restored object holds only these fields.
        dest.writeInt(this.key);
        dest.writeInt(this.type);
        dest.writeInt(this.seq);
        dest.writeString(this.categoryName);
        dest.writeInt(this.byIndex);
    }

    public MagCategory() {
    }

    private MagCategory(Parcel in) {
        this.key = in.readInt();
        this.type = in.readInt();
        this.seq = in.readInt();
        this.categoryName = in.readString();
        this.byIndex = in.readInt();
    }

    public static final Creator<MagCategory> CREATOR = new Creator<MagCategory>() {
        @Override
        public MagCategory createFromParcel(Parcel source) {
            return new MagCategory(source);
        }

        @Override
        public MagCategory[] newArray(int size) {
            return new MagCategory[size];
        }
    };
}
