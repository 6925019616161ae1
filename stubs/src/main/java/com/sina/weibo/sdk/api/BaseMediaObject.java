// Stands in for the Weibo SDK (com.sina.weibo.sdk), which no registry here serves. Called members only.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

/** Content of a Weibo message. */
public abstract class BaseMediaObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public Bitmap thumbImage;

    public void setThumbImage(Bitmap bitmap) {
        this.thumbImage = bitmap;
    }
}
