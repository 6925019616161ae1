package com.galnovio.wonderfie.book.gui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.image.AssetReader;
import com.galnovio.wonderfie.image.DbDictManager;
import com.galnovio.wonderfie.manager.DatabaseHelper;
import com.torrodor.hohemstudiox.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** What the book tests share: local books in the book store, waiting for the loaders, finding views by text. */
final class ShelfHelper {

    private ShelfHelper() {
    }

    /**
     * Each test is a fresh install, as a new process would see it: the local database handle that
     * DatabaseHelper (and DbDictManager beside it) keep for the life of the process is forgotten, so
     * the next access opens this test's own local.db, with the cache tables that the splash makes
     * from db.json.
     */
    static void freshDatabase() throws Exception {
        Field database = DatabaseHelper.class.getDeclaredField("database");
        database.setAccessible(true);
        database.set(DatabaseHelper.getInstance(), null);
        Field dictionary = DbDictManager.class.getDeclaredField("instance");
        dictionary.setAccessible(true);
        dictionary.set(null, null);
        DbDictManager.getInstance().syncTables(AssetReader.readAsset("db.json"));
    }

    /** Lets the loaders' threads finish and the main looper run what they post. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 15; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Settles until the condition holds, for up to 60 s of real time (the loaders run on threads of
     * their own and ask the gateway stand-in over HTTP; a loaded machine is slow). A condition that
     * throws counts as not yet holding; at the deadline its last exception is thrown.
     */
    static boolean waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        RuntimeException last = null;
        for (long end = System.currentTimeMillis() + 60_000; ; settle()) {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
                last = null;
            } catch (RuntimeException e) {
                last = e;
            }
            if (System.currentTimeMillis() > end) {
                if (last != null) {
                    throw last;
                }
                return false;
            }
        }
    }

    /** Waits for the condition as waitFor does and fails with the message if it never holds. */
    static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        org.junit.Assert.assertTrue(what, waitFor(condition));
    }

    /** The next activity that the one given started, waited for (a start may follow a load). */
    static Intent nextStarted(Activity from) throws InterruptedException {
        Intent[] started = {null};
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The view holding the text shown, waited for (lists fill in after their loaders). */
    static View awaitClickableWithText(View root, String text) throws InterruptedException {
        View[] found = {null};
        waitFor(() -> (found[0] = clickableWithText(root, text)) != null);
        return found[0];
    }

    /** A JPEG page of one colour in the album folder. */
    static String page(String name, int color) throws Exception {
        File file = new File(BookDatabase.getDefaultStoragePath(), name + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(64, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file.getPath();
    }

    /** A book put in the book store as the magazine maker leaves it: cover and two pages. */
    static int addBook(String name, int color) throws Exception {
        List<String> pages = Arrays.asList(page(name + "_1", color), page(name + "_2", color));
        return new BookDatabase().insertBook(name, page(name + "_cover", color), pages, "{}", "{}", 0, 0, false);
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The nearest clickable view around the text shown. */
    static View clickableWithText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.hasOnClickListeners()) {
                    return p;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = clickableWithText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the positive button of the dialog on screen. */
    static void confirmDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_positive).performClick();
    }
}
