// Stands in for the Weibo SDK (com.sina.weibo.sdk), which no registry here serves. Called members only.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/** An image posted with a message. */
public class ImageObject extends BaseMediaObject {
    public Bitmap image;

    public void setImageObject(Bitmap bitmap) {
        this.image = bitmap;
    }
}
