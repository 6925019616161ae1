/*
 * Holds a name, a count and four display flags (printable, locked, enabled, visible) and parcels
 * them for passing between components.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

public class BookExpCg implements Parcelable {
    private String expName;
    private int expCount;
    private boolean printable;
    private boolean locked;
    private boolean enabled;
    private boolean visible;
    
    /**
     * Leaves the name null, the count zero and all four flags false.
     */
    public BookExpCg() {
    }

    /**
     * Reads count, name, then enabled, locked, printable and visible. This follows writeToParcel,
     * not the field declaration order, so both must change together.
     */
    protected BookExpCg(Parcel in) {
        expCount = in.readInt();
        expName = in.readString();
        // Any nonzero byte reads as true; writeToParcel only ever writes 1 or 0.
        enabled = in.readByte() != 0;
        locked = in.readByte() != 0;
        printable = in.readByte() != 0;
        visible = in.readByte() != 0;
    }

    public String getExpName() {
        return expName;
    }

    public int getExpCount() {
        return expCount;
    }

    public boolean isPrintable() {
        return printable;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setPrintable(boolean printable) {
        this.printable = printable;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setExpName(String expName) {
        this.expName = expName;
    }

    public void setExpCount(int expCount) {
        this.expCount = expCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(expCount);
        dest.writeString(expName);
        // Each flag takes one byte written as 1 or 0. For example, enabled=true and locked=false
        // give the bytes 1 then 0.
        dest.writeByte((byte) (enabled?1:0));
        dest.writeByte((byte) (locked?1:0));
        dest.writeByte((byte) (printable?1:0));
        dest.writeByte((byte) (visible?1:0));
    }

    public static final Creator<BookExpCg> CREATOR = new Creator<BookExpCg>() {
        @Override
        public BookExpCg createFromParcel(Parcel in) {
            return new BookExpCg(in);
        }

        @Override
        public BookExpCg[] newArray(int size) {
            return new BookExpCg[size];
        }
    };
}
