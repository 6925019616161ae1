/*
 * The class initializer loads the native libraries before any subclass's native methods can run.
 */
package com.galnovio.graphlibray.jni;

import app.filter.FilterManager;

public class NativeBase {
    static {
        FilterManager.getInstance().loadNativeLibs();
    }
}
