/*
 * Applies a finished page edit. The result's data is a map holding the path of the new shot under
 * "viewshot" plus further entries. When the editor was opened from the reader, those values go
 * back to the calling activity as its result and the activity finishes; otherwise the fragment's
 * lists are updated in place at the current index and the optional callback is told the edit is
 * done.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.image.MessagePairCallback;
import com.galnovio.wonderfie.loader.LoadResult;

import java.io.File;
import java.util.Map;

class FreeCombMagEditSaveTask implements Runnable {
    final MessagePairCallback callback;
    final FreeCombMagEditFragment fragment;
    final LoadResult result;

    FreeCombMagEditSaveTask(FreeCombMagEditFragment freeCombMagEditFragment, LoadResult loadResult, MessagePairCallback messagePairCallback) {
        this.fragment = freeCombMagEditFragment;
        this.result = loadResult;
        this.callback = messagePairCallback;
    }

    @Override
    public void run() {
        WFApp.getInstance().dismissProgress();
        this.fragment.navigating = true;
        Map map = (Map) this.result.getData();
        String viewshot = (String) map.get("viewshot");
        if (this.fragment.fromReader) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The "index" entry must be present as an Integer, since unboxing a missing entry
            // throws.
            bundle.putInt("index", ((Integer) map.get("index")).intValue());
            bundle.putString("filepath", viewshot);
            bundle.putString("config", (String) map.get("config"));
            // "front" is copied only when the map holds it, while the other keys are copied even
            // when absent, as null strings.
            if (map.containsKey("front")) {
                bundle.putString("front", (String) map.get("front"));
            }
            bundle.putString("layers", (String) map.get("layers"));
            intent.putExtras(bundle);
            this.fragment.getActivity().setResult(Activity.RESULT_OK, intent);
            this.fragment.getActivity().finish();
        } else {
            FillInPicture fillInPicture = (FillInPicture) map.get("fill_picture");
            // The three lists are addressed by the same position, so fillInPictures, details and
            // images must each hold an entry at index.
            this.fragment.fillInPictures.set(this.fragment.index, fillInPicture);
            this.fragment.details.set(this.fragment.index, this.fragment.maker.getTemplate());
            if (this.fragment.images != null) {
                String oldPath = this.fragment.images.get(this.fragment.index);
                // Delete the previous shot unless it is one of the original images
                if (this.fragment.oldImages == null || !this.fragment.oldImages.contains(oldPath)) {
                    File file = new File(oldPath);
                    if (file.exists()) {
                        file.delete();
                    }
                }
                this.fragment.images.set(this.fragment.index, viewshot);
            }
            if (this.callback != null) {
                this.callback.handle(null, null);
            }
        }
    }
}
