/*
 * Loads a JNI library by its base name, and tries an x86-specific build first when the device
 * reports an x86 ABI.
 */
package com.galnovio.common.nativeloader;

import java.lang.reflect.Method;

/**
 * 载入JNI库方法
 */
public class NativeLibraryLoader {
	 /**
     * 载入库文件
     * @param libraryName 不加前缀lib和后缀.so
     * @return 成功返回true
     */
    public static boolean loadNativeLibrary(String libraryName) {
        boolean loadedSuccess = false;
        String cpu = "arm";
        try {
            // SystemProperties is not public API, so it is reached through reflection; any failure
            // leaves cpu at "arm", which skips the x86 attempt.
            Class<?> C = Class.forName("android.os.SystemProperties");
            Method get = C.getMethod("get", String.class, String.class);
            cpu = (String) get.invoke(C, "ro.product.cpu.abi", "");
        } catch (Exception e) {
        }

        // For a base name foo this first tries foo_x86 and, if that fails to link, falls through
        // to foo; the result is true when either load succeeds.
        if (cpu.contains("x86")) {
            try {
                System.loadLibrary(libraryName + "_x86");
                loadedSuccess = true;
            } catch (UnsatisfiedLinkError uelx) {
            }
        }

        if (!loadedSuccess) {
            try {
                System.loadLibrary(libraryName);
                loadedSuccess = true;
            } catch (UnsatisfiedLinkError uelx) {
                uelx.printStackTrace();
            }
        }
        return loadedSuccess;
    }
}
