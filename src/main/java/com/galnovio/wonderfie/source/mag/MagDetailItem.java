/*
 * Models one page entry of a magazine detail: a cover, left and right images, a page number, a
 * flipped flag, and lists of image positions, text boxes and layers. The image fields are Objects
 * whose type follows mode. That mode decides both how bitmaps are looked up and how the images are
 * parceled. mode is written to the Parcel first, so the reading constructor knows whether to read
 * ints or strings.
 */
package com.galnovio.wonderfie.source.mag;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.object.ImagePosition;

import java.util.ArrayList;
import java.util.List;

public class MagDetailItem implements Parcelable {
    Object cover;
    Object leftImage;
    Object rightImage;
    int pageNumber;
    boolean flipped;
    List<ImagePosition> positions;
    List<MagDetailText> texts;
    List<MagDetailLayer> layers;
    // in mode 1 the images are ints, otherwise strings
    int mode;

    /**
     * Defaults to mode 2, with all three images set to the Integer 0 and empty text and layer
     * lists. positions stays null.
     */
    public MagDetailItem() {
        cover = 0;
        leftImage = 0;
        rightImage = 0;
        texts = new ArrayList<>();
        layers = new ArrayList<>();
        mode = 2;
    }

    /**
     * In mode 1, a null or 0 image means there is none, and null is returned without touching the
     * loader. In every other case the stored value, int or string, is passed to getCachedBitmap as
     * it is.
     */
    public Bitmap getLeftBitmap(ImageLoader helper) {
        if (mode == 1 && (leftImage == null || leftImage.equals(0))) {
            return null;
        }
        return helper.getCachedBitmap(leftImage);
    }

    /**
     * Applies the same rule as getLeftBitmap to rightImage.
     */
    public Bitmap getRightBitmap(ImageLoader helper) {
        if (mode == 1 && (rightImage == null || rightImage.equals(0))) {
            return null;
        }
        return helper.getCachedBitmap(rightImage);
    }

    public Object getLeftImage() {
        return leftImage;
    }

    public Object getRightImage() {
        return rightImage;
    }

    public List<MagDetailLayer> getLayers() {
        return layers;
    }

    public List<ImagePosition> getPositions() {
        return positions;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public List<MagDetailText> getTexts() {
        return texts;
    }

    public Object getCover() {
        return cover;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mode);
        dest.writeInt(this.pageNumber);
        // In mode 1 the images are cast to Integer, so all three must hold Integer values. In
        // other modes each is written with String.valueOf, so the default Integer 0 travels as "0"
        // and comes back as a String.
        if (mode == 1) {
            dest.writeInt((Integer) cover);
            dest.writeInt((Integer) leftImage);
            dest.writeInt((Integer) rightImage);
        } else {
            dest.writeString(String.valueOf(cover));
            dest.writeString(String.valueOf(leftImage));
            dest.writeString(String.valueOf(rightImage));
        }
        dest.writeList(this.positions);
        dest.writeInt(this.flipped ? 1 : 0);
        dest.writeList(this.texts);
        dest.writeList(this.layers);
    }

    /**
     * Starts from the same defaults as the public constructor, then overwrites them from the
     * Parcel in the order writeToParcel used. positions and texts get new lists, while layers are
     * appended to the list created here.
     */
    private MagDetailItem(Parcel in) {
        cover = 0;
        leftImage = 0;
        rightImage = 0;
        texts = new ArrayList<>();
        layers = new ArrayList<>();
        mode = 2;

        this.mode = in.readInt();
        this.pageNumber = in.readInt();
        if (mode == 1) {
            cover = in.readInt();
            leftImage = in.readInt();
            rightImage = in.readInt();
        } else {
            cover = in.readString();
            leftImage = in.readString();
            rightImage = in.readString();
        }
        this.positions = new ArrayList<ImagePosition>();
        in.readList(this.positions, MagDetailItem.class.getClassLoader());
        this.flipped = in.readInt() == 1 ? true : false;
        this.texts = new ArrayList<MagDetailText>();
        in.readList(this.texts, MagDetailItem.class.getClassLoader());
        in.readList(this.layers, MagDetailLayer.class.getClassLoader());
    }

    public static final Creator<MagDetailItem> CREATOR = new Creator<MagDetailItem>() {
        @Override
        public MagDetailItem createFromParcel(Parcel source) {
            return new MagDetailItem(source);
        }

        @Override
        public MagDetailItem[] newArray(int size) {
            return new MagDetailItem[size];
        }
    };
}
