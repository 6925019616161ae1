/*
 * Java-side rectangle whose x, y, width and height live in a native object created in the
 * constructor. Each getter and setter passes the stored handle to its native function. KCFTracker
 * hands getHandle() to its native init and update, so the tracker works on this same native
 * rectangle.
 */
package com.galnovio.tracker;

public class RectF {

    private long nativeHandle = 0;

    public RectF() {
        this.nativeHandle = nativeCreateObject();
    }

    public long getHandle() {
        return this.nativeHandle;
    }

    public float getX(){
        return this.nativeGetX(this.nativeHandle);
    }
    public float getY(){
        return this.nativeGetY(this.nativeHandle);
    }
    public float getWidth(){
        return this.nativeGetWidth(this.nativeHandle);
    }
    public float getHeight(){
        return this.nativeGetHeight(this.nativeHandle);
    }

    public void setX(float x){
        this.nativeSetX(this.nativeHandle,x);
    }
    public void setY(float y){
        this.nativeSetY(this.nativeHandle,y);
    }
    public void setWidth(float w){
        this.nativeSetWidth(this.nativeHandle,w);
    }
    public void setHeight(float h){
        this.nativeSetHeight(this.nativeHandle,h);
    }

    private static native long nativeCreateObject();
    private static native float nativeGetX(long addr);
    private static native float nativeGetY(long addr);
    private static native float nativeGetWidth(long addr);
    private static native float nativeGetHeight(long addr);
    /**
     * The native setters return a float, which the Java setters discard.
     */
    private static native float nativeSetX(long addr,float x);
    private static native float nativeSetY(long addr,float y);
    private static native float nativeSetWidth(long addr,float w);
    private static native float nativeSetHeight(long addr,float h);
}
