package com.galnovio.wonderfie.book.gui;

import static com.galnovio.wonderfie.book.gui.ShelfHelper.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;

import app.gateway.host.GatewayStub;

import com.torrodor.camera.host.OpenCvNatives;

import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.store.BookDatabase;
import com.galnovio.wonderfie.source.mag.DownloadedTemplate;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.torrodor.hohemstudiox.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagazineMakerTest {

    @Test
    public void threePhotosAndATemplateMakeABook() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("UNCAUGHT in " + t); e.printStackTrace(System.out); });
        GatewayStub.start(0).pointApp();
        OpenCvNatives.load();
        Magazine template = DownloadedTemplate.install(12);
        ArrayList<String> photos = new ArrayList<>(Arrays.asList(
                ShelfHelper.page("photo1", Color.RED), ShelfHelper.page("photo2", Color.GREEN), ShelfHelper.page("photo3", Color.BLUE)));
        Intent intent = new Intent();
        intent.putExtra("magTemp", template);
        intent.putStringArrayListExtra("selectedPaths", photos);
        FreeCombMagMainActivity maker = Robolectric.buildActivity(FreeCombMagMainActivity.class, intent).setup().get();
        settle();
        settle();
        System.out.println("TEXTS " + ShelfHelper.texts(maker.getWindow().getDecorView()));
        List<MyBook> before = new BookDatabase().listBooks();
        System.out.println("BOOKS " + before);
    }
}
