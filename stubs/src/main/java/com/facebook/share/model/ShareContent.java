// Stands in for the Facebook SDK (com.facebook), which GUIDE.md puts among the stand-ins. Called members only.
package com.facebook.share.model;

/** Something to share. */
public abstract class ShareContent {
}
