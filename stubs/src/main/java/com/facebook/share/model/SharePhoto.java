// Stands in for the Facebook SDK (com.facebook), a sign-in and share service. Called members only.
package com.facebook.share.model;

import android.graphics.Bitmap;

/** One photo to share. */
public final class SharePhoto {
    public final Bitmap bitmap;

    private SharePhoto(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static class Builder {
        private Bitmap bitmap;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(bitmap);
        }
    }
}
