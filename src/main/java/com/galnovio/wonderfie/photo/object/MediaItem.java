/*
 * Shared base for albums and items; path and thumbnail are package-private, so subclasses set and
 * parcel them directly.
 */
package com.galnovio.wonderfie.photo.object;

public class MediaItem {

	String path;
	String thumbnail;

	public String getPath() {
		return path;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

}
