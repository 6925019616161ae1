package com.galnovio.wonderfie.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.download.DownloadManager;
import com.galnovio.wonderfie.download.TemplateDownloadButton;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.storage.DownloadDao;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * I1: images from a file, a drawable and a URL on 127.0.0.1 shown at the view's size; a template's
 * files downloaded with progress and completion on its button; failed downloads reported.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoadingTest {

    private HttpServer server;
    /**
     * The raw bytes of the wf_dock_selfie_stick drawable, served for every .png path and used as
     * the expected image throughout.
     */
    private byte[] png;
    /** Bytes of the big file the template download serves. */
    private final byte[] pages = new byte[300 * 1024];

    @Before
    public void serve() throws Exception {
        // openRawResource on a drawable's id yields the file's own bytes, not a decoded bitmap.
        int drawable = WFApp.getInstance().getDrawableId("wf_dock_selfie_stick");
        try (InputStream in = WFApp.getInstance().getResources().openRawResource(drawable)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            png = out.toByteArray();
        }
        // Every byte is 7, so the comparisons check the file's length and that no other bytes got
        // in.
        Arrays.fill(pages, (byte) 7);
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Chosen by the path's ending only: /dock.png and /cover.png get the PNG, /left.bin
            // and /right.bin the block, and /missing.jpg gets no body.
            byte[] body = ex.getRequestURI().getPath().endsWith(".png") ? png
                    : ex.getRequestURI().getPath().endsWith(".bin") ? pages : null;
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                ex.sendResponseHeaders(404, -1);
            } else {
                // The whole body is sent with its length for every request, and any Range header
                // is ignored; the resumed-download test relies on this.
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        // The port is read back from the server since 0 was asked for.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The template screen's part: the files to fetch, and the templates it was told are in. */
    private static final class Screen implements TemplateDownloadButton.TemplateDownloadListener {
        private final DownloadManager.DownloadInfo info;
        private final List<TemplateObject> downloaded;

        Screen(DownloadManager.DownloadInfo info, List<TemplateObject> downloaded) {
            this.info = info;
            this.downloaded = downloaded;
        }

        @Override
        public DownloadManager.DownloadInfo getDownloadManager() {
            return info;
        }

        @Override
        public void onTemplateDownload(TemplateObject template) {
            // Collects each template reported done; the tests wait on this list becoming
            // non-empty.
            downloaded.add(template);
        }

        @Override
        public void onTemplateUse(TemplateObject template) {
        }

        @Override
        public boolean isTemplateReady() {
            // Always answers false.
            return false;
        }
    }

    /** Idles the main looper until the condition holds, for up to 60 s of real time. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // This helper asserts the condition at the end, so a timeout after 60 s fails with an
        // AssertionError.
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static Bitmap shown(ImageView view) {
        // Null while the view has no drawable or a non-bitmap one, so await keeps polling.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void aFileADrawableAndAUrlLandAtTheViewsSize() throws Exception {
        File file = new File(FileStorage.userDir(), "photo.png");
        Files.write(file.toPath(), png);
        // One source of each kind: an absolute path String, an Integer resource id and an http
        // URL; toString labels any failing assertion.
        Object[] sources = {file.getAbsolutePath(), WFApp.getInstance().getDrawableId("wf_dock_selfie_stick"), url("/dock.png")};
        ImageLoader loader = new ImageLoader(FileStorage.dockDir(), true);
        for (Object source : sources) {
            ImageView view = new ImageView(WFApp.getInstance());
            view.setLayoutParams(new ViewGroup.LayoutParams(72, 48)); // the 144 x 144 image fits inside as 48 x 48
            loader.displayImage(source, view, null);
            await(() -> shown(view) != null);
            // Traced: scale = min(72 / 144, 48 / 144) = 1/3, so 144 x 144 becomes 48 x 48, bounded
            // by the height.
            assertEquals(source.toString(), 48, shown(view).getWidth());
            assertEquals(source.toString(), 48, shown(view).getHeight());
        }
    }

    @Test
    public void aTemplatesFilesDownloadWithProgressAndCompletion() throws Exception {
        Magazine magazine = new Magazine();
        magazine.setName("Spring");
        // Seq 41 gives the tracking key dltemplate_magazine_41 checked at the end.
        magazine.setSeq(41);
        List<String> files = Arrays.asList(url("/left.bin"), url("/cover.png"));
        List<TemplateObject> downloaded = new ArrayList<>();
        Button button = new Button(WFApp.getInstance());
        // The horizontal style makes a determinate bar, whose progress is read after completion.
        ProgressBar bar = new ProgressBar(WFApp.getInstance(), null, android.R.attr.progressBarStyleHorizontal);
        TemplateDownloadButton download = new TemplateDownloadButton(new DownloadDao(), button, bar);
        DownloadManager.DownloadInfo info = new DownloadManager.DownloadInfo();
        // The exact number of bytes the server sends for both files: 307200 for left.bin plus the
        // PNG's length.
        info.totalSize = pages.length + png.length;
        info.fileNames = files;
        download.bind(magazine, new Screen(info, downloaded));
        List<String> shownText = new ArrayList<>();
        // afterTextChanged fires on every change of the button's text, so shownText keeps each
        // label it showed, including passing percentages.
        button.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                shownText.add(s.toString());
            }
        });
        button.performClick();
        // the screen hears of the template at the last byte counted; the file's thread then renames it from .temp
        File left = new File(FileStorage.getUrlCachePath(magazine.dlBasePath(), files.get(0)));
        await(() -> !downloaded.isEmpty() && left.exists());
        assertTrue(shownText.toString(), shownText.contains("50%")); // the button counts up as the bytes come
        // The listener gets the very Magazine object that was bound.
        assertEquals(magazine, downloaded.get(0));
        assertEquals(100, bar.getProgress());
        // On completion the button shows the source module's use label.
        assertEquals(WFApp.getInstance().getString(com.galnovio.wonderfiesource.R.string.wf_source_use), button.getText().toString());
        assertArrayEquals(pages, Files.readAllBytes(left.toPath()));
        // Once finished, the download is no longer tracked under its key.
        assertFalse(DownloadManager.getInstance().isTracked("dltemplate_magazine_41"));
    }

    @Test
    public void aResumedTemplateFileSentWholeIsSavedAsSent() throws Exception {
        Magazine magazine = new Magazine();
        magazine.setName("Summer");
        magazine.setSeq(43);
        List<String> files = Arrays.asList(url("/right.bin"));
        // The final cache path is worked out first so a partial file can be placed next to it.
        File right = new File(FileStorage.getUrlCachePath(magazine.dlBasePath(), files.get(0)));
        // an earlier run left the first 100 KB; this server answers the range with the whole file
        right.getParentFile().mkdirs();
        // 100 KB of the block becomes the .temp partial. The server sends all 300 KB whatever
        // range is asked, so the saved file must equal pages, not 100 KB followed by 300 KB (400
        // KB).
        Files.write(new File(right.getPath() + ".temp").toPath(), Arrays.copyOf(pages, 100 * 1024));
        List<TemplateObject> downloaded = new ArrayList<>();
        Button button = new Button(WFApp.getInstance());
        // This download runs with a null progress bar.
        TemplateDownloadButton download = new TemplateDownloadButton(new DownloadDao(), button, null);
        DownloadManager.DownloadInfo info = new DownloadManager.DownloadInfo();
        // totalSize covers only the one file.
        info.totalSize = pages.length;
        info.fileNames = files;
        download.bind(magazine, new Screen(info, downloaded));
        button.performClick();
        await(() -> !downloaded.isEmpty() && right.exists());
        assertArrayEquals(pages, Files.readAllBytes(right.toPath()));
    }

    @Test
    public void aFailedImageDownloadIsReportedAndLeavesNoFile() throws Exception {
        ImageLoader loader = new ImageLoader(FileStorage.dockDir(), true);
        AtomicReference<Object> failed = new AtomicReference<>();
        AtomicReference<Object> done = new AtomicReference<>();
        String missing = url("/missing.jpg");
        // The first callback gets completions and the second failures; each stores the second
        // argument's obj.
        loader.downloadImage(missing, (m1, m2) -> done.set(m2.obj), (m1, m2) -> failed.set(m2.obj));
        await(() -> failed.get() != null);
        // The failure callback is handed the requested URL.
        assertEquals(missing, failed.get());
        assertEquals(null, done.get());
        // The cache file would be dockDir followed by the MD5 hex of the URL; a 404 must leave
        // none behind.
        assertFalse(new File(FileStorage.dockDir() + JsonUtils.md5Hex(missing.getBytes())).exists());
        String found = url("/dock.png");
        // A null failure callback is passed for the case that succeeds.
        loader.downloadImage(found, (m1, m2) -> done.set(m2.obj), null);
        await(() -> done.get() != null);
        // After the done callback, the decoded bitmap is retrievable by its URL.
        assertNotNull(loader.getCachedBitmap(found));
    }

    @Test
    public void aTemplateWithNothingToFetchFallsBackToDownload() throws Exception {
        Magazine magazine = new Magazine();
        // No name and no info: seq 42 only gives the tracking key awaited below.
        magazine.setSeq(42);
        Button button = new Button(WFApp.getInstance());
        TemplateDownloadButton download = new TemplateDownloadButton(new DownloadDao(), button, null);
        download.bind(magazine, new Screen(null, new ArrayList<>())); // the detail has not loaded
        button.performClick();
        String label = WFApp.getInstance().getString(com.galnovio.wonderfiesource.R.string.wf_source_download);
        // Both must hold: tracking has ended and the button is back on the download label, so the
        // click started nothing lasting.
        await(() -> !DownloadManager.getInstance().isTracked("dltemplate_magazine_42") && label.equals(button.getText().toString()));
    }
}
