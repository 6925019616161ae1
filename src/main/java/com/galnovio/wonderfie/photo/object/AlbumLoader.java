/*
 * Builds the device's photo and video albums from MediaStore and turns an album's items into
 * date-grouped grid rows. getAlbums scans images, and optionally videos, into one album per
 * bucket, puts an all-items album with id 0 first and sorts each album newest first. preloadAlbums
 * stores both variants in static caches that getAlbums returns while they are set; clearCache
 * drops them, and all of this runs under one lock. getPreviewData finds an item's position in an
 * album, and groupByDate flattens a newest-first list into day header rows, item rows and per-year
 * day titles.
 */
package com.galnovio.wonderfie.photo.object;

import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import com.galnovio.pictureselector.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.SystemVersion;
import com.galnovio.wonderfie.log2.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 获取本地的相册
 */
public class AlbumLoader {

    /**
     * Guards both caches. getAlbums, preloadAlbums and clearCache each hold it, so a scan and a
     * cache change never overlap.
     */
    private static final Object lock = new Object();
    /**
     * Set only by preloadAlbums; while null, the next getAlbums call for that variant rescans
     * MediaStore.
     */
    private static List<AlbumItem> albumsWithoutVideo;
    private static List<AlbumItem> albumsWithVideo;

    public static String buildCacheKey(String albumIds) {
        // Appends the MD5 hex digest of the id string's bytes, in the default charset, to the
        // external cache directory path, so equal id strings give equal keys.
        return FileStorage.externalCacheDir() + JsonUtils.md5Hex(albumIds.getBytes());
    }

    public static void clearCache() {
        synchronized (AlbumLoader.lock) {
            AlbumLoader.albumsWithVideo = null;
            AlbumLoader.albumsWithoutVideo = null;
        }
    }

    /**
     * 获取相册列表
     *
     * @param includeVideo 是否包含视频
     * @return 相册列表
     */
    public static List<AlbumItem> getAlbums(boolean includeVideo) {
        synchronized (AlbumLoader.lock) {
            Log.logError(AlbumLoader.class, "hasVideo:" + includeVideo);
            // A cache hit returns the stored list itself, so callers share one instance; a fresh
            // scan result is returned but not cached here.
            if (includeVideo && AlbumLoader.albumsWithVideo != null) {
                return AlbumLoader.albumsWithVideo;
            }
            if (!includeVideo && AlbumLoader.albumsWithoutVideo != null) {
                return AlbumLoader.albumsWithoutVideo;
            }
            Log.logDebug(AlbumLoader.class, "start getAlbumData ");
            ArrayList<AlbumItem> albums = new ArrayList<AlbumItem>();
            SparseArray<AlbumItem> albumIds = new SparseArray<AlbumItem>();

            // The album holding all items is placed first
            AlbumItem allPhoto = AlbumLoader.loadImageAlbums(albums, albumIds, null);
            // Videos go into the same albums and bucket index, so a bucket holding both kinds
            // stays one album. The all-items album from the image scan is passed on and extended;
            // if the image scan returned none, the video scan creates it.
            if (includeVideo) {
                allPhoto = AlbumLoader.loadVideoAlbums(albums, albumIds, allPhoto);
            }
            // It is null when the image cursor was null, or all its rows were skipped, and no
            // video was added. An empty image table instead yields an empty all-items album, which
            // is still added.
            if (allPhoto != null) {
                albums.add(0, allPhoto);
            }

            // Sort the items of every album, newest first
            for (AlbumItem album : albums) {
                List<ImageItem> images = album.getImages();
                if (images != null) {
                    // Items carry the file's lastModified rather than the MediaStore column the
                    // queries sort by, and videos were appended after images, so each list is
                    // re-sorted here. Collections.sort is stable, so items with equal times keep
                    // their scan order.
                    Collections.sort(images, new DateDescComparator());
                }
            }

            Log.logDebug(AlbumLoader.class, "end getAlbumData");
            return albums;
        }
    }

