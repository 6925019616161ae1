package app.media.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Locale;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stands in for the device's media store: the photo and video library of a folder. The image and
 * video files under the folder that a run names (-Dmedia.dir=DIR; none: an empty library) are its
 * rows, one album (bucket) per folder, re-read at each query as a media scan would (files gone leave);
 * rows that the app inserts are kept beside them. The tables have the columns the app reads (_id, _data,
 * _display_name, mime_type, _size, title, bucket_id, bucket_display_name, date_modified, and duration
 * for videos, read from an MP4's movie header); the thumbnail tables are empty, as on a device that
 * made none yet. Queries run on an in-memory SQLite database, so selections and orders work as asked.
 */
public class FolderMediaStore extends ContentProvider {

    private static final String[] TABLES = {"images", "video"};
    private static final String COLUMNS = "_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT,"
            + " _size INTEGER, title TEXT, bucket_id INTEGER, bucket_display_name TEXT, date_modified INTEGER,"
            + " scanned INTEGER DEFAULT 0";

    private final File dir;
    private SQLiteDatabase db;

    public FolderMediaStore(File dir) {
        this.dir = dir;
    }

    /** Puts the library of -Dmedia.dir (empty when unset) in place of the media provider. */
    public static FolderMediaStore install() {
        String dir = System.getProperty("media.dir");
        return install(dir == null || dir.isEmpty() ? null : new File(dir));
    }

    /** Puts the library of dir (null: empty) in place of the media provider for the running sandbox. */
    public static FolderMediaStore install(File dir) {
        FolderMediaStore store = new FolderMediaStore(dir);
        store.onCreate();
        ShadowContentResolver.registerProviderInternal("media", store);
        return store;
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (" + COLUMNS + ")");
        db.execSQL("CREATE TABLE video (" + COLUMNS + ", duration INTEGER)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, _data TEXT, kind INTEGER)");
        db.execSQL("CREATE TABLE videothumbnails (_id INTEGER PRIMARY KEY, video_id INTEGER, _data TEXT, kind INTEGER)");
        return true;
    }

    /** The table of a media URI (content://media/external/images/media[/id], .../video/thumbnails, ...). */
    private static String table(Uri uri) {
        java.util.List<String> seg = uri.getPathSegments();
        String kind = seg.size() > 1 ? seg.get(1) : "";
        boolean thumbs = seg.size() > 2 && "thumbnails".equals(seg.get(2));
        if ("video".equals(kind)) {
            return thumbs ? "videothumbnails" : "video";
        }
        return thumbs ? "thumbnails" : "images";
    }

    private static boolean isItem(Uri uri) {
        return uri.getPathSegments().size() > 3;
    }

    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        String byId = "_id=" + ContentUris.parseId(uri);
        return selection == null || selection.isEmpty() ? byId : "(" + selection + ") AND " + byId;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
    }

    /** Brings the rows in step with the folder: new files join, files gone leave (inserted rows stay). */
    private void scan() {
        for (String table : TABLES) {
            try (Cursor c = db.query(table, new String[] {"_id", "_data"}, "scanned=1", null, null, null, null)) {
                while (c.moveToNext()) {
                    if (!new File(c.getString(1)).isFile()) {
                        db.delete(table, "_id=?", new String[] {c.getString(0)});
                    }
                }
            }
        }
        if (dir != null) {
            scan(dir);
        }
    }

    private void scan(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                scan(f);
                continue;
            }
            String mime = mimeType(f.getName());
            if (mime == null) {
                continue;
            }
            String table = mime.startsWith("video/") ? "video" : "images";
            try (Cursor c = db.query(table, new String[] {"_id"}, "_data=?", new String[] {f.getAbsolutePath()}, null, null, null)) {
                if (c.getCount() == 0) {
                    ContentValues values = new ContentValues();
                    values.put("_data", f.getAbsolutePath());
                    values.put("mime_type", mime);
                    values.put("scanned", 1);
                    describe(table, values);
                    db.insert(table, null, values);
                }
            }
        }
    }

    /** What a media scan reads from the file named by values' _data. */
    private static void describe(String table, ContentValues values) {
        String path = values.getAsString("_data");
        if (path == null) {
            return;
        }
        File f = new File(path);
        File parent = f.getAbsoluteFile().getParentFile();
        String name = f.getName();
        values.put("_display_name", name);
        if (!values.containsKey("title")) {
            values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        }
        values.put("_size", f.length());
        values.put("date_modified", f.lastModified() / 1000);
        values.put("bucket_id", parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        values.put("bucket_display_name", parent.getName());
        if ("video".equals(table) && !values.containsKey("duration")) {
            values.put("duration", mp4Duration(f));
        }
    }

    private static String mimeType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
            case "gif":
            case "bmp":
            case "webp":
                return "image/" + ext;
            case "mp4":
            case "3gp":
                return "video/" + ext;
            default:
                return null;
        }
    }

    /** The duration in ms of an MP4/3GP file, from its movie header (moov/mvhd); 0 when it has none. */
    static long mp4Duration(File f) {
        try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
            long end = in.length();
            long pos = 0;
            while (pos + 8 <= end) {
                in.seek(pos);
                long size = in.readInt() & 0xffffffffL;
                String type = readType(in);
                int header = 8;
                if (size == 1) {
                    size = in.readLong();
                    header = 16;
                } else if (size == 0) {
                    size = end - pos;
                }
                if ("moov".equals(type)) {
                    pos += header; // descend into the movie box
                    end = Math.min(end, pos - header + size);
                    continue;
                }
                if ("mvhd".equals(type)) {
                    int version = in.readUnsignedByte();
                    in.skipBytes(3 + (version == 1 ? 16 : 8));
                    long timescale = in.readInt() & 0xffffffffL;
                    long duration = version == 1 ? in.readLong() : in.readInt() & 0xffffffffL;
                    return timescale == 0 ? 0 : duration * 1000 / timescale;
                }
                if (size < header) {
                    return 0;
                }
                pos += size;
            }
        } catch (IOException e) {
            // not a readable MP4: no duration
        }
        return 0;
    }

    private static String readType(RandomAccessFile in) throws IOException {
        byte[] b = new byte[4];
        in.readFully(b);
        return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    @Override
    public String getType(Uri uri) {
        String table = table(uri);
        if (!isItem(uri)) {
            return "vnd.android.cursor.dir/" + ("video".equals(table) ? "video" : "image");
        }
        try (Cursor c = db.query(table, new String[] {"mime_type"}, where(uri, null), null, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        ContentValues row = new ContentValues();
        try (Cursor c = db.query(table, null, "0", null, null, null, null)) {
            for (String column : c.getColumnNames()) { // the columns this table has; others are dropped
                if (values.containsKey(column) && !"_id".equals(column)) {
                    row.put(column, values.getAsString(column));
                }
            }
        }
        describe(table, row);
        if (row.getAsString("_data") != null) {
            db.delete(table, "_data=?", new String[] {row.getAsString("_data")});
        }
        return ContentUris.withAppendedId(uri, db.insert(table, null, row));
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), selectionArgs);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), selectionArgs);
    }
}
