/*
 * Checks the share dialog against package-manager state that Robolectric lets the test set up.
 * share() opens the dialog on a host activity with the arguments the photo preview passes, idles
 * the looper so the fragment builds its list, and taps the first target whose type matches. The
 * test taps the "whatsapp" target first with nothing installed and expects an error dialog. It
 * then registers an activity for image sends in com.whatsapp, and finally installs the
 * jp.naver.line.android package, checking the intent each tap starts.
 */
package com.galnovio.wonderfie.member.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galnovio.wonderfie.member.gui.MemberProfile2Activity;
import com.torrodor.hohemstudiox.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The share dialog lists its targets by config and sends a picture to the other apps by
 * intent; a missing app gets its error instead.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    /** Opens the share dialog for a picture as the photo preview does, and taps the target of this type. */
    private static void share(FragmentActivity host, File picture, String type) {
        ShareDialog dialog = new ShareDialog();
        Bundle args = new Bundle();
        // Type 1, the localImage path and actionName "photo" are what the preview sends; the
        // picture travels by path.
        args.putInt("type", 1);
        args.putString("localImage", picture.getPath());
        args.putString("actionName", "photo");
        dialog.setArguments(args);
        dialog.show(host.getSupportFragmentManager(), "photo_share");
        // Showing the fragment is queued on the main looper; idling creates its view so getView is
        // not null.
        shadowOf(Looper.getMainLooper()).idle();
        ListView targets = dialog.getView().findViewById(R.id.lv_share);
        for (int i = 0; i < targets.getAdapter().getCount(); i++) {
            // Each item is a Map whose "type" entry names the target; the first match is tapped.
            if (type.equals(((Map<?, ?>) targets.getAdapter().getItem(i)).get("type"))) {
                // A null view is enough; position and id are both i.
                targets.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when the configured targets have no entry of this type.
        throw new AssertionError("no " + type + " target");
    }

    @Test
    public void aPictureGoesToTheOtherAppsByIntent() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(MemberProfile2Activity.class).setup().get();
        File picture = new File(host.getCacheDir(), "shared.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A small real JPEG, so the file exists when shared.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        share(host, picture, "whatsapp"); // not installed
        // No activity starts; the error text shows in a dialog instead.
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(host.getString(R.string.wf_member_share_whatsapp_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString());

        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(whatsapp);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("image/*");
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(whatsapp, send);
        share(host, picture, "whatsapp");
        Intent sent = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The intent is aimed at the package rather than a fixed activity.
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(Uri.fromFile(picture), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // This time only a package is installed, with no activity or filter; the dialog still
        // builds an explicit component in that package, as the SelectChat class check shows.
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.applicationInfo = new ApplicationInfo();
        line.applicationInfo.packageName = line.packageName;
        shadowOf(host.getPackageManager()).installPackage(line);
        share(host, picture, "line");
        sent = shadowOf(host).getNextStartedActivity();
        assertEquals("jp.naver.line.android", sent.getComponent().getPackageName());
        assertEquals("image/*", sent.getType());
        assertEquals(Uri.fromFile(picture), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(sent.getComponent().getClassName().contains("SelectChat"));
    }
}
