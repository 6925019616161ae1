package com.galnovio.wonderfie.book.gui;

import static com.galnovio.wonderfie.book.gui.ShelfHelper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.gateway.host.GatewayStub;
import app.media.host.FolderMediaStore;

import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.source.mag.DownloadedTemplate;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.torrodor.camera.host.OpenCvNatives;
import com.torrodor.hohemstudiox.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagazineMakerTest {

    private static RecyclerView grid(View v) {
        if (v instanceof RecyclerView) {
            return (RecyclerView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView found = grid(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void threePhotosAndATemplateMakeABook() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t); e.printStackTrace(System.out); });
        GatewayStub.start(0).pointApp();
        OpenCvNatives.load();
        File media = Files.createTempDirectory("media").toFile();
        int[] colors = {0xffcc3333, 0xff33cc33, 0xff3333cc};
        for (int i = 0; i < 3; i++) {
            Bitmap photo = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
            photo.eraseColor(colors[i]);
            try (FileOutputStream out = new FileOutputStream(new File(media, "photo" + i + ".jpg"))) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        FolderMediaStore.install(media);
        Magazine template = DownloadedTemplate.install(12);

        Intent intent = new Intent();
        intent.putExtra("magTemp", template);
        FreeCombMagSelectImageActivity picker = Robolectric.buildActivity(FreeCombMagSelectImageActivity.class, intent).setup().get();
        settle();
        RecyclerView photos = grid(picker.getWindow().getDecorView());
        System.out.println("TEXTS " + ShelfHelper.texts(picker.getWindow().getDecorView()) + " " + photos.getChildCount());
        for (int i = 0; i < photos.getChildCount(); i++) {
            View cell = photos.getChildAt(i);
            if (cell instanceof FrameLayout) {
                cell.performClick();
            }
        }
        System.out.println("TEXTS " + ShelfHelper.texts(picker.getWindow().getDecorView()));
        picker.findViewById(R.id.btn_next).performClick();
        Intent toMaker = shadowOf(picker).getNextStartedActivity();
        System.out.println("NEXT " + toMaker + " " + toMaker.getStringArrayListExtra("selectedPaths"));
    }
}
