/*
 * Computes the size of a centred picture area for a named aspect ratio from the display size, and
 * the margin left on each side of it. The constructor and setRatio() both run computeSize(), and
 * the margins are then read through the getters.
 */
package com.torrodor.camare;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

public class RatioCalculator {
    private DisplayMetrics metrics;
    private int height;
    private int width;

    private int offsetX;
    private int offsetY;
    private String ratioName = "";
    private Context context;

    public RatioCalculator(Context c, String r){
        this.context = c;
        this.metrics = context.getResources().getDisplayMetrics();
        this.ratioName = r;
        computeSize();
    }

    private void computeSize(){
        // Null or empty names become default, which, like any unknown name, covers the whole
        // screen with zero margins.
        if (TextUtils.isEmpty(ratioName)) ratioName = "default";
        switch (this.ratioName){
            case "16:9":{
                this.height = metrics.heightPixels;
                this.width = metrics.widthPixels;
                // In integer division, width/height is 0 only when width < height. On a 1080×2340
                // portrait screen, height becomes 1080/16*9 = 603 and offsetY is (2340-603)/2 =
                // 868. On a 2340×1080 landscape screen, width becomes 1080/9*16 = 1920 and offsetX
                // is 210.
                if (width/height < 1){
                    height = width/16*9;
                }
                else{
                    width = height/9*16;
                }
                break;
            }
            case "4:3":{
                this.height = metrics.heightPixels;
                // Width is derived from height alone, so in portrait it can exceed the screen. For
                // example, a height of 2340 gives a width of 3120 and an offsetX of (1080-3120)/2
                // = -1020.
                this.width = height/3*4;
                break;
            }
            case "3:2":{
                this.height = metrics.heightPixels;
                this.width = height/2*3;
                break;
            }
            case "1:1":{
                this.height = metrics.heightPixels;
                this.width = height;
                break;
            }
            default:{
                this.height = metrics.heightPixels;
                this.width = metrics.widthPixels;
                break;
            }
        }

        this.offsetY = (metrics.heightPixels - height)/2;
        this.offsetX = (metrics.widthPixels - width)/2;
    }

    public void setRatio(String ratio){
        this.ratioName = ratio;
        // An empty ratio is stored but not computed, so the previous offsets stay in effect.
        if (TextUtils.isEmpty(ratio)) return;
        computeSize();
    }

    public int getOffsetX(){
        return offsetX;
    }

    public int getOffsetY(){
        return offsetY;
    }

}
