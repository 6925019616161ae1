// Stands in for the Facebook SDK (com.facebook), a sign-in and share service. Called members only.
package com.facebook.share;

/** Share outcomes. */
public interface Sharer {
    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
