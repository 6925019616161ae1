/*
 * Holds a book's view and share totals and parcels them as two ints, view count first, for
 * embedding in Book through writeParcelable.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

public class BookCounter implements Parcelable {
    private int viewCount;
    private int shareCount;

    public BookCounter() {
    }

    public int getShareCount() {
        return shareCount;
    }

    public int getViewCount() {
        return viewCount;
    }

    public void setShareCount(int shareCount) {
        this.shareCount = shareCount;
    }

    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parcel constructor reads in this same order, so swapping either side would exchange
        // the two counts.
        dest.writeInt(viewCount);
        dest.writeInt(shareCount);
    }

    public static final Creator<BookCounter> CREATOR = new Creator() {
        @Override
        public BookCounter createFromParcel(Parcel source) {
            return new BookCounter(source);
        }

        @Override
        public BookCounter[] newArray(int size) {
            return new BookCounter[size];
        }
    };

    /**
     * The public constructor leaves both counts at zero; here they come only from the parcel.
     */
    BookCounter(Parcel source) {
        viewCount = source.readInt();
        shareCount = source.readInt();
    }
}
