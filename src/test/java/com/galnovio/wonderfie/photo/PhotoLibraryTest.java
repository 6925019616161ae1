package com.galnovio.wonderfie.photo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.media.host.ContentTypeResolver;
import app.media.host.FolderMediaStore;

import com.galnovio.wonderfie.gui.HomeActivity;
import com.galnovio.wonderfie.member.gui.MemberProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * J20: the camera screens' gallery buttons reach the suite's home, whose entries open the suite's
 * screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ContentTypeResolver.class)
public class PhotoLibraryTest {

    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void galleryButtonsOpenTheHomeAndItsEntries() {
        FolderMediaStore.install(null);
        Context ctx = RuntimeEnvironment.getApplication();
        // integration.Main's and stick.Main's gallery intents
        for (Intent gallery : new Intent[] {new Intent(Intent.ACTION_VIEW).setType("image/*"),
                new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)}) {
            assertEquals(HomeActivity.class.getName(),
                    ctx.getPackageManager().resolveActivity(gallery, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        }
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        findText(home.getWindow().getDecorView(), "Me").performClick();
        assertEquals(MemberProfileActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
