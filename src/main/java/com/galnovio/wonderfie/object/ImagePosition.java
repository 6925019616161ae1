/*
 * Holds an image's position and size as four ints and carries them through an Android Parcel.
 * writeToParcel and the Parcel constructor must keep the same order of x, y, width and height, or
 * values land in the wrong fields when read back. CREATOR is what the platform calls to rebuild
 * instances and arrays.
 */
package com.galnovio.wonderfie.object;

import android.os.Parcel;
import android.os.Parcelable;

public class ImagePosition implements Parcelable {

    public int positionX;

    public int positionY;

    public int sizeWidth;

    public int sizeHeight;

    public ImagePosition() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(positionX);
        dest.writeInt(positionY);
        dest.writeInt(sizeWidth);
        dest.writeInt(sizeHeight);
    }

    public static final Creator<ImagePosition> CREATOR = new Creator() {
        @Override
        public Object[] newArray(int size) {
            return new ImagePosition[size];
        }

        @Override
        public Object createFromParcel(Parcel in) {
            return new ImagePosition(in);
        }
    };

    ImagePosition(Parcel in){
        this.positionX = in.readInt();
        this.positionY = in.readInt();
        this.sizeWidth = in.readInt();
        this.sizeHeight = in.readInt();
    }
}
