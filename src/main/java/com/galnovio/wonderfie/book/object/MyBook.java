/*
 * Extends Book with a member sequence, share code, config JSON, download, publish and sync flags,
 * type values, page count, layers and a template sequence. These are parceled after the Book
 * fields: the layout is Book's sequence followed by thirteen fields of its own in a fixed order,
 * with each boolean stored as an int.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Adds local settings to Book. A new instance starts not offline, public-allowed and with its cover synced. Reading
 * from a parcel overwrites these defaults.
 */
public class MyBook extends Book {
    private String memberSeq;

    private String shareCode;

    private String configJson;

    private boolean downloaded;

    private boolean published; // 是否已发布

    private int type;

    private int subType;

    private int pageCount;

    private boolean offline = false;

    private boolean publicAllowed = true;

    private boolean frontSynced = true;

    private String layers;

    private int templateSeq;

    public MyBook() {
    }

    public String getLayers() {
        return layers;
    }

    public void setLayers(String layers) {
        this.layers = layers;
    }

    public void setTemplateSeq(int templateSeq) {
        this.templateSeq = templateSeq;
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getConfigJson() {
        return configJson;
    }

    public String getMemberSeq() {
        return memberSeq;
    }

    public int getSubType() {
        return subType;
    }

    public String getShareCode() {
        return shareCode;
    }

    public int getType() {
        return type;
    }

    public boolean isOffline() {
        return offline;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isFrontSynced() {
        return frontSynced;
    }

    public boolean isPublicAllowed() {
        return publicAllowed;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }


    public void setConfigJson(String configJson) {
        this.configJson = configJson;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setFrontSynced(boolean frontSynced) {
        this.frontSynced = frontSynced;
    }

    public void setMemberSeq(String memberSeq) {
        this.memberSeq = memberSeq;
    }

    public void setPublicAllowed(boolean publicAllowed) {
        this.publicAllowed = publicAllowed;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public void setShareCode(String shareCode) {
        this.shareCode = shareCode;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first because the parcel constructor calls readFromParcel before reading
        // anything declared here.
        super.writeToParcel(dest, flags);

        dest.writeString(memberSeq);
        dest.writeString(shareCode);
        dest.writeString(configJson);
        // Booleans are written as 1 or 0 ints, and the reader treats any nonzero int as true.
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeInt(published ? 1 : 0);
        dest.writeInt(type);
        dest.writeInt(subType);
        dest.writeInt(pageCount);
        dest.writeInt(offline ? 1 : 0);
        dest.writeInt(publicAllowed ? 1 : 0);
        dest.writeInt(frontSynced ? 1 : 0);
        dest.writeString(layers);
        // templateSeq is last in the parcel, so a new field added after it must also be read after
        // it in the parcel constructor.
        dest.writeInt(templateSeq);
    }

    /**
     * Calls readFromParcel instead of a Book(Parcel) constructor. The base no-arg constructor runs
     * implicitly, and the base fields are read into this instance before the subclass fields.
     */
    MyBook(Parcel source) {
        readFromParcel(source);

        memberSeq = source.readString();
        shareCode = source.readString();
        configJson = source.readString();
        downloaded = 0 != source.readInt();
        published = 0 != source.readInt();
        type = source.readInt();
        subType = source.readInt();
        pageCount = source.readInt();
        offline = 0 != source.readInt();
        publicAllowed = 0 != source.readInt();
        frontSynced = 0 != source.readInt();
        layers = source.readString();
        templateSeq = source.readInt();
    }

    /**
     * writeParcelable stores the concrete class name, so a MyBook nested in another parcel is
     * rebuilt through this creator and keeps its subclass fields; Book.CREATOR would read only the
     * base part.
     */
    public static final Creator<MyBook> CREATOR = new Creator() {
        @Override
        public MyBook createFromParcel(Parcel source) {
            return new MyBook(source);
        }

        @Override
        public MyBook[] newArray(int size) {
            return new MyBook[size];
        }
    };
}
