// Stands in for the Facebook SDK (com.facebook), a sign-in and share service. Called members only.
package com.facebook.share.model;

/** Something to share. */
public abstract class ShareContent {
}
