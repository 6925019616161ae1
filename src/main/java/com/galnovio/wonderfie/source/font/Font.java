/*
 * Font entry in the template system: parseData fills its fields from a row map, getFinalPath
 * resolves where the font file lives, and Parcelable support carries it between components. Its
 * type code 5 and its op and plugin pair match the values InformChecker and FontHelper use for
 * fonts.
 */
package com.galnovio.wonderfie.source.font;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.template.object.TemplateObject;

public class Font extends TemplateObject implements Parcelable {
    public static String kSeq = "seq";
    public static String op = "fontList";
    public static String plugin = "wonderfie";

    public static final Creator<Font> CREATOR = new Creator<Font>() {

        @Override
        public Font createFromParcel(Parcel source) {
            return new Font(source);
        }

        @Override
        public Font[] newArray(int size) {
            return new Font[size];
        }
    };
    int byIndex;
    String file;
    long fsize;
    Object icon;

    public Font() {
    }

    public int getByIndex() {
        return this.byIndex;
    }

    public String getFile() {
        return this.file;
    }

    public String getFinalPath() {
        // Server fonts resolve to the cached download path of file under the font directory; other
        // fonts return file as is, which FontHelper.loadTypeface takes either as a file path or as
        // an asset font name.
        if (type == TYPE_SERVER) {
            return FileStorage.getUrlCachePath(FileStorage.fontDir(), this.getFile());
        }
        else {
            return getFile();
        }
    }

    public long getFsize() {
        return this.fsize;
    }

    public Object getIcon() {
        return this.icon;
    }

    @Override
    public void parseData() {
        // Missing keys give 0 or an empty string rather than null.
        this.seq = JsonUtils.getInt(rowData, "seq", 0);
        this.name = JsonUtils.getString(rowData, "name", "");
        this.icon = JsonUtils.getString(rowData, "icon", "");
        this.file = JsonUtils.getString(rowData, "file", "");
        this.fsize = JsonUtils.getInt(rowData, "fsize", 0);
        this.byIndex = JsonUtils.getInt(rowData, "byIndex", 0);
        Log.logDebug(Font.class, file + ":" + fsize);
    }

    public void setByIndex(int value) {
        this.byIndex = value;
    }

    public void setFile(String value) {
        this.file = value;
    }

    public void setFsize(long value) {
        this.fsize = value;
    }

    public void setIcon(Object icon) {
        this.icon = icon;
    }

    @Override
    public int getTempType() {
        return 5;
    }

    @Override
    public String getTempTypeName() {
        return "font";
    }

    @Override
    public String dlBasePath() {
        return FileStorage.fontDir();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the private Parcel constructor exactly; type goes first because
        // it decides how icon is encoded.
        dest.writeInt(type);
        dest.writeInt(seq);
        dest.writeString(name);
        // Local fonts store icon as an Integer that is unboxed here, so a local Font needs an
        // Integer icon before it is parceled; other types store its string form, where a null icon
        // becomes "null".
        if (type == TYPE_LOCAL) {
            dest.writeInt((Integer) icon);
        }
        else {
            dest.writeString(String.valueOf(icon));
        }
        dest.writeString(file);
        dest.writeLong(fsize);
        dest.writeInt(byIndex);
    }

    private Font(Parcel source) {
        type = source.readInt();
        seq = source.readInt();
        name = source.readString();
        if (type == TYPE_LOCAL) {
            icon = source.readInt();
        }
        else {
            icon = source.readString();
        }
        file = source.readString();
        fsize = source.readLong();
        byIndex = source.readInt();
    }
}