    /**
     * 获取图片在相册中的位置
     *
     * @param url          图片的地址
     * @param albumId      相册的ID
     * @param includeVideo 是否包含视频
     * @return 包含 imagelist 和 index 的 map
     */
    public static Map<String, Object> getPreviewData(String url, int albumId, boolean includeVideo) {

        Map<String, Object> map = new HashMap<String, Object>();

        // Stays 0 when the url matches no existing file, so a miss looks the same as a hit on the
        // first item.
        int index = 0;
        List<AlbumItem> albums = AlbumLoader.getAlbums(includeVideo);

        List<ImageItem> imageList = new ArrayList<ImageItem>();
        if (albums != null) {
            for (AlbumItem album : albums) {
                // The first album with a matching id wins; when the all-items album is present it
                // sits first, so id 0 picks it.
                if (album.getId() == albumId) {
                    // The items are copied, so the caller gets a new list rather than the cached
                    // one.
                    imageList.addAll(album.getImages());
                    break;
                }
            }
        }

        int count = imageList.size();
        ImageItem image;
        for (int i = 0; i < count; i++) {
            image = imageList.get(i);
            String path = image.path;
            File imgFile = new File(path);
            if (imgFile.isFile()) {
                // Items whose file no longer exists are skipped, and when several items match, the
                // last index is kept.
                if (url.equals(path)) {
                    index = i;
                }
            }
        }

        map.put("imagelist", imageList);
        map.put("index", index);
        return map;
    }

    public static void preloadAlbums() {
        synchronized (AlbumLoader.lock) {
            // Each getAlbums call returns its cache field if that field is set and scans only if
            // it is null. Java monitors are reentrant, so calling getAlbums while holding the lock
            // does not block.
            AlbumLoader.albumsWithVideo = AlbumLoader.getAlbums(true);
            AlbumLoader.albumsWithoutVideo = AlbumLoader.getAlbums(false);
        }
    }

