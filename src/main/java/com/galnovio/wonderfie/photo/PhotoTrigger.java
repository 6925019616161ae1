/*
 * Going to the background only clears the album cache; returning to the foreground runs the full
 * refresh with its broadcast.
 */
package com.galnovio.wonderfie.photo;

import com.galnovio.wonderfie.IAppTrigger;
import com.galnovio.wonderfie.photo.object.AlbumLoader;

public class PhotoTrigger implements IAppTrigger {

    @Override
    public void background() {
        AlbumLoader.clearCache();
    }

    @Override
    public void foreground() {
        PhotoMediaUtils.notifyPhotoChanged();
    }

}
