/*
 * Holds one set of capture and encode settings, namely name, frame size, frame rate, encoder
 * preset, audio sample rate and channel count, and builds such sets. The three live factories
 * return fixed sizes at 20 fps. getSupportedMediaProfiles instead matches camera preview sizes and
 * reads each frame rate from the SharedPreferences file "data". It also replaces the shared short
 * profile that getShortMediaProfile returns, so calling it first changes what that getter returns.
 * Every factory takes its preset from getPresetByPro, which returns "ultrafast".
 */
package com.galnovio.media.record;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;

import common.app.base.util.StringBuilders;

import java.util.ArrayList;
import java.util.List;

public class MediaProfile implements Cloneable {
    /**
     * Starts as 480x320 at 17 fps with "veryfast", and stays so until getSupportedMediaProfiles
     * finds a matching preview size; being static, every caller sees the latest replacement.
     */
    private static MediaProfile mShortMediaProfile = new MediaProfile("320P", 480, 320, 17,
            "veryfast", 44100, 2);
    private int channels;
    private int height;
    private String name;
    private String preset;
    private int rate;
    private int sampleRate;
    private int width;

    public MediaProfile(String name, int width, int height, int rate, String preset,
            int sampleRate, int channels) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.rate = rate;
        this.preset = preset;
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    /**
     * pro is not read; only the device model decides, giving 15 fps on the two listed models and
     * 30 everywhere else.
     */
    private static int getDefaultRateByPro(int pro) {
        if (isSpecialPhone()) {
            return 15;
        } else {
            return 30;
        }
    }

    public static MediaProfile getLiveMediaHighProfile(Context context) {
        int pro = 1080;
        return new MediaProfile("1080P", 1920, 1080, 20, getPresetByPro(context, pro), 44100, 2);
    }

    public static MediaProfile getLiveMediaNormalProfile(Context context) {
        int pro = 720;
        return new MediaProfile("720P", 1280, 720, 20, getPresetByPro(context, pro), 44100, 2);
    }

    public static MediaProfile getLiveMediaProfile(Context context) {
        int pro = 480;
        return new MediaProfile("480P", 640, 480, 20, getPresetByPro(context, pro), 44100, 2);
    }

    private static String getDefaultPresetByPro(int pro) {
        return "ultrafast";
    }

    public static String getPresetByPro(Context context, int pro) {
        return "ultrafast";
    }

    /**
     * The key is built from "Rate_" and pro; when nothing is stored under it, the device default
     * applies, e.g. 30 on an unlisted model for any pro.
     */
    public static int getRateByPro(Context context, int pro) {
        SharedPreferences prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String key = StringBuilders.concat("Rate_", pro);
        return prefs.getInt(key, getDefaultRateByPro(pro));
    }

    public static MediaProfile getShortMediaProfile() {
        return mShortMediaProfile;
    }

