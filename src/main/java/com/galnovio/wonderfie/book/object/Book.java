/*
 * Holds one book's server-side data (identity, title, picture paths, page list, owner, counters,
 * timestamps) and carries it between Android components as a Parcelable. writeToParcel and
 * readFromParcel walk the fields in one fixed order. MyBook appends its own fields after that
 * sequence by calling both methods, so any field added here must go at the same position in both.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galnovio.wonderfie.member.object.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class Book implements Parcelable {
    private String thumbnail;
    private long createdAt;
    private String nbr;
    private User owner;
    private String frontPic;
    private String coverPath;
    private String updateTime;
    private int bookId;
    private JSONArray pageList;
    private BookCounter counter;
    private String title;
    private int status;
    /**
     * Not written to the parcel, so a Book rebuilt from a parcel always has this null.
     */
    private JSONObject attaches;
    private long lastModified;

    public Book() {
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getLastModified() {
        return lastModified;
    }

    public JSONObject getAttaches() {
        return attaches;
    }

    public BookCounter getCounter() {
        return counter;
    }

    public String getFrontPic() {
        return frontPic;
    }

    public JSONArray getPageList() {
        return pageList;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public String getTitle() {
        return title;
    }

    public String getNbr() {
        return nbr;
    }

    public int getBookId() {
        return bookId;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public int getStatus() {
        return status;
    }

    public User getOwner() {
        return owner;
    }


    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setNbr(String nbr) {
        this.nbr = nbr;
    }

    public void setAttaches(JSONObject attaches) {
        this.attaches = attaches;
    }

    public void setCounter(BookCounter counter) {
        this.counter = counter;
    }

    public void setFrontPic(String frontPic) {
        this.frontPic = frontPic;
    }

    public void setPageList(JSONArray pageList) {
        this.pageList = pageList;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match readFromParcel exactly, because Parcel stores values without
        // names and a mismatch shifts every later read.
        dest.writeInt(bookId);
        dest.writeString(title);
        dest.writeString(frontPic);
        dest.writeString(nbr);
        dest.writeString(thumbnail);
        dest.writeString(updateTime);
        // A null page list is sent as the empty string, which the reader treats as no list,
        // leaving pageList null. An empty array still travels as its text and comes back as an
        // empty JSONArray.
        dest.writeString(null != pageList ? pageList.toString() : "");
        dest.writeString(coverPath);
        dest.writeInt(status);
        dest.writeLong(createdAt);
        // Nested objects go through writeParcelable, which also handles a null owner or counter;
        // either reads back as null.
        dest.writeParcelable(owner, flags);
        dest.writeParcelable(counter, flags);
        dest.writeLong(lastModified);

    }

    /**
     * Protected so a subclass constructor can read these base fields first and then continue with
     * its own fields from the same parcel position.
     */
    protected void readFromParcel(Parcel source) {
        bookId = source.readInt();
        title = source.readString();
        frontPic = source.readString();
        nbr = source.readString();
        thumbnail = source.readString();
        updateTime = source.readString();
        String pl = source.readString();
        // The string is consumed before parsing, so a parse failure only leaves pageList null and
        // the following reads stay aligned.
        if (!TextUtils.isEmpty(pl)) {
            try {
                pageList = new JSONArray(pl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        coverPath = source.readString();
        status = source.readInt();
        createdAt = source.readLong();
        // Book's class loader is used to locate the User and BookCounter creators named in the
        // parcel.
        owner = source.readParcelable(getClass().getClassLoader());
        counter = source.readParcelable(getClass().getClassLoader());
        lastModified = source.readLong();
    }

    public static final Creator<Book> CREATOR = new Creator() {
        @Override
        public Book createFromParcel(Parcel source) {
            return new Book(source);
        }

        @Override
        public Book[] newArray(int size) {
            return new Book[size];
        }
    };

    /**
     * Package-private, so only CREATOR builds instances from a parcel.
     */
    Book(Parcel source) {
        readFromParcel(source);
    }
}
