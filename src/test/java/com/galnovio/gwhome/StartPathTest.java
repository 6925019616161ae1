/*
 * Drives the launcher's start path under Robolectric. openModelList grants the storage and
 * location permissions, installs an empty photo library, makes ActivityManager report a task
 * topped by MainActivity, builds that splash, waits through nextStarted for the activity it
 * launches and builds DockListActivity from that intent. The tests then find a model tile with
 * findText, click the title's parent and check the started component and the stored product; one
 * test builds the list directly with a saved model instead. tearDown waits for the splash's
 * background threads so they don't run into the next test.
 */
package com.galnovio.gwhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.media.host.FolderMediaStore;

import com.galnovio.wonderfie.photo.display.ThumbnailPreloader;
import com.galnovio.wonderfie.photo.object.AlbumLoader;
import com.galnovio.wonderfiedock.gui.DockListActivity;
import com.galnovio.wonderfiedock.model.DockManager;
import com.torrodor.hohemstudiox.R;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher's splash, with the permissions granted, opens the model list; picking the
 * Gimbal stores the product where Connect reads it and starts Connect, picking Shutter starts the
 * shutter camera.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPathTest {

    /**
     * The splash's background work (app init, cache cleanup, album and thumbnail preloads) ends
     * before the next test's app starts (30 s of real time at most).
     */
    @After
    public void tearDown() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Each pass advances the main looper 100 ms and sleeps 20 ms; past 30 s it stops waiting
        // without failing.
        while (splashWorkRunning() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * True while another thread runs code of this package or of either preloader, matched by
     * class-name prefix.
     */
    private static boolean splashWorkRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            // This test class sits in com.galnovio.gwhome too, so without this skip the caller's
            // own stack would match and the wait would last the full 30 s.
            if (t.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement f : t.getValue()) {
                String c = f.getClassName();
                if (c.startsWith("com.galnovio.gwhome.") || c.startsWith(ThumbnailPreloader.class.getName())
                        || c.startsWith(AlbumLoader.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the activity starts another (60 s of real time at most). */
    private static Intent nextStarted(Activity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        // peekNextStartedActivity leaves the intent queued; the getNextStartedActivity at the end
        // takes it off, so a later call sees the one after.
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertNotNull(shadowOf(activity).peekNextStartedActivity());
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The model tile whose title reads text. */
    private static View findText(View v, String text) {
        // Depth-first: the first TextView in child order with id android.R.id.title and exactly
        // this text; null when none matches.
        if (v instanceof TextView && v.getId() == android.R.id.title && text.contentEquals(((TextView) v).getText())) {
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

    private DockListActivity openModelList() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        FolderMediaStore.install(null); // the device's photo library (empty), which the splash's album preload reads
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Makes ActivityManager report a single running task whose top activity is the splash.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent toList = nextStarted(splash);
        assertEquals(DockListActivity.class.getName(), toList.getComponent().getClassName());
        // Built from the splash's own intent, so whatever extras it carries reach the list.
        return Robolectric.buildActivity(DockListActivity.class, toList).setup().get();
    }

    @Test
    public void pickingTheGimbalStoresItAndStartsConnect() throws Exception {
        DockListActivity list = openModelList();
        View gimbal = findText(list.getWindow().getDecorView(), "Gimbal");
        assertNotNull(gimbal);
        ((View) gimbal.getParent()).performClick();
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals("com.torrodor.device.Connect", started.getComponent().getClassName());
        // Read back from the "ALLProj" file; the "" default makes the assertion fail when nothing
        // was stored.
        assertEquals("Gimbal", list.getSharedPreferences("ALLProj", Context.MODE_PRIVATE).getString("ChoiceProduct", ""));
    }

    @Test
    public void deletingTheLastSavedModelShowsTheFullListWithItsTitle() throws Exception {
        // Saved before the list is built, so it appears under ll_my_docks; this test builds the
        // list straight, without the splash.
        DockManager.getInstance().addToMyModels("gimbal");
        DockListActivity list = Robolectric.buildActivity(DockListActivity.class).setup().get();
        assertEquals(View.GONE, list.findViewById(R.id.ll_title).getVisibility()); // collapsed on first load
        ((View) findText(list.findViewById(R.id.ll_my_docks), "Gimbal").getParent()).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // Delete
        // With the last saved model gone, the full list ll_dock is shown and the title bar comes
        // back.
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_dock).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.ll_title).getVisibility());
    }

    @Test
    public void pickingShutterStartsTheShutterCamera() throws Exception {
        DockListActivity list = openModelList();
        ((View) findText(list.getWindow().getDecorView(), "Shutter").getParent()).performClick();
        assertEquals("com.torrodor.shutter.Main", shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
