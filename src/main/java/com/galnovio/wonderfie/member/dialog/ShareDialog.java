/*
 * Shows a list of share targets in a dialog fragment and, when one is tapped, sends the title,
 * text, URL or local image to that service. newInstance packs the arguments, onCreate unpacks
 * them, onCreateView builds the rows from availability checks, and onShareItemSelected dispatches
 * on the tapped row's type key. Services with their own login or SDK flow keep their delegate in a
 * field so onActivityResult can forward results to it, and the helper callback and runnable
 * classes read the package-visible fields directly. shareType 1 selects image sharing of
 * localImage; other values share a link or text.
 */
package com.galnovio.wonderfie.member.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.torrodor.hohemstudiox.R;
import com.galnovio.pictureselector.NetworkClient;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.log2.Log;
import com.galnovio.wonderfie.manager.Analytics;
import com.galnovio.wonderfie.member.thirdpart.api.FBDelegate;
import com.galnovio.wonderfie.member.thirdpart.api.QqDelegate;
import com.galnovio.wonderfie.member.thirdpart.api.ThirdPartLogin;
import com.galnovio.wonderfie.member.thirdpart.api.TwitterLogin;
import com.galnovio.wonderfie.member.thirdpart.api.WeiboDelegate;
import com.galnovio.wonderfie.member.thirdpart.api.WechatShare;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareDialog extends DialogFragment{

    /**
     * Created in onCreate only when Facebook is enabled and unregistered in onDestroy; otherwise
     * null, which is why onActivityResult checks it.
     */
    protected FBDelegate facebookDelegate;
    private ListView listView;
    /**
     * Set in onAttach; every string lookup, intent launch and delegate call goes through it, so
     * the fragment must be attached before any of them run.
     */
    Activity activity;
    /**
     * 1 means image sharing of localImage; in most branches any other value takes the link or text
     * path. Read from the type argument, defaulting to 0.
     */
    int shareType = 0;
    /**
     * Assigned only when the Weibo row is tapped, and read back by SinaShareCallback after login.
     */
    WeiboDelegate sinaDelegate;
    /**
     * Package-visible so the helper classes can read them; onCreate may replace localImage with a
     * cache file path.
     */
    String title, shareUrl, localImage;
    private String content, image;
    private SimpleAdapter adapter;
    /**
     * Backing list for adapter; it is kept across view recreation and refilled in place, so the
     * existing adapter sees the new rows.
     */
    private List<Map<String, Object>> items;
    private QqDelegate qqDelegate;
    /**
     * Sent to analytics with each tapped row.
     */
    private String actionName = "";

    /**
     * Appends the main service rows to list and returns that same list. Each row is a map with img
     * (drawable id), name (label) and type (the key onShareItemSelected switches on). LINE is
     * always added; the other rows depend on availability checks or on shareType.
     */
    private List<Map<String, Object>> addPrimaryShareItems(List<Map<String, Object>> list) {
        // facebook
        if (NetworkClient.isFacebookEnabled()) {
            Map<String, Object> fbItem = new HashMap<String, Object>();
            fbItem.put("img", R.drawable.share_fb);
            fbItem.put("name", activity.getString(R.string.wf_member_share_fb));
            fbItem.put("type", "fb");
            list.add(fbItem);
        }
        // line
        Map<String, Object> lineItem = new HashMap<String, Object>();
        lineItem.put("img", R.drawable.share_line);
        lineItem.put("name", activity.getString(R.string.wf_member_share_line));
        lineItem.put("type", "line");
        list.add(lineItem);

        // ins
        if (shareType == 1) {
            Map<String, Object> instagramItem = new HashMap<String, Object>();
            instagramItem.put("img", R.drawable.share_instagram);
            instagramItem.put("name", activity.getString(R.string.wf_member_share_instagram));
            instagramItem.put("type", "instagram");
            list.add(instagramItem);
        }

        //twitter
        if (NetworkClient.isTwitterAvailable()) {
            Map<String, Object> twitterItem = new HashMap<String, Object>();
            twitterItem.put("img", R.drawable.share_twitter);
            twitterItem.put("name", activity.getString(R.string.wf_member_share_twitter));
            twitterItem.put("type", "twitter");
            list.add(twitterItem);
        }

        //whatsapp
        if (!"false".equalsIgnoreCase(ConfigManager.getInstance().getString("WhatsApp", "enable"))) {
            Map<String, Object> whatsappItem = new HashMap<String, Object>();
            whatsappItem.put("img", R.drawable.share_whatsapp);
            whatsappItem.put("name", activity.getString(R.string.wf_member_share_whatsapp));
            whatsappItem.put("type", "whatsapp");
            list.add(whatsappItem);
        }
        return list;
    }

    /**
     * Shows a one-button message on the activity rather than on this fragment, so it still appears
     * after dismiss() has been called earlier in the same branch.
     */
    private void showErrorDialog(String message) {
        CommonDialog dialog = new CommonDialog(activity);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.show();
    }

    /**
     * Appends Weibo and QQ rows. Qzone is nested under the QQ check, so it never appears without
     * QQ, and it is left out for image shares.
     */
    private List<Map<String, Object>> addSecondaryShareItems(List<Map<String, Object>> list) {
        //sina weibo
        if (NetworkClient.isWeiboAvailable()) {
            Map<String, Object> sinaItem = new HashMap<String, Object>();
            sinaItem.put("img", R.drawable.share_sina);
            sinaItem.put("name", activity.getString(R.string.wf_member_share_sina));
            sinaItem.put("type", "sina");
            list.add(sinaItem);
        }

        if (NetworkClient.isQqLoginAvailable()) {
            Map<String, Object> qqItem = new HashMap<String, Object>();
            qqItem.put("img", R.drawable.share_qq);
            qqItem.put("name", activity.getString(R.string.wf_member_share_qq));
            qqItem.put("type", "qq");
            list.add(qqItem);

            if (shareType != 1) {
                Map<String, Object> qzoneItem = new HashMap<String, Object>();
                qzoneItem.put("img", R.drawable.share_qzone);
                qzoneItem.put("name", activity.getString(R.string.wf_member_share_qzone));
                qzoneItem.put("type", "qzone");
                list.add(qzoneItem);
            }
        }
        return list;
    }

    /**
     * Called from TwitterShareCallback's worker thread after a successful post. It dismisses the
     * dialog, broadcasts the success action, then posts the toast to the UI thread through
     * ShareResultRunnable, which also clears the blocking progress.
     */
    static void notifyShareSucceeded(ShareDialog dialog) {
        dialog.dismiss();
        WFApp.getInstance().broadcastAction(ThirdPartLogin.SHARE_SUCCESS_ACTION, null);
        final String message = dialog.activity.getString(R.string.wf_member_share_succeed);
        dialog.activity.runOnUiThread(new ShareResultRunnable(dialog, message));
    }

    /**
     * shareGroup chooses the group target over a single chat. shareType 0 sends a webpage card
     * that uses localImage as its picture; any other value sends localImage alone.
     */
    private void shareViaWechat(boolean shareGroup) {
        WechatShare wechatShare = new WechatShare();
        if (shareType == 0) {
            wechatShare.shareWebpage(activity, shareGroup, shareUrl, title, content, localImage);
        } else {
            wechatShare.shareImage(activity, shareGroup, localImage);
        }
    }

    /**
     * Failure counterpart of notifyShareSucceeded; it uses the failed action and the failed
     * message.
     */
    static void notifyShareFailed(ShareDialog dialog) {
        dialog.dismiss();
        WFApp.getInstance().broadcastAction(ThirdPartLogin.SHARE_FAILED_ACTION, null);
        final String message = dialog.activity.getString(R.string.wf_member_share_failed);
        dialog.activity.runOnUiThread(new ShareResultRunnable(dialog, message));
    }

    /**
     * Packs the share data into fragment arguments, which survive fragment recreation, under the
     * keys that onCreate reads; coverPath is stored under basePath.
     */
    public static ShareDialog newInstance(Context context, String actionName, String title, String content, String image, String localImage, String shareUrl, String coverPath) {
        ShareDialog dialog = new ShareDialog();
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("content", content);
        data.putString("image", image);
        data.putString("shareUrl", shareUrl);
        data.putString("localImage", localImage);
        data.putString("basePath", coverPath);
        data.putString("actionName", actionName);
        dialog.setArguments(data);
        return dialog;
    }


    /**
     * Builds a file URI from localImage. A null localImage makes new File throw
     * NullPointerException, which both callers catch in their try blocks.
     */
    private Uri buildLocalImageUri() {
        Log.logDebug(ShareDialog.class, "m_localImage:" + localImage);
        File imageFile = new File(localImage);
        return Uri.fromFile(imageFile);
    }

    /**
     * Joins content and shareUrl with two spaces; for example content Hi and shareUrl u give "Hi
     * u". A null part prints as null through string concatenation.
     */
    final String buildShareText() {
        return content + "  " + shareUrl;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (sinaDelegate != null) {
            sinaDelegate.onActivityResult(requestCode, resultCode, data);
        }

        if (qqDelegate != null) {
            qqDelegate.onActivityResult(requestCode, resultCode, data);
        }

        if (facebookDelegate != null) {
            facebookDelegate.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (null != data) {
            title = data.getString("title", null);
            content = data.getString("content", null);
            image = data.getString("image", null);
            shareUrl = data.getString("shareUrl", null);
            localImage = data.getString("localImage", null);
            String coverPath = data.getString("basePath", "");
            if (URLUtil.isValidUrl(localImage)) {
                localImage = FileStorage.getUrlCachePath(coverPath, localImage);
            }
            actionName = data.getString("actionName", null);
            shareType = data.getInt("type", 0);
        }

        // Pairs with the unregister in onDestroy. The fb row is added under the same check, so a
        // tapped fb row finds facebookDelegate set.
        if (NetworkClient.isFacebookEnabled()) {
            facebookDelegate = new FBDelegate();
            facebookDelegate.registerCallbacks();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.PreviewDialog);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final FrameLayout rootView = new FrameLayout(inflater.getContext());
        View view = inflater.inflate(R.layout.member_share_dialog, rootView, false);
        // The inflated layout is wrapped in a FrameLayout so it can be sized to 60% of the screen
        // width; for example, 1080 px gives (int) 648.0 = 648 px.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (ScreenUtils.getScreenWidth(activity) * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT);
        rootView.addView(view, params);

        listView = (ListView) view.findViewById(R.id.lv_share);
        listView.setOnItemClickListener(new ShareDialogItemClickListener(this));
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

        // The WeChat rows always come first, as a pair for single chat and group.
        if (NetworkClient.isWeChatAvailable() && NetworkClient.isWeChatAvailable()) {
            Map<String, Object> wechatItem = new HashMap<String, Object>();
            wechatItem.put("img", R.drawable.share_wechat);
            wechatItem.put("name", activity.getString(R.string.wf_member_share_wechat));
            wechatItem.put("type", "wechat");
            items.add(wechatItem);

            Map<String, Object> wechatGroupItem = new HashMap<String, Object>();
            wechatGroupItem.put("img", R.drawable.share_wechat_group);
            wechatGroupItem.put("name", activity.getString(R.string.wf_member_share_wechatgroup));
            wechatGroupItem.put("type", "wechat_group");
            items.add(wechatGroupItem);
        }

        // Tablets list the secondary services before the primary ones, and phones the reverse. On
        // a phone with every check passing and shareType 0, the order is wechat, wechat_group, fb,
        // line, twitter, whatsapp, sina, qq, qzone.
        if (ScreenUtils.isTablet()) {
            addSecondaryShareItems(items);
            addPrimaryShareItems(items);
        } else {
            addPrimaryShareItems(items);
            addSecondaryShareItems(items);
        }
        // Refills the field list in place instead of replacing it, because the adapter created on
        // the first run holds a reference to that exact list.
        if (this.items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items.clear();
        }
        this.items.addAll(items);

        // Built once, mapping img to the icon view and name to the label view.
        if (adapter == null) {
            adapter = new SimpleAdapter(WFApp.getInstance(),
                    this.items, R.layout.share_item, new String[]{ "img", "name"}, new int[]{ R.id.iv_image, R.id.tv_name });
        } else {
            adapter.notifyDataSetChanged();
        }
        listView.setAdapter(adapter);
        // The more button and its divider are hidden, so the list is the only control.
        Button btn = (Button) view.findViewById(R.id.btn_share_more);
        view.findViewById(R.id.view_divider).setVisibility(View.GONE);
        btn.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (facebookDelegate != null) {
            facebookDelegate.unregisterCallbacks();
        }
        super.onDestroy();
    }

    /**
     * Runs on each tap. It reads the type of the row at position and starts that service's share.
     * Branches that hand off to another app dismiss first, while Facebook, Weibo and QQ keep the
     * dialog open during their flows. Every tap ends with an analytics event.
     */
    public void onShareItemSelected(int position) {
        String type = ((Map<String, Object>)adapter.getItem(position)).get("type").toString();
        // Set when a LINE chat activity is found or a WhatsApp intent resolves; each branch uses
        // it on its own.
        boolean handled = false;
        if(type.equals("fb")){
            // For image shares a blocking progress is shown, and FacebookShareRunnable loads the
            // bitmap on a new thread and then shares it.
            if (shareType == 1) {
                WFApp.getInstance().showBlockingProgress(activity, "", "", false);
                new Thread(new FacebookShareRunnable(this)).start();
            } else {
                // A link share describes the page with shareUrl, title, the combined share text
                // and the remote image URL.
                FBDelegate.Link link = new FBDelegate.Link();
                link.setContentUrl(shareUrl);
                link.setContentDescription(buildShareText());
                link.setContentTitle(title);
                link.setImageUrl(image);
                facebookDelegate.shareLinkWithFragment(this,link, new FacebookShareCallback(this));
            }
        }else if(type.equals("wechat")){
            dismiss();
            shareViaWechat(false);
        } else if (type.equals("wechat_group")) {
            dismiss();
            shareViaWechat(true);
        }else if(type.equals("line")){
            dismiss();
            // Scans installed apps for the LINE package; without it the user sees an error message
            // and nothing is launched.
            boolean isLineAvailable = false;
            List<ApplicationInfo> pkgList = activity.getPackageManager().getInstalledApplications(0);
            for (ApplicationInfo info:pkgList){
                if (info.packageName.equals("jp.naver.line.android")) {
                    isLineAvailable = true;
                    break;
                }
            }
            if(!isLineAvailable) {
                showErrorDialog(activity.getString(R.string.wf_member_share_line_error));
            } else {
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    if (shareType == 1) {
                        Uri uri = buildLocalImageUri();
                        if (uri != null) {
                            intent.setType("image/*");
                            intent.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                    } else {
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, buildShareText());
                    }

                    // Prefers a LINE activity that resolves for this intent and is the chat
                    // selector, matched by exact name or by any name containing SelectChat. If
                    // none matches, the known selector class is set directly. A launch failure is
                    // only logged.
                    List<ResolveInfo> resInfo = activity.getPackageManager().queryIntentActivities(intent, 0);
                    for (int i = 0; i < resInfo.size(); i++) {
                        if ("jp.naver.line.android".equals(resInfo.get(i).activityInfo.packageName)
                                && ("jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity".equals(resInfo.get(i).activityInfo.name)
                                || (resInfo.get(i).activityInfo.name.contains("SelectChat")))) {
                            intent.setClassName(resInfo.get(i).activityInfo.packageName, resInfo.get(i).activityInfo.name);
                            handled = true;
                            break;
                        }
                    }

                    if (!handled) {
                        intent.setClassName("jp.naver.line.android", "jp.naver.line.android.activity.selectchat.SelectChatActivityLaunchActivity");
                    }

                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }else if (type.equals("sina")) {
            // Kept in the field so onActivityResult can forward the login result;
            // SinaShareCallback shares once the login calls back.
            sinaDelegate = new WeiboDelegate();
            sinaDelegate.login(activity, new SinaShareCallback(this));
        } else if (type.equals("instagram")) {
            dismiss();
            try {
                Intent intent = new Intent(Intent.ACTION_SEND);
                // Targets the app's package directly; if that package is missing, startActivity
                // throws and the error message is shown.
                intent.setPackage("com.instagram.android");

                if (shareType == 1) {
                    Uri uri = buildLocalImageUri();
                    if (uri != null) {
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                }
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                showErrorDialog(activity.getString(R.string.wf_member_share_instagram_error));
            }
        } else if (type.equals("qq")) {
            // Kept in the field so onActivityResult can forward QQ's result; the same holds for
            // Qzone below.
            qqDelegate = new QqDelegate();
            if (shareType == 1) {
                qqDelegate.shareImageToQq(activity, localImage);
            } else {
                qqDelegate.shareWebToQq(activity, title, buildShareText(), shareUrl, image);
            }
        } else if (type.equals("qzone")) {
            qqDelegate = new QqDelegate();
            if (shareType == 1) {
                qqDelegate.shareImageToQzone(activity, localImage);
            } else {
                qqDelegate.shareWebToQzone(activity, title, buildShareText(), shareUrl, localImage);
            }
        } else if (type.equals("twitter")) {
            // The post happens in TwitterShareCallback after login, which reports the result
            // through notifyShareSucceeded or notifyShareFailed.
            dismiss();
            TwitterLogin twitterDelegate = new TwitterLogin();
            twitterDelegate.login(activity, new TwitterShareCallback(this, twitterDelegate));
        } else if (type.equals("whatsapp")) {
            dismiss();
            // Text shares go out as plain text, and image shares require localImage to be an
            // existing file. In both cases the intent is launched only if the WhatsApp package
            // resolves it.
            if (shareType == 0) {
                String text = buildShareText();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setPackage("com.whatsapp");
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                    handled = true;
                }
            } else {
                File imageFile = new File(localImage);
                if (imageFile.isFile()) {
                    Uri uri = Uri.fromFile(imageFile);
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    if (!TextUtils.isEmpty("")) {
                        intent.putExtra(Intent.EXTRA_TEXT, "");
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setPackage("com.whatsapp");
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        activity.startActivity(intent);
                        handled = true;
                    }
                }
            }
            // Reached when no WhatsApp activity matched or the image file is missing.
            if (!handled) {
                showErrorDialog(activity.getString(R.string.wf_member_share_whatsapp_error));
            }
        }
        // send GA event
        Analytics analytics = Analytics.getInstance();
        // Sent for every tapped row with actionName and the row type, whether or not the share
        // succeeded.
        analytics.sendEvent(WFApp.getInstance().getString(R.string.ga_member_share), actionName, type, null);
    }
}
