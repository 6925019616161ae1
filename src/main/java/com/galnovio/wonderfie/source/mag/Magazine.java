/*
 * Describes a magazine as a TemplateObject. Its catalog fields are parsed from the inherited
 * rowData map, rebuilt into that map when it is absent, and carried through a Parcel. The fields
 * are key, seq, category, price, cover, byIndex and detail tick. The template type is 4, named
 * "magazine", and downloads go under FileStorage.magTempDir(). The cover is stored as a string but
 * handed out as an int whenever it parses as one.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.HashMap;
import java.util.Map;

public class Magazine extends TemplateObject implements Parcelable {
    int key;
    int categorySeq;
    float price;
    String imgCover;
    int byIndex;
    long detailTick;

    /**
     * These are public, mutable static strings. kSeq matches the "MagSeq" key that parseData and
     * getRowData use for seq.
     */
    public static String plugin = "wftpl";
    public static String op = "magList";
    public static String kSeq = "MagSeq";

    public Magazine() {
    }

    @Override
    public String dlBasePath() {
        return FileStorage.magTempDir();
    }

    public int getByIndex() {
        return byIndex;
    }

    public int getCategorySeq() {
        return categorySeq;
    }

    public long getDetailTick() {
        return detailTick;
    }

    /**
     * Returns an Integer when imgCover is a decimal number and the raw string otherwise. For
     * example, "12" gives 12, while "cover.png" comes back unchanged. A null imgCover also fails
     * parseInt and is returned as null.
     */
    public Object getImg() {
        try {
            int val = Integer.parseInt(imgCover);
            return val;
        } catch (NumberFormatException e) {
            return imgCover;
        }
    }

    public int getKey() {
        return key;
    }

    public float getPrice() {
        return price;
    }

    @Override
    public int getTempType() {
        return 4;
    }

    @Override
    public String getTempTypeName() {
        return "magazine";
    }

    @Override
    public Map<String, Object> getRowData() {
        // The map is built from the fields only when rowData is null, using the same keys
        // parseData reads, so calling parseData on it restores the same values. An existing map is
        // not rebuilt, so setter calls made after it exists are not reflected in it.
        if (rowData == null) {
            rowData = new HashMap<String, Object>();
            rowData.put("key", key);
            rowData.put("MagSeq", seq);
            rowData.put("CategorySeq", categorySeq);
            rowData.put("name", name);
            rowData.put("price", price);
            rowData.put("imgCover", imgCover);
            rowData.put("byIndex", byIndex);
            rowData.put("DetailTick", detailTick);
        }
        return super.getRowData();
    }

    @Override
    public void parseData() {
        // Missing numbers default to 0, and a missing name or cover to "".
        key = JsonUtils.getInt(rowData, "key", 0);
        seq = JsonUtils.getInt(rowData, "MagSeq", 0);
        categorySeq = JsonUtils.getInt(rowData, "CategorySeq", 0);
        name = JsonUtils.getString(rowData, "name", "");
        price = JsonUtils.getFloat(rowData, "price", 0.0F);
        imgCover = JsonUtils.getString(rowData, "imgCover", "");
        byIndex = JsonUtils.getInt(rowData, "byIndex", 0);
        detailTick = JsonUtils.getLong(rowData, "DetailTick", 0L);
    }

    public void setByIndex(int byIndex) {
        this.byIndex = byIndex;
    }

    public void setCategorySeq(int categorySeq) {
        this.categorySeq = categorySeq;
    }

    public void setDetailTick(long detailTick) {
        this.detailTick = detailTick;
    }

    /**
     * Stores any value as its string form, so setImg(12) followed by getImg() returns the Integer
     * 12.
     */
    public void setImg(Object img) {
        this.imgCover = String.valueOf(img);
    }

    public void setKey(int key) {
        this.key = key;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private Parcel constructor reads these nine values in exactly this order. The
        // inherited type and seq sit between key and categorySeq.
        dest.writeInt(this.key);
        dest.writeInt(this.type);
        dest.writeInt(this.seq);
        dest.writeInt(this.categorySeq);
        dest.writeString(this.name);
        dest.writeFloat(this.price);
        dest.writeString(this.imgCover);
        dest.writeInt(this.byIndex);
        dest.writeLong(this.detailTick);
    }

    private Magazine(Parcel in) {
        this.key = in.readInt();
        this.type = in.readInt();
        this.seq = in.readInt();
        this.categorySeq = in.readInt();
        this.name = in.readString();
        this.price = in.readFloat();
        this.imgCover = in.readString();
        this.byIndex = in.readInt();
        this.detailTick = in.readLong();
    }

    public static final Creator<Magazine> CREATOR = new Creator<Magazine>() {
        @Override
        public Magazine createFromParcel(Parcel source) {
            return new Magazine(source);
        }

        @Override
        public Magazine[] newArray(int size) {
            return new Magazine[size];
        }
    };
}
