/*
 * Parcelable album of ImageItem entries, identified by an integer id that alone decides equals.
 * AlbumLoader builds one album per media bucket plus one with id 0 for all items. The parcel form
 * writes id, name, path, thumbnail and the item list in the order the Parcel constructor reads
 * them back.
 */
package com.galnovio.wonderfie.photo.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AlbumItem extends MediaItem implements Parcelable {

	private int id;
	private String name;
	private List<ImageItem> images;

	public AlbumItem(int id, String name, String thumb, List<ImageItem> photo) {
		this.id = id;
		this.name = name;
		// The cover path goes in the inherited path field; the item list always starts empty and
		// is filled through addImage.
		this.path = thumb;
		this.images = new ArrayList<ImageItem>();
	}

	public void addImage(ImageItem item) {
		if (images == null) {
			images = new ArrayList<ImageItem>();
		}
		// An item added to two albums keeps the last id: AlbumLoader adds each item to its bucket
		// album and then to the id 0 album, so loaded items end with albumId 0.
		item.setAlbumId(id);
		images.add(item);
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof AlbumItem)) {
			return false;
		}
		return ((AlbumItem) o).id == id;
	}

	public int getId() {
		return id;
	}

	public List<ImageItem> getImages() {
		return images;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(path);
		dest.writeString(thumbnail);
		dest.writeList(images);
	}

	public static final Parcelable.Creator<AlbumItem> CREATOR = new Parcelable.Creator() {
		public AlbumItem createFromParcel(Parcel source) {
			return new AlbumItem(source);
		}

		public AlbumItem[] newArray(int size) {
			return new AlbumItem[size];
		}
	};

	@SuppressWarnings("unchecked")
	public AlbumItem(Parcel source) {
		this.id = source.readInt();
		this.name = source.readString();
		this.path = source.readString();
		this.thumbnail = source.readString();
		this.images = new ArrayList<ImageItem>();
		// readList rebuilds the ImageItem entries from their parcel form, using this class loader
		// to find them.
		source.readList(this.images, AlbumItem.class.getClassLoader());
	}
}
