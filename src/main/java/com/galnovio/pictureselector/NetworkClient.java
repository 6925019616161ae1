/*
 * Static helpers that post gateway requests and turn the JSON reply into a LoadResult, mapping
 * failures to localized error messages. Feature switches come from ConfigManager sections or the
 * "settings" preferences. Each third-party login check needs that SDK's marker class on the
 * classpath, and some also need a non-empty key in ThirdPartyConfig. The remaining helpers load
 * the member avatar, start or stop book sync, and check RSA signatures on strings encoded for
 * PaymentCodec.
 */
package com.galnovio.pictureselector;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.ImageView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.LoadResult;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.ThirdPartyConfig;
import com.galnovio.wonderfie.payment.billing.util.PaymentException;
import com.galnovio.wonderfie.payment.billing.util.PaymentCodec;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ImageLoader;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.http.GatewayRequest;
import com.galnovio.wonderfie.cache.CacheSession;
import com.galnovio.wonderfie.book.sync.BookDownloader;
import com.galnovio.wonderfie.book.sync.BookUploader;
import com.galnovio.wonderfiemember.R;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

public final class NetworkClient {
    /**
     * Posts the order number, check code, amount and payment fields to the gateway's
     * StoragePayment action and returns the parsed result. The float amount is sent through
     * String.valueOf, so 12.5f goes as "12.5". Any exception while building or parsing becomes the
     * generic unknown-error result instead of propagating.
     */
    public static LoadResult requestStoragePayment(final String orderNumber,
                                                   final String checkCode,
                                                   final float paymentAmount,
                                                   final String paymentMethod,
                                                   final String paymentDetails) {
        try {
            GatewayRequest request = new GatewayRequest("so",
                    "StoragePayment");
            request.addParam("SoNbr", orderNumber);
            request.addParam("SoChkCode", checkCode);
            request.addParam("SoAmount", String.valueOf(paymentAmount));
            request.addParam("Payment", paymentMethod);
            request.addParam("PaymentInfo", paymentDetails);
            return parseServerResponse(request);
        } catch (Exception e) {
            e.printStackTrace();
            return unknownErrorResult();
        }
    }

    public static boolean isPaiDuoLaLoginDisabled() {
        return "true".equals(ConfigManager.getInstance().getString("Member",
                "disableLoginForPaiDuoLa"));
    }

