package app.media.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stands in for the device's media store in runs of the program: an empty photo and video library.
 * Every query answers with the columns it asks for and no rows (Robolectric's own media provider
 * lacks the video thumbnail table the album loader reads); inserts are accepted and forgotten.
 */
public class EmptyMediaStore extends ContentProvider {

    /** Puts this store in place of the media provider for the running sandbox. */
    public static void install() {
        EmptyMediaStore store = new EmptyMediaStore();
        store.onCreate();
        ShadowContentResolver.registerProviderInternal("media", store);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return new MatrixCursor(projection != null ? projection : new String[] {"_id"});
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, "1");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
