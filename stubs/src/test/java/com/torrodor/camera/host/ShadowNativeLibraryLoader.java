package com.torrodor.camera.host;

import com.galnovio.common.nativeloader.NativeLibraryLoader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the app's native libraries behind NativeLibraryLoader: OpenCV's ("opencv_java3")
 * is OpenCV's Java package's own, and the libraries whose classes have stand-in shadows here
 * (tracker, hand detector, stitcher) count as loaded. Any other name fails, as a missing
 * library does.
 */
@Implements(NativeLibraryLoader.class)
public class ShadowNativeLibraryLoader {
    private static final Set<String> STOOD_IN = new HashSet<>(Arrays.asList(
            "HvSob", "HvTracker", "panorama_stitcher_v1.8"));

    @Implementation
    protected static boolean loadNativeLibrary(String libraryName) {
        if (libraryName.startsWith("opencv_java")) {
            OpenCvNatives.load();
            return true;
        }
        return STOOD_IN.contains(libraryName);
    }
}