    /**
     * Posts the request, then sorts the reply by its RetCode field, which counts as 0 when
     * missing. Code 0 is an error carrying the server's Msg, or the generic server-error text when
     * Msg is empty. Code 1 is success with the whole JSON as data. Codes 997 to 999 are errors
     * carrying only the code. Any other code returns the result with neither error nor data set
     * here.
     */
    public static LoadResult parseServerResponse(
            final GatewayRequest request) {
        final LoadResult result = new LoadResult();
        request.post();
        if (!request.hasError()) {
            try {
                JSONObject json = request.getJson();
                int code = JsonUtils.getInt(json, "RetCode", 0);
                switch (code) {
                    case 0:
                        result.setError(true);
                        String msg = JsonUtils.getString(json, "Msg", "");
                        result.setMessage(TextUtils.isEmpty(msg) ? WFApp.getInstance()
                                .getString(
                                        com.galnovio.wonderfiebasic.R.string.wf_basic_server_error)
                                : msg);
                        break;
                    case 1:
                        result.setData(json);
                        // InformTick is read as an int and widened to long before going to
                        // CacheSession.syncTick; a missing field passes 0.
                        long inf = JsonUtils.getInt(json, "InformTick", 0);
                        new CacheSession()
                                .syncTick(inf);
                        break;
                    case 997:
                    case 998:
                    case 999:
                        result.setError(true);
                        result.setCode(code);
                        // Only 999 also triggers the kickout dialog; for 997 and 998 the caller
                        // reacts through getCode.
                        if (code == 999) {
                            WFApp.getInstance().showKickoutDialog();
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A failure while reading the JSON is reported with the server-error text, while a
                // failed post in the else branch gets the network-error text, so callers can tell
                // the two apart by message.
                result.setError(true);
                result.setMessage(WFApp.getInstance()
                        .getString(com.galnovio.wonderfiebasic.R.string.wf_basic_server_error));
            }
        } else {
            result.setError(true);
            result.setMessage(WFApp.getInstance()
                    .getString(com.galnovio.wonderfiebasic.R.string.wf_basic_network_error));
        }
        return result;
    }

    /**
     * Enabled only when the SDK's activity class is present; after that, any config value except a
     * case-insensitive "false", including a missing one, leaves it on.
     */
    public static boolean isFacebookEnabled() {
        if (JsonUtils
                .classExists("com.facebook.FacebookActivity")) {
            return !"false".equalsIgnoreCase(ConfigManager
                    .getInstance().getString("Facebook", "enable"));
        }
        return false;
    }

    /**
     * Looks the string up by field name through WFApp.getResourceId, which returns 0 when nothing
     * is found; in that case the name itself comes back, so an unknown "wf_ok" returns "wf_ok".
     */
    public static String getStringByName(String name) {
        int id = WFApp.getInstance().getResourceId("string", name);
        if (id > 0) {
            return WFApp.getInstance().getString(id);
        }
        return name;
    }

    /**
     * Wraps the localized unknown-error text; errorResult below builds an error that has only a
     * message, with no code or data.
     */
    public static LoadResult unknownErrorResult() {
        return errorResult(WFApp.getInstance()
                .getString(com.galnovio.wonderfiebasic.R.string.wf_basic_unknown_error));
    }

    public static LoadResult errorResult(String msg) {
        LoadResult result = new LoadResult();
        result.setError(true);
        result.setMessage(msg);
        return result;
    }

    /**
     * Reads false when the preference was never written.
     */
    public static boolean isLateBeautyGraphEnabled() {
        return getSettingsPrefs().getBoolean(
                "graph_late_beauty", false);
    }

    /**
     * Maps the session's login type, compared case-insensitively, to its small login icon; an
     * unrecognized type gets the same icon as "system".
     */
    public static int getLoginIconRes() {
        String lt = MemberSession.getInstance().getLoginType();
        if (lt.equalsIgnoreCase("system")) {
            return R.drawable.member_ic_login_swonderfie;
        } else if (lt.equalsIgnoreCase("fb")) {
            return R.drawable.member_ic_login_sfb;
        } else if (lt.equalsIgnoreCase("googleplus")) {
            return R.drawable.member_ic_login_sgplus;
        }else if (lt.equalsIgnoreCase("qq")) {
            return R.drawable.member_ic_login_sqq;
        }else if (lt.equalsIgnoreCase("sina")) {
            return R.drawable.member_ic_login_ssina;
        }else if (lt.equalsIgnoreCase("twitter")) {
            return R.drawable.member_ic_login_stw;
        }else if (lt.equalsIgnoreCase("instagram")) {
            return R.drawable.member_ic_login_sinstagram;
        }else if (lt.equalsIgnoreCase("wx")) {
            return R.drawable.member_ic_login_swechat;
        } else {
            return R.drawable.member_ic_login_swonderfie;
        }
    }

    /**
     * Every settings flag in this class reads this one "settings" file; mode 0 is
     * Context.MODE_PRIVATE.
     */
    public static SharedPreferences getSettingsPrefs() {
        return WFApp.getInstance().getSharedPreferences(
                "settings", 0);
    }

    /**
     * [Member] loginOptional: whether the live screens take a third-party account without a member
     * login.
     */
    public static boolean isMemberLoginOptional() {
        // Only a case-insensitive "true" turns this on; a missing key reads as false.
        return "true".equalsIgnoreCase(ConfigManager.getInstance().getString("Member", "loginOptional"));
    }

    /**
     * Whether the live screens go on without a bound mobile number: unless [Member] forceBindMobile
     * is "true".
     */
    public static boolean isMobileBindingSkipped() {
        // Because of the negation, a missing key counts as skipped, and binding is required only
        // when the key is set to "true".
        return !"true".equalsIgnoreCase(ConfigManager.getInstance().getString("Member", "forceBindMobile"));
    }

    /**
     * Same rule as isFacebookEnabled: the sign-in class must exist, and only an explicit "false"
     * under [GPlus] enable turns it off.
     */
    public static boolean isGooglePlusEnabled() {
        if (JsonUtils
                .classExists("com.google.android.gms.auth.api.signin.GoogleSignIn")) {
            return !"false".equalsIgnoreCase(ConfigManager
                    .getInstance().getString("GPlus", "enable"));
        }
        return false;
    }

    /**
     * Defaults to true, unlike the graph flag, so beeps stay on until a setting is saved.
     */
    public static boolean isSystemBeepEnabled() {
        return getSettingsPrefs().getBoolean(
                "nofi_systemBeep", true);
    }

    /**
     * Needs both the SDK's activity class and a non-empty app id; if either is missing the login
     * is reported unavailable.
     */
    public static boolean isQqLoginAvailable() {
        return JsonUtils
                .classExists("com.tencent.tauth.AuthActivity")
                && !TextUtils
                .isEmpty(ThirdPartyConfig.qqAppId);
    }


    /**
     * Writes to the "data" preferences, not "settings"; commit() writes synchronously.
     */
    public static void saveAppWidgetMode(int mode) {
        SharedPreferences.Editor editor = WFApp.getInstance()
                .getDataPreferences().edit();
        editor.putInt("appwidget_mode", mode);
        editor.commit();
    }

    /**
     * A non-null, non-empty tag marks the view as already filled, and loading is then skipped;
     * nothing here sets that tag, so the caller must set it.
     */
    public static void loadAvatarIfMissing(ImageView imageView) {
        Object tag = imageView.getTag();
        if (tag == null || tag.toString().isEmpty()) {
            loadUserAvatar(imageView);
        }
    }

    /**
     * With no photo URL the default picture is set at once. Otherwise ImageLoader caches the image
     * under the user directory, with the same default drawable as its placeholder.
     */
    public static void loadUserAvatar(ImageView imageView) {
        String photo = MemberSession.getInstance().getPhoto();
        if (TextUtils.isEmpty(photo)) {
            imageView
                    .setImageResource(R.drawable.member_user_default_pic);
            return;

        }
        new ImageLoader(FileStorage.userDir(),
                WFApp.getInstance().getResources()
                        .getDrawable(R.drawable.member_user_default_pic))
                .displayImageWithListeners(photo, imageView, null, null);
    }


    /**
     * Same two-part check as isQqLoginAvailable, here using the registration activity class and
     * the app key.
     */
    public static boolean isWeiboAvailable() {
        return JsonUtils
                .classExists("com.sina.weibo.sdk.register.mobile.MobileRegisterActivity")
                && !TextUtils.isEmpty(ThirdPartyConfig.sinaAppKey);
    }

    /**
     * Starts uploads before downloads; stopBookSync cancels in the opposite order, downloads
     * first.
     */
    public static void startBookSync() {
        BookUploader.getInstance().startUploadSync();
        BookDownloader.getInstance().startDownload();
    }

    public static void stopBookSync() {
        BookDownloader.getInstance().cancelAll();
        BookUploader.getInstance().cancelAllUploads();
    }

    /**
     * Sync is on by default, while the Wi-Fi-only flag below stays off until it is set.
     */
    public static boolean isSyncEnabled() {
        return getSettingsPrefs().getBoolean("sync", true);
    }

    public static boolean isWifiSyncEnabled() {
        return getSettingsPrefs().getBoolean("sync_wifi", false);
    }

    public static boolean isTwitterAvailable() {
        return JsonUtils
                .classExists("twitter4j.TwitterFactory")
                && !TextUtils.isEmpty(ThirdPartyConfig.twitterAppKey);
    }

    /**
     * Returns false at once if any argument is empty. The public key is decoded with PaymentCodec
     * and read as an X.509 RSA key. A bad encoding or key spec throws IllegalArgumentException
     * instead of returning false, and a missing RSA provider throws RuntimeException.
     */
    public static boolean verifySignature(String publicKey,
                                          String signedData, String signature) {
        if (TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(publicKey)
                || TextUtils.isEmpty(signature)) {
            return false;
        }

        PublicKey key = null;
        try {
            byte[] decodedKey = PaymentCodec
                    .decode(publicKey);
            KeyFactory keyFactory = null;
            try {
                keyFactory = KeyFactory.getInstance("RSA");
                key = keyFactory
                        .generatePublic(new X509EncodedKeySpec(decodedKey));
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            } catch (InvalidKeySpecException e) {
                throw new IllegalArgumentException(e);
            }
        } catch (PaymentException e) {
            throw new IllegalArgumentException(e);
        }

        try {
            // Verifies SHA1withRSA over the signed data's bytes in the platform default charset. A
            // signature that does not match returns false, and so does any algorithm, key,
            // signature or decoding failure in this block.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(PaymentCodec
                    .decode(signature));
        } catch (NoSuchAlgorithmException e) {
        } catch (InvalidKeyException e) {
        } catch (SignatureException e) {
        } catch (PaymentException e) {
        }

        return false;
    }

    public static boolean isWeChatAvailable() {
        return JsonUtils
                .classExists("com.tencent.mm.sdk.openapi.WXMediaMessage")
                && !TextUtils
                .isEmpty(ThirdPartyConfig.wechatAppKey);
    }

}