    /**
     * Profiles are added from smallest to largest, with at most one of 320P and 240P, each present
     * only when the camera offers that exact preview size. Example: preview sizes 1280x720 and
     * 720x480 give the list [720P], because the 720x480 fallback runs only on an empty list; the
     * short profile also falls through to 720x480 and becomes a 640x480 "480P" one.
     */
    public static List<MediaProfile> getSupportedMediaProfiles(Context context,
            List<Camera.Size> supportPreviewSizes) {
        List<MediaProfile> list = new ArrayList<MediaProfile>();

        if (checkPreview(480, 320, supportPreviewSizes)) {
            list.add(new MediaProfile("320P", 480, 320, getRateByPro(context, 320),
                    getPresetByPro(context, 320), 44100, 2));
        } else if (checkPreview(320, 240, supportPreviewSizes)) {
            list.add(new MediaProfile("240P", 320, 240, getRateByPro(context, 240),
                    getPresetByPro(context, 240), 44100, 2));
        }

        if (checkPreview(640, 480, supportPreviewSizes)) {
            list.add(new MediaProfile("480P", 640, 480, getRateByPro(context, 480),
                    getPresetByPro(context, 480), 44100, 2));
        }
        if (checkPreview(1280, 720, supportPreviewSizes)) {
            list.add(new MediaProfile("720P", 1280, 720, getRateByPro(context, 720),
                    getPresetByPro(context, 720), 44100, 2));
        }
        if (checkPreview(1920, 1080, supportPreviewSizes)) {
            list.add(new MediaProfile("1080P", 1920, 1080, getRateByPro(context, 1080),
                    getPresetByPro(context, 1080), 44100, 2));
        }
        // A 720x480 preview size yields a 640x480 profile, and only when nothing else matched.
        if (list.size() == 0 && checkPreview(720, 480, supportPreviewSizes)) {
            list.add(new MediaProfile("480P", 640, 480, getRateByPro(context, 480),
                    getPresetByPro(context, 480), 44100, 2));
        }

        // Preference for the short profile runs 480x320, 320x240, 640x480, 720x480; when none
        // match, the previous short profile is kept.
        if (checkPreview(480, 320, supportPreviewSizes)) {
            mShortMediaProfile = new MediaProfile("320P", 480, 320, getRateByPro(context, 320),
                    getPresetByPro(context, 320), 44100, 2);
        } else if (checkPreview(320, 240, supportPreviewSizes)) {
            mShortMediaProfile = new MediaProfile("240P", 320, 240, getRateByPro(context, 240),
                    getPresetByPro(context, 240), 44100, 2);
        } else if (checkPreview(640, 480, supportPreviewSizes)) {
            mShortMediaProfile = new MediaProfile("480P", 640, 480, getRateByPro(context, 480),
                    getPresetByPro(context, 480), 44100, 2);
        } else if (checkPreview(720, 480, supportPreviewSizes)) {
            mShortMediaProfile = new MediaProfile("480P", 640, 480, getRateByPro(context, 480),
                    getPresetByPro(context, 480), 44100, 2);
        }
        return list;
    }

    /**
     * Build.MODEL must equal one of the two strings exactly; any other value, including a case
     * variant, gives false.
     */
    private static boolean isSpecialPhone() {
        if (Build.MODEL.equals("Redmi Note 2") || Build.MODEL.equals("HM NOTE 1LTE")) {
            return true;
        }
        return false;
    }

    /**
     * Writes under the same "Rate_" key that getRateByPro reads; commit writes synchronously and
     * its result is ignored.
     */
    public static void setFpsByPro(Context context, int pro, int fps) {
        SharedPreferences prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String key = StringBuilders.concat("Rate_", pro);
        prefs.edit().putInt(key, fps).commit();
    }

    /**
     * Moves the preset one step faster before storing it under the "Preset_" key: "faster" becomes
     * "veryfast", "veryfast" becomes "superfast", "superfast" becomes "ultrafast"; any other
     * value, "ultrafast" included, is stored as given.
     */
    public static void setPresetByProNext(Context context, int pro, String preset) {
        SharedPreferences prefs = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        String key = StringBuilders.concat("Preset_", pro);

        if (preset.equals("faster")) {
            preset = "veryfast";
        } else if (preset.equals("veryfast")) {
            preset = "superfast";
        } else if (preset.equals("superfast")) {
            preset = "ultrafast";
        }
        prefs.edit().putString(key, preset).commit();
    }

    public int getChannels() {
        return channels;
    }

    public int getHeight() {
        return height;
    }

    public String getName() {
        return name;
    }

    public String getPreset() {
        return preset;
    }

    public int getRate() {
        return rate;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getWidth() {
        return width;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPreset(String preset) {
        this.preset = preset;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public String toString() {
        return StringBuilders.of("Name:").append(this.name).append(" Width:").append(this.width)
                .append(" Height:").append(this.height).append(" Rate:").append(this.rate)
                .append(" Preset:").append(this.preset).append(" SampleRate:")
                .append(this.sampleRate).append(" Channels:").append(this.channels).toString();
    }

    /**
     * Assigns height; the class has no other method that sets it.
     */
    public void getHeight(int height) {
        this.height = height;
    }

    /**
     * Both dimensions must match exactly and in order, so a 320x480 entry does not match 480x320;
     * a null list yields false.
     */
    private static boolean checkPreview(int width, int height, List<Camera.Size> supportPreviewSizes) {
        if (supportPreviewSizes == null) {
            return false;
        }
        for (Camera.Size size : supportPreviewSizes) {
            if (size.width == width && size.height == height) {
                return true;
            }
        }
        return false;
    }
}
