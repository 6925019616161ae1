/*
 * Class initializer copies filter assets via FilterManager, then gives native code the directory
 * they were copied to.
 */
package com.galnovio.graphlibray.effect;

import com.galnovio.graphlibray.jni.NativeBase;

import app.filter.FilterManager;

public class EffectBase extends NativeBase {
    static {
        FilterManager.getInstance().copyFilterAssets();
        // NativeBase initializes first, since a superclass initializes before its subclass, so the
        // native libraries are loaded before this native call.
        setFilterPath(FilterManager.filterDir);
    }

    public native void applyEffect(long src, long dest, int filterType);

    public static native void setFilterPath(String path);
}
