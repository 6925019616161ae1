/*
 * A process-wide singleton that prepares filter resources. It copies the bundled filter asset
 * files into a Filter folder in the app's files directory, loads the native libraries, and holds
 * one bitmap that callers set and read back.
 */
package app.filter;

import android.graphics.Bitmap;

import com.torrodor.ui.PermissionUtils;
import com.galnovio.wonderfie.WFApp;

import java.io.File;

public class FilterManager {
    public static String filterDir;

    private Bitmap bitmap;
    private boolean librariesLoaded = false;

    // copyFilterAssets runs only once
    private boolean filtersCopied = false;

    private static FilterManager instance;
    static {
        // Runs at class load, so the application instance must already exist before FilterManager
        // is first used.
        String cachesPath = WFApp.getInstance().getFilesDir().getPath();
        filterDir = cachesPath + "/Filter/";
    }

    /**
     * Created lazily on the first call, with no locking.
     */
    public static FilterManager getInstance() {
        if (instance == null) {
            instance = new FilterManager();
        }
        return instance;
    }

    public void copyFilterAssets() {
        if (filtersCopied) {
            return;
        }
        // Set before copying, so a second call skips all copies even if one of them failed.
        filtersCopied = true;
        copyAssetIfMissing("filter/", filterDir, "LomoMask");
        copyAssetIfMissing("filter/", filterDir, "phbackground");
        copyAssetIfMissing("filter/", filterDir, "LightleaksMask");
        copyAssetIfMissing("filter/", filterDir, "sharedboard");
        copyAssetIfMissing("filter/", filterDir, "sharedoverlay");
        copyAssetIfMissing("filter/", filterDir, "sharedvignette");
    }

    public void copyAssetIfMissing(String assetDir, String targetDir,
                                   String filename) {
        File f = new File(targetDir, filename);
        // A file already on disk is kept and never overwritten, so changed asset content does not
        // replace an earlier copy.
        if (!f.exists()) {
            PermissionUtils.copyAssetFile(WFApp.getInstance(), assetDir + filename,
                    targetDir, filename);
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void loadNativeLibs() {
        if (!librariesLoaded) {
            try {
                System.loadLibrary("opencv_java3");
                System.loadLibrary("HvJni");
            } catch(UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap=bitmap;
    }

}
