/*
 * Carries one text box of a magazine page: its x and y position, width and height, the text, a
 * rotation, an alignment, and a font given by name, file and URL. Apart from getters and setters,
 * it only implements Parcelable, writing and reading its ten fields in one fixed sequence that
 * differs from the declaration order.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

public class MagDetailText implements Parcelable {
    int x;
    int y;
    int width;
    int height;
    String text;
    String fontName;
    int align;
    int rotation;
    String fontFile;
    String fontUrl;

    public MagDetailText() {

    }

    public String getFontFile() {
        return fontFile;
    }

    public String getFontUrl() {
        return fontUrl;
    }

    public String getFontName() {
        return fontName;
    }

    public int getY() {
        return y;
    }

    public int getHeight() {
        return height;
    }

    public int getRotation() {
        return rotation;
    }

    public String getText() {
        return text;
    }

    public int getWidth() {
        return width;
    }

    public int getX() {
        return x;
    }

    public void setFontFile(String fontFile) {
        this.fontFile = fontFile;
    }

    public void setFontUrl(String fontUrl) {
        this.fontUrl = fontUrl;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setX(int x) {
        this.x = x;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcel order is not the declaration order: align follows fontName, and rotation comes
     * last, after fontFile and fontUrl. The private constructor must read in this same sequence,
     * or values shift into the wrong fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.x);
        dest.writeInt(this.y);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeString(this.text);
        dest.writeString(this.fontName);
        dest.writeInt(this.align);
        dest.writeString(this.fontFile);
        dest.writeString(this.fontUrl);
        dest.writeInt(this.rotation);
    }

    private MagDetailText(Parcel in) {
        this.x = in.readInt();
        this.y = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        this.text = in.readString();
        this.fontName = in.readString();
        this.align = in.readInt();
        this.fontFile = in.readString();
        this.fontUrl = in.readString();
        this.rotation = in.readInt();
    }

    public static final Creator<MagDetailText> CREATOR = new Creator<MagDetailText>() {
        @Override
        public MagDetailText createFromParcel(Parcel source) {
            return new MagDetailText(source);
        }

        @Override
        public MagDetailText[] newArray(int size) {
            return new MagDetailText[size];
        }
    };
}