    /**
     * 把相册的图片按日期分组
     *
     * @param imageList list
     * @return map
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> groupByDate(List<ImageItem> imageList, int col) {

        Log.logDebug(AlbumLoader.class, "start sequence list");
        List<GridRow> sectionList = new ArrayList<GridRow>();
        // Insertion order is kept, so with newest-first input the years appear newest first.
        Map<String, List<DayTitle>> dateList = new LinkedHashMap<>();

        Map<String, Object> sequence = new HashMap<String, Object>();
        sequence.put("times", dateList);
        sequence.put("sections", sectionList);

        // 0 marks that no group has started, which forces a header for the first item. An item
        // whose time is 0 leaves the value at 0, so the item after it always opens a new group
        // too.
        long lastModified = 0;
        DateGroup group = null;
        DayTitle title;
        List<DayTitle> titleList = null;

        // Uses the default locale and time zone, matching the offset used in the day test below.
        // The output is four year digits, two month digits, two day digits and then the weekday
        // name, which the substrings below split apart.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddEEEE", Locale.getDefault());
        Date date = new Date(0);
        int size = imageList.size();
        ImageItem image;
        long curModified;
        for (int i = 0; i < size; i++) {
            image = imageList.get(i);
            curModified = image.getDateModified();

            boolean newDay = true;
            if (lastModified != 0) {
                long diff = lastModified - curModified;
                // Times 24 hours or more apart are always different days, so the calendar check is
                // skipped for them.
                boolean sameSession = diff < 86400000L && diff > -86400000L;
                if (sameSession) {
                    // Shifts both times by the default zone's offset and compares whole-day
                    // counts. For example, with zero offset, 23:00 on one day and 01:00 on the
                    // next are two hours apart but fall on different day numbers, so a new header
                    // starts.
                    boolean sameDay = (lastModified + TimeZone.getDefault().getOffset(lastModified)) / 86400000L == (curModified + TimeZone.getDefault().getOffset(curModified)) / 86400000L;
                    newDay = !sameDay;
                }
            }

            if (newDay) {
                if (group != null) {
                    int row = group.count / col;
                    int left = group.count % col;
                }

                group = new DateGroup();
                date.setTime(curModified);
                String dateStr = sdf.format(date);
                group.timestamp = curModified;
                group.year = dateStr.substring(0, 4);
                // Looks up a localized name keyed as month_ plus the two month digits.
                group.monthName = WFApp.getInstance().getLocalizedString("month_" + dateStr.substring(4, 6));
                group.day = dateStr.substring(6, 8);
                group.time = dateStr.substring(8);
                // The header row is added before the item rows of its day.
                sectionList.add(new GridRow(group));

                // Day titles are bucketed by year string, and each title keeps the group's first
                // timestamp.
                titleList = dateList.get(group.year);
                if (titleList == null) {
                    titleList = new ArrayList<DayTitle>();
                    dateList.put(group.year, titleList);
                }
                title = new DayTitle();
				title.title = WFApp.getInstance().getString(R.string.wf_myphoto_date_month_day, group.monthName,
						                                            group.day);
                title.timestamp = curModified;
                titleList.add(title);

                // This value changes only when a group starts, so later items are compared with
                // the group's first, newest item.
                lastModified = curModified;
            }
            sectionList.add(new GridRow(image));
            // group is never null here because the first item always opens one; count ends as that
            // day's item total.
            group.count++;
        }
        Log.logDebug(AlbumLoader.class, "end sequence list");
        return sequence;
    }

    public static void preloadAlbumsAsync() {
        // Runs preloadAlbums on a new thread. Callers are not told when it finishes, and getAlbums
        // waits on the lock in the meantime.
        new Thread(new Runnable() {
            @Override
            public void run() {
                AlbumLoader.preloadAlbums();
            }
        }).start();
    }

    /**
     * 获取所有的图片
     *
     * @param albums   相册列表
     * @param albumIds 按 bucket ID 索引的相册
     * @param all      未使用
     * @return 包含所有图片的相册
     */
    private static AlbumItem loadImageAlbums(List<AlbumItem> albums, SparseArray<AlbumItem> albumIds,
                                             AlbumItem all) {
        // Maps each image id to its thumbnail file path from the thumbnails table; images without
        // a row get a null thumbnail.
        LongSparseArray<String> thumbById = new LongSparseArray<String>();
        String[] columns = new String[]{MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
        Cursor thumbCursor;
        thumbCursor = WFApp.getInstance().getContentResolver()
                         .query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, columns, null, null, null);
        if (thumbCursor != null) {
            if (thumbCursor.getCount() > 0) {
                while (thumbCursor.moveToNext()) {
                    thumbById.put(thumbCursor.getLong(
                            thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID)),
                            thumbCursor.getString(
                                    thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA)));
                }
            }
            thumbCursor.close();
        }

        columns = new String[]{MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID,
                                      MediaStore.Images.Media._ID,                   MediaStore.Images.Media.DATA};
        AlbumItem allImages = null;
        // Newest rows come first, so the first valid row of a bucket supplies its album's cover
        // path and the first valid row overall supplies the all-items cover.
        Cursor albumCursor = MediaStore.Images.Media.query(WFApp.getInstance().getContentResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, "date_modified desc");
        if (albumCursor != null) {
            // With zero rows, an empty all-items album with no cover is created; with a null
            // cursor, null is returned.
            if (albumCursor.getCount() > 0) {
                File imgFile;
                while (albumCursor.moveToNext()) {
                    String path = albumCursor.getString(
                            albumCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    // A row is skipped when its path is empty, fails SystemVersion.isValidPath or
                    // names no regular file.
                    if (!TextUtils.isEmpty(path) && SystemVersion.isValidPath(path)) {
                        imgFile = new File(path);
                        if (imgFile.isFile()) {
                            int imgId = albumCursor.getInt(
                                    albumCursor.getColumnIndex(MediaStore.Images.Media._ID));
                            int bucketId = albumCursor.getInt(
                                    albumCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                            String bucket = albumCursor.getString(
                                    albumCursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));

                            // albumIds indexes albums by bucket id, so each bucket's album is
                            // created once and appended to albums in first-seen order.
                            AlbumItem album = albumIds.get(bucketId);
                            if (album == null) {
                                album = new AlbumItem(bucketId, bucket, path, null);
                                albumIds.put(bucketId, album);
                                albums.add(album);
                            }
                            // The same ImageItem instance goes into its bucket album and into the
                            // all-items album.
                            ImageItem image = new ImageItem(imgId, path, thumbById.get(imgId));
                            image.setDateModified(imgFile.lastModified());
                            album.addImage(image);

                            if (allImages == null) {
								allImages = new AlbumItem(0, WFApp.getInstance().getString(R.string.wf_myphoto_all), path, null);
                            }
                            allImages.addImage(image);
                        }
                    }
                }
            } else {
                //No image

				allImages = new AlbumItem(0, WFApp.getInstance().getString(R.string.wf_myphoto_all), null, null);
            }
            albumCursor.close();
        }
        return allImages;
    }

    /**
     * 获取所有的视频
     *
     * @param albums   相册列表
     * @param albumIds 按 bucket ID 索引的相册
     * @param all      包含所有项目的相册，可为 null
     * @return 包含所有项目的相册
     */
    private static AlbumItem loadVideoAlbums(List<AlbumItem> albums, SparseArray<AlbumItem> albumIds,
                                             AlbumItem all) {
        // Same id-to-thumbnail map as the image scan, keyed by video id.
        LongSparseArray<String> thumbById = new LongSparseArray<String>();
        String[] columns = new String[]{MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA};
        Cursor thumbCursor = WFApp.getInstance().getContentResolver()
                                     .query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, columns, null, null,
                                            null);
        if (thumbCursor != null) {
            if (thumbCursor.getCount() > 0) {
                while (thumbCursor.moveToNext()) {
                    thumbById.put(thumbCursor.getLong(
                            thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.VIDEO_ID)),
                            thumbCursor.getString(
                                    thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA)));
                }
            }
            thumbCursor.close();
        }

        columns = new String[]{MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.BUCKET_ID,
                                      MediaStore.Video.Media._ID,                   MediaStore.Video.Media.DATA,
                                      MediaStore.Video.Media.DURATION};
        // Only videos with a positive duration are queried.
        String selection = MediaStore.Video.Media.DURATION + ">0";
        Cursor albumCursor = WFApp.getInstance().getContentResolver()
                                     .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, selection, null,
                                            "date_modified desc");
        if (albumCursor != null) {
            if (albumCursor.getCount() > 0) {
                File imgFile;
                while (albumCursor.moveToNext()) {
                    String path =
                            albumCursor.getString(albumCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    if (!TextUtils.isEmpty(path)) {
                        imgFile = new File(path);
                        // A row is kept when its path is non-empty and names a regular file.
                        if (imgFile.isFile()) {
                            int vidId = albumCursor.getInt(
                                    albumCursor.getColumnIndex(MediaStore.Video.Media._ID));
                            int bucketId = albumCursor.getInt(
                                    albumCursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
                            String bucket = albumCursor.getString(
                                    albumCursor.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME));
                            long duration = albumCursor.getLong(
                                    albumCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));

                            AlbumItem album = albumIds.get(bucketId);
                            if (album == null) {
                                album = new AlbumItem(bucketId, bucket, path, null);
                                albumIds.put(bucketId, album);
                                albums.add(album);
                            }
                            // The four-argument constructor marks the item as a video and stores
                            // the DURATION value unchanged.
                            ImageItem image = new ImageItem(vidId, path, thumbById.get(vidId),
                                    duration);
                            image.setDateModified(imgFile.lastModified());
                            album.addImage(image);
                            // Created from the first valid video only when the image scan returned
                            // no album.
                            if (all == null) {
								all = new AlbumItem(0, WFApp.getInstance().getString(R.string.wf_myphoto_all), path, null);
                            }
                            all.addImage(image);
                        }
                    }
                }
            }
            albumCursor.close();
        }
        // With no video rows, the passed album comes back unchanged, and it may be null.
        return all;
    }

    /**
     * 按时间降序
     */
    private static class DateDescComparator implements Comparator<ImageItem> {

        @Override
        public int compare(ImageItem lhs, ImageItem rhs) {
            // Negates the ascending comparison, so larger times come first: comparing 2000 against
            // 1000 gives -1.
            return -Long.valueOf(lhs.getDateModified()).compareTo(rhs.getDateModified());
        }

    }

    /**
     * Day header data for groupByDate: the number of items in the day, the year, day and weekday
     * strings, the localized month name and the first item's timestamp.
     */
    public static class DateGroup {

        int count;
        String year;
        String day;
        // Full date timestamp
        long timestamp;
        String time;
        String monthName;

        public long getTimestamp() {
            return timestamp;
        }

        public String getDay() {
            return day;
        }

        public String getMonthName() {
            return monthName;
        }

        public int getCount() {
            return count;
        }

        public String getTime() {
            return time;
        }

        public String getYear() {
            return year;
        }
    }

    /**
     * Per-year entry in groupByDate's times map, holding the localized month-day label and the
     * day's first timestamp.
     */
    public static class DayTitle {

        String title;
        long timestamp;

        public String getTitle() {
            return title;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * One row of the flat grid list. Exactly one of image or header is set, depending on which
     * constructor was used.
     */
    public static class GridRow {

        private ImageItem image;
        private DateGroup header;

        public GridRow(DateGroup header) {
            this.header = header;
        }

        public ImageItem getImage() {
            return image;
        }

        public DateGroup getHeader() {
            return header;
        }

        public GridRow(ImageItem image) {
            this.image = image;
        }
    }

}
