/*
 * Bundles three strings (a title, a default text and a hint) and parcels them so they can be
 * passed between Android components.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

public class BookTextInputParam implements Parcelable {
    private String defaultText;
    private String title;
    private String hint;
    public BookTextInputParam() {
    }

    public String getTitle() {
        return title;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public String getHint() {
        return hint;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDefaultText(String defaultText) {
        this.defaultText = defaultText;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as title, defaultText, hint, which is not the field order. The parcel
        // constructor must read the same sequence or the values land in the wrong fields.
        dest.writeString(title);
        dest.writeString(defaultText);
        dest.writeString(hint);
    }


    /**
     * Any of the strings may be null; Parcel's writeString and readString carry null through, so
     * unset fields stay null.
     */
    protected BookTextInputParam(Parcel source) {
        title = source.readString();
        defaultText = source.readString();
        hint = source.readString();
    }

    public static final Parcelable.Creator<BookTextInputParam> CREATOR = new Parcelable.Creator<BookTextInputParam>() {
        public BookTextInputParam createFromParcel(Parcel source) {
            return new BookTextInputParam(source);
        }

        public BookTextInputParam[] newArray(int size) {
            return new BookTextInputParam[size];
        }
    };
}
