/*
 * Describes a picture made of image slots plus optional widget, text and layer lists, and parcels
 * all four lists. Image slots can be preallocated as nulls with setImageCount or the int
 * constructor, then filled by index with setImagePos or extended with addImagePos. The widget,
 * text and layer lists are only assigned whole through setters, so they stay null on a new
 * instance until set. A copy read from a parcel creates all four lists before filling them.
 */
package com.galnovio.wonderfie.book.object;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.view.multiview.PinchWidget;

import java.util.ArrayList;
import java.util.List;

public class FillInPicture implements Parcelable {
    List<ImagePos> imagePositions;
    List<PinchWidget> pinchWidgets;
    List<MagDetailText> textLayers;
    List<MagDetailLayer> detailLayers;

    public FillInPicture() {
        imagePositions = new ArrayList<>();
    }

    public void addImagePos(ImagePos imagePos) {
        this.imagePositions.add(imagePos);
    }

    /**
     * Returns null both for an unfilled slot and for an index at or past the end; with 3 slots,
     * idx 3 gives null. idx must not be negative, since a negative value passes the size check and
     * makes get throw.
     */
    public ImagePos getImagePosAt(int idx) {
        if (null != imagePositions && imagePositions.size() > idx) {
            return imagePositions.get(idx);
        } else {
            return null;
        }
    }

    public List<MagDetailLayer> getLayers() {
        return detailLayers;
    }

    public List<MagDetailText> getTexts() {
        return textLayers;
    }

    public List<ImagePos> getImagePositions() {
        return imagePositions;
    }

    public List<PinchWidget> getWidgets() {
        return pinchWidgets;
    }

    /**
     * Replaces an existing slot, so idx must be below the current slot count. A
     * default-constructed instance has no slots until setImageCount or addImagePos creates them.
     */
    public void setImagePos(int idx, ImagePos imagePos) {
        this.imagePositions.set(idx, imagePos);
    }

    public void setLayers(List<MagDetailLayer> detailLayers) {
        this.detailLayers = detailLayers;
    }

    public void setTexts(List<MagDetailText> textLayers) {
        this.textLayers = textLayers;
    }

    /**
     * Discards any previous positions and creates size null slots: size 3 gives [null, null,
     * null], and setImagePos(1, p) then yields [null, p, null]. A zero or negative size gives an
     * empty list.
     */
    public void setImageCount(int size) {
        imagePositions = new ArrayList<>();
        for (int i = 0 ; i < size ; i++) {
            imagePositions.add(null);
        }
    }

    public void setPinchWidgets(List<PinchWidget> pinchWidgets) {
        this.pinchWidgets = pinchWidgets;
    }

    /**
     * Counts slots, including null ones that were never filled.
     */
    public int getImagePosCount() {
        return null != imagePositions ? imagePositions.size() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written with writeList in this order, which the parcel constructor must read back in the
        // same order.
        dest.writeList(imagePositions);
        dest.writeList(pinchWidgets);
        dest.writeList(textLayers);
        dest.writeList(detailLayers);
    }

    public FillInPicture(int n) {
        setImageCount(n);
    }

    public FillInPicture(Parcel source) {
        imagePositions = new ArrayList<>();
        pinchWidgets = new ArrayList<>();
        textLayers = new ArrayList<>();
        detailLayers = new ArrayList<>();
        // FillInPicture's class loader resolves the element classes stored in each list.
        source.readList(imagePositions, FillInPicture.class.getClassLoader());
        source.readList(pinchWidgets, FillInPicture.class.getClassLoader());
        source.readList(textLayers, FillInPicture.class.getClassLoader());
        source.readList(detailLayers, FillInPicture.class.getClassLoader());
    }

    public static final Parcelable.Creator<FillInPicture> CREATOR = new Parcelable.Creator<FillInPicture>() {
        public FillInPicture createFromParcel(Parcel source) {
            return new FillInPicture(source);
        }

        public FillInPicture[] newArray(int size) {
            return new FillInPicture[size];
        }
    };

    public static class ImagePos implements Parcelable {
        private String imageId;
        private float[] matrix;
        private Rect bounds;
        private int index;
        private String imagePath;

        public ImagePos() {
        }

        public int getIndex() {
            return index;
        }

        public Rect getBounds() {
            return bounds;
        }

        public String getImagePath() {
            return imagePath;
        }

        public String getImageId() {
            return imageId;
        }

        public float[] getMatrix() {
            return matrix;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setBounds(Rect bounds) {
            this.bounds = bounds;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setImageId(String imageId) {
            this.imageId = imageId;
        }

        public void setMatrix(float[] matrix) {
            this.matrix = matrix;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // An int flag precedes the matrix: 1 means a float array follows, while 0 means none
            // and the reader sets matrix to null.
            dest.writeString(imageId);
            if (null != matrix) {
                dest.writeInt(1);
                dest.writeFloatArray(matrix);
            } else {
                dest.writeInt(0);
            }
            dest.writeParcelable(bounds, flags);
            dest.writeInt(index);
            dest.writeString(imagePath);
        }

        public ImagePos(Parcel source) {
            imageId = source.readString();
            if (1 == source.readInt()) {
                // The reader allocates exactly nine floats, so a written matrix must hold nine
                // values for readFloatArray to fill it.
                matrix = new float[9];
                source.readFloatArray(matrix);
            } else {
                matrix = null;
            }
            bounds = (Rect) source.readParcelable(ImagePos.class.getClassLoader());
            index = source.readInt();
            imagePath = source.readString();
        }

        public static final Parcelable.Creator<ImagePos> CREATOR = new Parcelable.Creator<ImagePos>() {
            public ImagePos createFromParcel(Parcel source) {
                return new ImagePos(source);
            }

            public ImagePos[] newArray(int size) {
                return new ImagePos[size];
            }
        };
    }
}
