/*
 * Reads named string settings from one ConfigManager section and turns them into typed answers for
 * the rest of the app. Most boolean getters return true only for the text "true", some comparing
 * case-insensitively, and numeric getters parse the text with a fallback. AppConfig is a singleton
 * reached through getInstance(), and its constructor picks a ConfigDelegate, optionally by class
 * name from config. Live types, video types and RestreamConfig are cached in fields on first
 * request, so later config changes do not reach them. applyConfig copies a subset of values, plus
 * two JSON assets, into static fields, shared preferences and the model and product tables.
 */
package app.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.torrodor.camera.FaceView;
import com.torrodor.integration.Main;
import com.torrodor.lib.AppSettings;
import com.torrodor.lib.FeatureFlags;
import com.torrodor.rtsp.RtspActivity;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.image.AssetReader;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.JsonUtils;

import app.device.DeviceReport;
import app.device2.DeviceModelChecker;
import app.device2.ProductConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppConfig {
    /**
     * Supplies the video types that getVideoTypes returns when videoTypes is empty, keyed by the
     * fiebotVideoFastType setting; for example "1" yields normal and time-lapse, and an unknown
     * key falls back to normal alone.
     */
    public static final Map<String, String[]> fiebotVideoModes = new HashMap<String, String[]>(){
        {
            put("0", new String[]{"normal"});
            put("1", new String[]{"normal", "time-lapse"});
            put("2", new String[]{"normal", "custom"});
        }
    };

    /**
     * Assigned once in the constructor, and the constructor's fallback means it is never null
     * afterwards; the Class getters below check it before returning fixed classes.
     */
    private ConfigDelegate configDelegate;
    private RestreamConfig restreamConfig;
    /**
     * Built on the first getLiveTypes call and returned unchanged afterwards; nothing in this
     * class resets it.
     */
    private List<String> liveTypesCache;
    /**
     * Filled by the first getVideoTypes call and never reset here, so its result reflects the
     * config at that moment.
     */
    private List<String> videoTypesCache;

    /**
     * The delegate class named in config is created through its no-argument constructor. If that
     * class cannot be found, accessed or instantiated, the error is printed and the default
     * delegate is used.
     */
    AppConfig(){
        // configDelegate
        String delegateClassName = getConfigValue("configDelegateClassName");
        // Class.forName runs only for a non-empty name; a name that fails to load is printed and
        // falls through to the default delegate below.
        if(JsonUtils.isNotEmpty(delegateClassName)){
            try {
                Class<?> clazz = Class.forName(delegateClassName);
                // The cast is outside the listed catches, so a named class that is not a
                // ConfigDelegate throws ClassCastException out of the constructor, and so out of
                // the holder's static initialiser on the first getInstance call.
                configDelegate = (ConfigDelegate) clazz.newInstance();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
        // Covers both an empty class name and every caught failure.
        if(configDelegate == null){
            configDelegate = new ConfigDelegate();
        }
    }

    /**
     * Every setting lives in the same "Gw" section; uncached getters call this afresh each time,
     * so they always see the current config value.
     */
    private String getConfigValue(String name){
        return ConfigManager.getInstance().getString("Gw", name);
    }

    /**
     * ConfigHolder is first touched here, so the instance is built on the first call, and class
     * initialisation runs the constructor once even if several threads call together.
     */
    public static AppConfig getInstance(){
        return ConfigHolder.instance;
    }

    private static class ConfigHolder{
        static AppConfig instance = new AppConfig();
    }

    /**
     * Exact, case-sensitive match: "True" or "TRUE" give false here, unlike getters that use
     * equalsIgnoreCase such as isFaceModeChoice.
     */
    public boolean isPhotoScaleEnabled(){
        return "true".equals(getConfigValue("isEnablePhotoScale"));
    }

    public boolean isFaceModeChoice(){
        return "true".equalsIgnoreCase(getConfigValue("isFaceModeChoice"));
    }

    public boolean isFaceTrackingFrameSizeRatioCustom(){
        return "true".equals(getConfigValue("isFaceTrackingFrameSizeRatioCustom"));
    }

    public boolean isFiebotAutoStartFaceTracking(){
        return "true".equals(getConfigValue("isFiebotAutoStartFaceTracking"));
    }

    public boolean isFiebotFaceTrackingCustom(){
        return "true".equalsIgnoreCase(getConfigValue("isFiebotFaceTrackingCustom"));
    }

    public boolean isFiebotPrepareVideo(){
        return "true".equals(getConfigValue("isFiebotPrepareVideo"));
    }

    public boolean isFiebotPrepareVideoFast(){
        return "true".equals(getConfigValue("isFiebotPrepareVideoFast"));
    }

    public boolean isFlashLightDropDown(){
        return "true".equals(getConfigValue("isFlashLightDropDown"));
    }

    public boolean isGimbalDefaultCameraFacingBack(){
        // Reads the key gimbalDefaultCameraFacingBack, without the "is" prefix most keys carry.
        return "true".equals(getConfigValue("gimbalDefaultCameraFacingBack"));
    }

    public boolean isGimbalPanoramaRecoverCameraFacing(){
        return "true".equals(getConfigValue("isGimbalPanoramaRecoverCameraFacing"));
    }

    public boolean isGimbalPrepareVideo(){
        return "true".equals(getConfigValue("isGimbalPrepareVideo"));
    }

    public boolean isGimbalPrepareVideoFast(){
        return "true".equals(getConfigValue("isGimbalPrepareVideoFast"));
    }

    public boolean isGimbalShowFaceTrackingErrorToast(){
        // Key also lacks the "is" prefix: gimbalShowFaceTrackingErrorToast.
        return "true".equals(getConfigValue("gimbalShowFaceTrackingErrorToast"));
    }

    public boolean isIncreaseScreenBrightness(){
        return "true".equals(getConfigValue("isIncreaseScreenBrightness"));
    }

    public boolean isManualCamera(){
        return "true".equals(getConfigValue("isManualCamera"));
    }

    public boolean isManualEnable(){
        return "true".equals(getConfigValue("isManualEnable"));
    }

    public boolean isManualFocus(){
        return "true".equalsIgnoreCase(getConfigValue("isManualFocus"));
    }

    public boolean isManualSetting(){
        return "true".equals(getConfigValue("isManualSetting"));
    }

    public boolean isMirrorOpen(){
        return "true".equals(getConfigValue("isMirrorOpen"));
    }

    public boolean isNewPanorama(){
        return "true".equalsIgnoreCase(getConfigValue("isNewPanorama"));
    }

    public boolean isNoVideoAreaRotation(){
        return "true".equals(getConfigValue("isNoVideoAreaRotation"));
    }

    public boolean isNotShowZoomSeekBar(){
        return "true".equals(getConfigValue("isNotShowZoomSeekBar"));
    }

    public boolean isObjectTrackingEnable(){
        return "true".equals(getConfigValue("isObjectTrackingEnable"));
    }

    public boolean isOppositeGimbal(){
        return "true".equals(getConfigValue("isOppositeGimbal"));
    }

    /**
     * Returns true for any context, because the constructor always assigns configDelegate.
     */
    public boolean isDelegateReady(Context context){
        if(configDelegate == null) {
            throw new NullPointerException();
        }
        return true;
    }

    public boolean isPopChooseVideoSpeed(){
        return "true".equals(getConfigValue("isPopChooseVideoSpeed"));
    }

    public boolean isPopSettingTrackingSpeedCustom(){
        return "true".equals(getConfigValue("isPopSettingTrackingSpeedCustom"));
    }

    /**
     * Null or empty text gives 0; any other non-numeric text throws NumberFormatException to the
     * caller, unlike getDefTrackingSpeed which swallows it.
     */
    public int getDefMode(){
        String value = getConfigValue("DefMode");
        if(TextUtils.isEmpty(value)){
            return 0;
        }else{
            return Integer.parseInt(value);
        }
    }

    public boolean isRemoteVideoPrepare(){
        return "true".equals(getConfigValue("isRemoteVideoPrepare"));
    }

    /**
     * Starts at 1, takes the parsed setting if numeric, then snaps to the first allowed speed when
     * the value is not in getTrackingSpeedList. With no trackingSpeedList the list is [0, 1, 2],
     * so a setting of "5" becomes 0 while an empty setting stays 1.
     */
    public int getDefTrackingSpeed(){
        int defValue = 1;
        try{
            defValue = Integer.parseInt(getConfigValue("defTrackingSpeed"));
        }catch (NumberFormatException ignore){ }
        ArrayList<Integer> range = getTrackingSpeedList();
        if(!range.contains(defValue)){
            // getTrackingSpeedList never returns an empty list, so get(0) always has an element.
            defValue = range.get(0);
        }
        return defValue;
    }

    public boolean isRotateAlertLinLay(){
        return "true".equals(getConfigValue("isRotateAlertLinLay"));
    }

    public String getDeviceUpgradeClassName(){
        return getConfigValue("deviceUpgradeClassName");
    }

    public boolean isSettingAudioRecord(){
        return "true".equalsIgnoreCase(getConfigValue("isSettingAudioRecord"));
    }

    public String getGimbalSettingActivityClassName(){
        return getConfigValue("gimbalSettingActivityClassName");
    }

    public boolean isSettingCheckVersion(){
        return "true".equals(getConfigValue("isSettingCheckVersion"));
    }

    public boolean isSettingFaceFrame(){
        return "true".equalsIgnoreCase(getConfigValue("isSettingFaceFrame"));
    }

    /**
     * Splits the comma list once and caches it, with no trimming: "a, b" keeps the leading space
     * in " b". The split result comes from Arrays.asList and is fixed-size, while the empty
     * fallback is a growable ArrayList.
     */
    public List<String> getLiveTypes(){
        if(liveTypesCache == null) {
            String types = getConfigValue("liveTypes");
            if (TextUtils.isEmpty(types)) {
                liveTypesCache = new ArrayList<>();
            } else {
                liveTypesCache = Arrays.asList(types.split(","));
            }
        }
        return liveTypesCache;
    }

    public boolean isSettingNavigation(){
        return "true".equals(getConfigValue("isSettingNavigation"));
    }

    /**
     * Returns the same class for any context; the null check only matters if construction did not
     * complete.
     */
    public Class getMainActivityClass(Context context){
        if(configDelegate == null) {
            throw new NullPointerException();
        }
        return Main.class;
    }

    public boolean isSettingPop(){
        return "true".equalsIgnoreCase(getConfigValue("isSettingPop"));
    }

    public Class getRtspActivityClass(Context context){
        if(configDelegate == null) {
            throw new NullPointerException();
        }
        return RtspActivity.class;
    }

    public boolean isSettingTrackingSpeedCustom(){
        return "true".equals(getConfigValue("isSettingTrackingSpeedCustom"));
    }

    /**
     * Fills the four fields on first call and caches the object, so later config changes are
     * ignored and every caller shares, and can modify, the same instance.
     */
    public RestreamConfig getRestreamConfig(){
        if(restreamConfig == null) {
            restreamConfig = new RestreamConfig();
            restreamConfig.clientId = getConfigValue("restreamClientId");
            restreamConfig.clientSecret = getConfigValue("restreamClientSecret");
            restreamConfig.redirectUri = getConfigValue("restreamRedirectUri");
            restreamConfig.guideUrl = getConfigValue("restreamGuideUrl");
        }
        return restreamConfig;
    }

    public boolean isShowResolution(){
        return "true".equals(getConfigValue("isShowResolution"));
    }

    public Class getStickActivityClass(Context context){
        if(configDelegate == null) {
            throw new NullPointerException();
        }
        return com.torrodor.stick.Main.class;
    }

    public boolean isStartSWFaceTrackingAuto(){
        return "true".equalsIgnoreCase(getConfigValue("isStartSWFaceTrackingAuto"));
    }

    /**
     * Empty or non-numeric stickStartRotationCorrection gives 0.
     */
    public int getStickStartRotationCorrection(){
        int value;
        try {
            value = Integer.parseInt(getConfigValue("stickStartRotationCorrection"));
        } catch (NumberFormatException e) {
            value = 0;
        }
        return value;
    }

    public boolean isStickFaceTrackingCustom(){
        return "true".equalsIgnoreCase(getConfigValue("isStickFaceTrackingCustom"));
    }

    /**
     * Parses a JSON array of integers such as "[0,3,10]"; invalid JSON or an empty array fall back
     * to [0, 1, 2, 3, 5]. A new list is built on each call.
     */
    public ArrayList<Integer> getStickTimerSecList(){
        ArrayList<Integer> range = new ArrayList<>();
        try {
            JSONArray jsArr = new JSONArray(getConfigValue("stickTimerSec"));
            int len = jsArr.length();
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    range.add(jsArr.getInt(i));
                }
            }
        }catch (JSONException ignore){ }
        // An entry that getInt cannot convert stops parsing but keeps earlier entries, so
        // [3,"x",5] returns [3] rather than the fallback.
        if(range.size() == 0){
            range.add(0);
            range.add(1);
            range.add(2);
            range.add(3);
            range.add(5);
        }
        return range;
    }

    public boolean isSupportBlueHeadset(){
        return "true".equals(getConfigValue("isSupportBlueHeadset"));
    }

    /**
     * Empty gives 1; non-numeric text throws NumberFormatException. The value is not checked
     * against getStickTimerSecList.
     */
    public int getStickTimerSecDef(){
        String value = getConfigValue("stickTimerSecDef");
        if(!TextUtils.isEmpty(value)){
            return Integer.parseInt(value);
        }else{
            return 1;
        }
    }

    /**
     * Exact, case-sensitive match of dockModel against the comma-separated supportMoveFastDocks,
     * with no trimming, so "A, B" does not match "B".
     */
    public boolean supportsMoveFast(String dockModel){
        List<String> modelList =
                Arrays.asList(getConfigValue("supportMoveFastDocks").split(","));
        return modelList.contains(dockModel);
    }

    /**
     * Same parsing and partial-result rule as getStickTimerSecList, with fallback [0, 1, 2];
     * getDefTrackingSpeed relies on the result never being empty.
     */
    public ArrayList<Integer> getTrackingSpeedList(){
        ArrayList<Integer> range = new ArrayList<>();
        String json = getConfigValue("trackingSpeedList");
        try {
            JSONArray jsArr = new JSONArray(json);
            int len = jsArr.length();
            for(int i=0;i<len;i++){
                range.add(jsArr.getInt(i));
            }
        } catch (JSONException ignore) { }
        if(range.size() == 0){
            range.add(0);
            range.add(1);
            range.add(2);
        }
        return range;
    }

    public boolean isTrackingSpeedCustom(){
        return "true".equals(getConfigValue("isTrackingSpeedCustom"));
    }

    /**
     * 999 when videoMoveFastPointMax is empty or non-numeric.
     */
    public int getVideoMoveFastPointMax(){
        int value = 999;
        try{
            value = Integer.parseInt(getConfigValue("videoMoveFastPointMax"));
        }catch (NumberFormatException ignore){ }
        return value;
    }

    public boolean isVideoFaceTrackingAuto(){
        return "true".equals(getConfigValue("isVideoFaceTrackingAuto"));
    }

    /**
     * Precedence: an explicit videoTypes list wins; otherwise fiebotVideoFastType selects a preset
     * from fiebotVideoModes; otherwise just normal. For example, empty videoTypes with
     * fiebotVideoFastType "2" gives [normal, custom].
     */
    public List<String> getVideoTypes(){
        if(videoTypesCache == null) {
            String types = getConfigValue("videoTypes");
            if (TextUtils.isEmpty(types)) {
                String fiebotVideoModeKey = getConfigValue("fiebotVideoFastType");
                if(fiebotVideoModes.containsKey(fiebotVideoModeKey)) {
                    // Arrays.asList wraps the map's array directly, so set() on the returned list
                    // changes the shared preset.
                    videoTypesCache = Arrays.asList(fiebotVideoModes.get(fiebotVideoModeKey));
                }else{
                    videoTypesCache = Collections.singletonList("normal");
                }
            } else {
                videoTypesCache = Arrays.asList(types.split(","));
            }
        }
        return videoTypesCache;
    }

    /**
     * Returns false for one hard-coded manufacturer and model pair whatever the setting, otherwise
     * true only for a case-insensitive "true". DeviceReport.manufacturer is dereferenced first, so
     * it must be set before this is called.
     */
    public boolean isVideoFaceTrackingChoice(){
        return !(DeviceReport.manufacturer.equalsIgnoreCase("Asus") &&
                DeviceReport.model.equalsIgnoreCase("ASUS_Z00AD")) &&
            "true".equalsIgnoreCase(getConfigValue("isVideoFaceTrackingChoice"));
    }

    /**
     * Copies settings into static fields of AppSettings, FeatureFlags and FaceView, into the
     * "TorroDor" preferences, and into the model and product tables. These values are not
     * re-read afterwards, so config changes need another call.
     */
    public void applyConfig(Context context){

        // AppSettings
        AppSettings.sEnabled = WFApp.getInstance().isDebugMode();
        // Each preference write is its own edit and apply, which updates the in-memory preferences
        // at once and writes to disk asynchronously.
        boolean isTrackingSpeedCustom = isTrackingSpeedCustom();
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit()
                .putBoolean("Tracking_Speed_Custom", isTrackingSpeedCustom).apply();
        // Uses the validated speed, so this static always holds a member of getTrackingSpeedList.
        AppSettings.defaultTrackingSpeed = getDefTrackingSpeed();
        // 0.2 is kept when faceTrackingFrameSizeRatio is empty or non-numeric; there is no range
        // check here, so "1.5" is passed on unchanged.
        float ratio = 0.2f;
        try {
            ratio = Float.parseFloat(getConfigValue("faceTrackingFrameSizeRatio"));
        } catch (NumberFormatException ignore) { }
        AppSettings.setFaceTrackingFrameSizeRatio(context, ratio);

        // FeatureFlags
        int defaultTimer = 2;
        // Unlike the ratio above, a non-numeric defRemoteTimerSec is not caught: the exception
        // aborts applyConfig and leaves every later step unapplied.
        String value = getConfigValue("defRemoteTimerSec");
        if(!TextUtils.isEmpty(value)){
            defaultTimer = Integer.parseInt(value);
        }
        AppSettings.defaultCountDownRemote = defaultTimer;
        FeatureFlags.active = isPhotoScaleEnabled();
        FeatureFlags.enabled = isSupportBlueHeadset();
        // Reads isOppositeGimbal directly, with the same exact match that isOppositeGimbal() uses.
        FeatureFlags.ready = "true".equals(getConfigValue("isOppositeGimbal"));

        // FaceView
        String[] previewRatios = getConfigValue("PicPreviewRatio").split(":");
        int[] size = null;
        if(previewRatios.length == 2){
            size = new int[]{Integer.valueOf(previewRatios[0]), Integer.valueOf(previewRatios[1])};
        }
        if(null != size){
            context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("PicPreviewSize_Width", size[0]).apply();
            context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("PicPreviewSize_Height", size[1]).apply();
        }
        FaceView.debugDraw = WFApp.getInstance().isDebugMode();

        // FaceTrackingMultiLimit
        int limit = 3;
        String limitText = getConfigValue("FaceTrackingMultiLimit");
        if(!TextUtils.isEmpty(limitText)) {
            try{
                limit = Integer.valueOf(limitText);
            }catch(NumberFormatException e){
                e.printStackTrace();
            }
        }
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("FaceTrackingMultiLimit", limit).apply();
        boolean faceTrackingMultiLimitTake = "true".equalsIgnoreCase(getConfigValue("isFaceTrackingMultiLimitTake"));
        context.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putBoolean("FaceTrackingMultiLimitTake", faceTrackingMultiLimitTake).apply();

        // DeviceModelChecker
        String modelConfig = AssetReader.readAsset("devices.json");
        if(null != modelConfig){
            try {
                JSONObject jsModelsObj = new JSONObject(modelConfig);
                Iterator<String> modelKeys = jsModelsObj.keys();
                while(modelKeys.hasNext()){
                    String modelName = modelKeys.next();
                    // getString returns the nested object as JSON text, which is parsed again; a
                    // value that is not an object throws JSONException here.
                    String jsModelObjStr = jsModelsObj.getString(modelName);
                    JSONObject jsModelObj = new JSONObject(jsModelObjStr);
                    HashMap<String, String> keyValues = new HashMap<>();
                    Iterator<String> keys = jsModelObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String setting = jsModelObj.getString(key);
                        keyValues.put(key, setting);
                    }
                    DeviceModelChecker.putModelConfig(modelName, keyValues);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // products.json follows the same steps into ProductConfig; it still runs if devices.json
        // failed, since each block has its own catch.
        modelConfig = AssetReader.readAsset("products.json");
        if(null != modelConfig){
            try {
                JSONObject jsModelsObj = new JSONObject(modelConfig);
                Iterator<String> modelKeys = jsModelsObj.keys();
                while(modelKeys.hasNext()){
                    String modelName = modelKeys.next();
                    String jsModelObjStr = jsModelsObj.getString(modelName);
                    JSONObject jsModelObj = new JSONObject(jsModelObjStr);
                    HashMap<String, String> keyValues = new HashMap<>();
                    Iterator<String> keys = jsModelObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String setting = jsModelObj.getString(key);
                        keyValues.put(key, setting);
                    }
                    ProductConfig.setConfig(modelName, keyValues);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty gives 0; non-numeric text throws NumberFormatException, as in getStopVideoMode.
     */
    public int getRemoteCaptureMode(){
        String value = getConfigValue("remoteCaptureMode");
        if(TextUtils.isEmpty(value)){
            return 0;
        }else{
            return Integer.parseInt(value);
        }
    }

    public boolean isAdOpen(){
        return "true".equalsIgnoreCase(getConfigValue("isAdOpen"));
    }

    public int getStopVideoMode(){
        String value = getConfigValue("stopVideoMode");
        if(TextUtils.isEmpty(value)){
            return 0;
        }else{
            return Integer.parseInt(value);
        }
    }

    public boolean isBetaOptionOpen(){
        return "true".equals(getConfigValue("isBetaOptionOpen"));
    }

    public boolean isVideoFaceTrackingDefault(){
        // Key lacks the "is" prefix: videoFaceTrackingDefault.
        return "true".equals(getConfigValue("videoFaceTrackingDefault"));
    }
    public boolean isCanHideControl(){
        return "true".equals(getConfigValue("isCanHideControl"));
    }

    public boolean isConnectPop(){
        return "true".equalsIgnoreCase(getConfigValue("isConnectPop"));
    }

    public boolean isConnectRemote(){
        return "true".equals(getConfigValue("isConnectRemote"));
    }

    public boolean isCustomSettingView(){
        return "true".equals(getConfigValue("isCustomSettingView"));
    }

    public boolean isDoubleModeFrameOff() {
        return "true".equals(getConfigValue("isDoubleModeFrameOff"));
    }

    public boolean isEnableBroadcastLive() {
        return "true".equals(getConfigValue("isEnableBroadcastLive"));
    }
}
