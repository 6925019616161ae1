package app.media.host;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's part in resolving an implicit intent that carries a content URI and no type: as on a
 * device, the type is the one the URI's provider gives (e.g. the media store's
 * vnd.android.cursor.dir/image) before the manifests' filters are matched. Robolectric's package
 * manager matches such intents without a type; this shadow of it asks the provider first.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class ContentTypeResolver extends ShadowApplicationPackageManager {

    private static Intent typed(Intent intent) {
        if (intent.getType() != null || intent.getData() == null || !"content".equals(intent.getData().getScheme())) {
            return intent;
        }
        String type = intent.resolveType(RuntimeEnvironment.getApplication());
        return type == null ? intent : new Intent(intent).setDataAndType(intent.getData(), type);
    }

    @Implementation
    @Override
    protected ResolveInfo resolveActivity(Intent intent, int flags) {
        return super.resolveActivity(typed(intent), flags);
    }

    @Implementation
    @Override
    protected List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
        return super.queryIntentActivities(typed(intent), flags);
    }
}
