/*
 * One photo or video entry: its MediaStore id, file path, thumbnail path, owning album id and file
 * modification time, plus a duration for videos. equals compares ids only. The Parcelable form
 * writes every field in a fixed order, and the Parcel constructor reads them back in that same
 * order.
 */
package com.galnovio.wonderfie.photo.object;

import android.os.Parcel;
import android.os.Parcelable;

public class ImageItem extends MediaItem implements Parcelable {

	private int id;
	private boolean isVideo;
	private long duration;
	private int albumId;
	private long dateModified;
	private String title;
	private String mimeType;
	private String bucketName;
	private String location;

	private ImageItem() {
	}

	public ImageItem(int id, String path, String thumb) {
		this.id = id;
		this.path = path;
		this.thumbnail = thumb;
	}

	/**
	 * Setting isVideo and duration here is what marks an item as a video; the three-argument form
	 * leaves isVideo false and duration 0.
	 */
	public ImageItem(int id, String path, String thumb, long secs) {
		this.id = id;
		this.path = path;
		this.thumbnail = thumb;
		this.isVideo = true;
		this.duration = secs;
	}

	public long getDateModified() {
		return dateModified;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof ImageItem)) {
			return false;
		}
		return ((ImageItem) o).id == id;
	}

	public long getDuration() {
		return duration;
	}

	public boolean isVideo() {
		return isVideo;
	}

	public void setAlbumId(int albumId) {
		this.albumId = albumId;
	}

	/**
	 * AlbumLoader stores the file's lastModified here; the newest-first sort and groupByDate's day
	 * grouping both read it.
	 */
	public void setDateModified(long dateModified) {
		this.dateModified = dateModified;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Any change to this order needs the same change in the Parcel constructor, or fields are
		// read into the wrong slots.
		dest.writeInt(id);
		dest.writeString(path);
		dest.writeString(thumbnail);
		dest.writeInt(albumId);
		dest.writeLong(dateModified);
		dest.writeString(title);
		dest.writeString(mimeType);
		dest.writeString(bucketName);
		dest.writeString(location);
		dest.writeInt(isVideo ? 1 : 0);
		dest.writeLong(duration);
	}

	public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator() {
		public ImageItem createFromParcel(Parcel source) {
			return new ImageItem(source);
		}

		public ImageItem[] newArray(int size) {
			return new ImageItem[size];
		}
	};

	public ImageItem(Parcel source) {
		this.id = source.readInt();
		this.path = source.readString();
		this.thumbnail = source.readString();
		this.albumId = source.readInt();
		this.dateModified = source.readLong();
		this.title = source.readString();
		this.mimeType = source.readString();
		this.bucketName = source.readString();
		this.location = source.readString();
		// isVideo was written as 1 or 0.
		this.isVideo = source.readInt() == 1 ? true : false;
		this.duration = source.readLong();
	}

}
