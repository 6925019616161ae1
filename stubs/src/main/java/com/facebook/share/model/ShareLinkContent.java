// Stands in for the Facebook SDK (com.facebook), a sign-in and share service. Called members only.
package com.facebook.share.model;

import android.net.Uri;

/** A link with its title, description and picture. */
public final class ShareLinkContent extends ShareContent {
    public final Uri contentUrl;
    public final Uri imageUrl;
    public final String contentTitle;
    public final String contentDescription;

    private ShareLinkContent(Builder b) {
        contentUrl = b.contentUrl;
        imageUrl = b.imageUrl;
        contentTitle = b.contentTitle;
        contentDescription = b.contentDescription;
    }

    public static class Builder {
        private Uri contentUrl;
        private Uri imageUrl;
        private String contentTitle;
        private String contentDescription;

        public Builder setContentUrl(Uri uri) {
            contentUrl = uri;
            return this;
        }

        public Builder setImageUrl(Uri uri) {
            imageUrl = uri;
            return this;
        }

        public Builder setContentTitle(String title) {
            contentTitle = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            contentDescription = description;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
