/*
 * Saves images and videos into the device gallery and keeps the app's albums in sync. Both save
 * methods end in notifyPhotoChanged, which clears the album cache, starts a preload and broadcasts
 * a refresh action. listFilesNewestFirst lists a folder's media files by modification time.
 */
package com.galnovio.wonderfie.photo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.BitmapUtils;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.photo.object.AlbumLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhotoMediaUtils {

    /**
     * 保存照片到相册
     *
     * @param bitmap Bitmap
     * @param path   保存的路径
     */
    public static void saveImage(Bitmap bitmap, String path) {
        try {
            BitmapUtils.savePng(bitmap, path);
            JsonUtils.scanMedia(WFApp.getInstance(), new String[]{path}, true);
            // 通知刷新
            notifyPhotoChanged();
        } catch (IOException e) {
            // When the try block throws an IOException, notifyPhotoChanged is skipped as well.
            e.printStackTrace();
        }
    }

    /**
     * 保存视频
     *
     * @param path     视频文件路径
     * @param duration 视频时长（毫秒）
     */
    public static void saveVideo(String path, long duration) {
        Context context = WFApp.getInstance();
        scanPhotoGallery(context, new String[]{path}, new long[]{duration});
        notifyPhotoChanged();
    }

    private static void scanPhotoGallery(Context context, String[] paths, long[] duration) {
        // The scan covers every path, but the MediaStore insert below uses only the first path and
        // first duration; saveVideo passes single-element arrays.
        MediaScannerConnection.scanFile(context, paths, getMimeTypes(paths), JsonUtils::handleScanResult);
        // 将新添加的视频插入媒体库， 以便在其他程序上可以查看
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, paths[0]);
            ContentResolver contentResolver = context.getContentResolver();
            String mimetype = getMimeTypes(paths)[0];
            values.put(MediaStore.Video.Media.MIME_TYPE, mimetype);
            values.put(MediaStore.Video.Media.DURATION, duration[0]);
            // A failed insert is only logged and does not affect the scan already started.
            contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static String
    [] getMimeTypes(String[] paths) {
        // Every path gets video/mp4 whatever its extension, so this suits video paths only.
        String[] mimetypes = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            mimetypes[i] = "video/mp4";
        }
        return mimetypes;
    }

    /**
     * 按最新的在前排序
     *
     * @param path 目录路径
     * @return 目录下的文件列表
     */
    public static List<File> listFilesNewestFirst(final String path) {
        List<File> result = new ArrayList<>();
        File[] files = new File(path).listFiles(new MediaFileFilter());
        // listFiles returns null when the path is not a readable directory, which yields an empty
        // list.
        if (files == null) {
            return result;
        }
        for (File f : files) {
            result.add(f);
        }
        Collections.sort(result, new Comparator() {
            public int compare(Object lhs, Object rhs) {
                long t0 = ((File) lhs).lastModified();
                long t1 = ((File) rhs).lastModified();
                // The reversed comparison puts the newest first: a file modified at 2000 ms sorts
                // before one at 1000 ms, and equal times keep their listing order because
                // Collections.sort is stable.
                return t0 < t1 ? 1 : (t0 == t1 ? 0 : -1);
            }
        });
        return result;
    }

    public static void notifyPhotoChanged() {
        // 刷新相册
        AlbumLoader.clearCache();
        // The cache is cleared before the asynchronous preload starts; the refresh broadcast
        // carries no extras.
        AlbumLoader.preloadAlbumsAsync(); // 提前加载
        // 通知刷新
        WFApp.getInstance().broadcastAction("com.galnovio.wonderfie.action.photo.refresh", null);
    }

}
