/*
 * Writes GPS EXIF tags into a saved JPEG and reports new files to the media system. writeGpsExif
 * reads the location from CameraSettings, formats the coordinates with toExifCoordinate and saves
 * the tags in place. scanAndInsert asks MediaScannerConnection to scan the paths, sends each
 * finished scan to onScanCompleted, and can also add a MediaStore row.
 */
package com.torrodor.camera;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class ExifHelper {
    /**
     * Builds the degrees,minutes,seconds rational string from a signed decimal degree; the sign is
     * dropped because the hemisphere goes in a separate ref tag. Example: 10.5078125 gives minutes
     * 30.46875, and the fraction 0.46875 times 60000 is 28125, so the result is
     * "10/1,30/1,28125/1000".
     */
    public static String toExifCoordinate(double d) {
        if (!(d > 0.0d)) {
            d *= -1.0d;
        }
        String degrees = Integer.toString((int) d) + "/1,";
        double minutes = 60.0d * (d % 1.0d);
        // Seconds are written in thousandths
        return new StringBuilder(new StringBuilder(degrees).append(Integer.toString((int) minutes)).append("/1,").toString())
                .append(Integer.toString((int) (minutes % 1.0d * 60000.0d))).append("/1000").toString();
    }

    /**
     * Queries the external images table with no selection or sort order, ignoring path and uri,
     * and reads the first row's four columns; the cursor is closed whenever the query returned
     * one.
     */
    static void onScanCompleted(Context context, String path, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = new String[]{"_data", "_display_name", "mime_type", "_size"};
        Cursor query = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (query != null && query.moveToPosition(0)) {
            query.getColumnCount();
            query.getCount();
            query.getString(query.getColumnIndex("_data"));
            query.getString(query.getColumnIndex("_display_name"));
            query.getString(query.getColumnIndex("mime_type"));
            query.getString(query.getColumnIndex("_size"));
        }
        if (query != null) {
            query.close();
        }
    }

    /**
     * Only filePaths[0] is inserted, as a JPEG; an empty array makes that index throw inside the
     * try, and the catch prints it.
     */
    public static void scanAndInsert(Context context, String[] filePaths, boolean insertMediaStore) {
        MediaScannerConnection.scanFile(context, filePaths, null, (path, uri) -> {
            onScanCompleted(context, path, uri);
        });
        if (insertMediaStore) {
            try {
                ContentValues values = new ContentValues();
                values.put("_data", filePaths[0]);
                values.put("mime_type", "image/jpeg");
                context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void writeGpsExif(CameraSettings settings, String path) {
        Location location = settings.getLocation();

        try {
            ExifInterface exif = new ExifInterface(path);
            if (location != null) {
                double lat = location.getLatitude();
                double lon = location.getLongitude();
                // A position of exactly (0, 0) counts as no fix: the else branch writes "0" for
                // both coordinates, as for a missing location.
                if ((lat == 0.0 && lon == 0.0) ? false : true) {
                    if (location.hasAltitude()) {
                        exif.setAttribute("GPSAltitude", Double.toString(location.getAltitude()));
                    } else {
                        exif.setAttribute("GPSAltitude", "0");
                    }
                    exif.setAttribute("GPSLatitude", toExifCoordinate(lat));
                    // The ref is N only for latitude above zero, so a latitude of exactly 0 with a
                    // nonzero longitude is marked S; longitude likewise gets W at 0.
                    if (lat > 0.0d) {
                        exif.setAttribute("GPSLatitudeRef", "N");
                    } else {
                        exif.setAttribute("GPSLatitudeRef", "S");
                    }

                    exif.setAttribute("GPSLongitude", toExifCoordinate(lon));
                    if (lon > 0.0d) {
                        exif.setAttribute("GPSLongitudeRef", "E");
                    } else {
                        exif.setAttribute("GPSLongitudeRef", "W");
                    }
                    exif.setAttribute("GPSProcessingMethod", location.getProvider().toUpperCase());
                    // Location time is in milliseconds and the tag gets the UTC time of day as
                    // "hh:mm:ss", which ExifInterface stores as rationals, e.g. 12345678 ms
                    // becomes "03:25:45".
                    if (location.getTime() != 0) {
                        long daySeconds = (location.getTime() / 1000) % 86400;
                        exif.setAttribute("GPSTimeStamp", String.format(Locale.US, "%02d:%02d:%02d",
                                daySeconds / 3600, (daySeconds % 3600) / 60, daySeconds % 60));
                    }
                } else {
                    exif.setAttribute("GPSLongitude", "0");
                    exif.setAttribute("GPSLatitude", "0");
                }
            } else {
                exif.setAttribute("GPSLongitude", "0");
                exif.setAttribute("GPSLatitude", "0");
            }
            // Saves to the same file; an IOException from opening or saving is printed and not
            // passed on to the caller.
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
