package com.galnovio.wonderfie.member.gui;

import static com.galnovio.wonderfie.member.gui.MemberAccountTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import app.gateway.host.GatewayStub;

import com.galnovio.wonderfie.book.gui.UserProfileActivity;
import com.galnovio.wonderfie.image.AssetReader;
import com.galnovio.wonderfie.image.DbDictManager;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.oauth.InstagramDialog;
import com.galnovio.wonderfie.member.oauth.OAuthDialog;
import com.galnovio.wonderfie.member.oauth.TwitterDialog;
import com.galnovio.wonderfie.member.object.User;
import com.torrodor.hohemstudiox.wxapi.WXEntryActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import com.torrodor.hohemstudiox.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Each provider's button in the login options signs its user in as the member
 * "provider#id" at the gateway stand-in (SDK stand-ins with the local test account), and without
 * that account the sign-in is cancelled and nothing is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartySignInTest {

    private GatewayStub server;

    @Before
    public void pointAtStandIn() throws Exception {
        server = GatewayStub.start(0).pointApp();
        DbDictManager.getInstance().syncTables(AssetReader.readAsset("db.json"));
        reloadTwitterSettings();
    }

    /**
     * twitter4j reads its settings once, when it is first loaded. A run starts the stand-in (which sets
     * them) before the app; in a test JVM an earlier test may have loaded twitter4j first, so they are
     * read again here as a fresh process would.
     */
    private static void reloadTwitterSettings() throws Exception {
        Field root = Class.forName("twitter4j.conf.PropertyConfigurationFactory").getDeclaredField("ROOT_CONFIGURATION");
        Constructor<?> fresh = Class.forName("twitter4j.conf.PropertyConfiguration").getDeclaredConstructor();
        fresh.setAccessible(true);
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        unsafe.putObject(unsafe.staticFieldBase(root), unsafe.staticFieldOffset(root), fresh.newInstance());
    }

    @After
    public void forget() {
        System.clearProperty("stub.signin.account");
        MemberSession.getInstance().markLoggedOut();
        MemberSession.getInstance().saveLoginData("", "{\"logininfo\":\"\",\"meminfo\":\"\"}");
    }

    /** The login options of a screen that asks for a member, and a tap on one provider. */
    private UserProfileActivity tap(int provider) {
        User other = new User();
        other.setUserId("3999");
        UserProfileActivity host = Robolectric.buildActivity(UserProfileActivity.class,
                new Intent().putExtra("user", other)).setup().get();
        host.findViewById(R.id.tv_follow).performClick(); // follow asks a signed-out user to sign in
        shadowOf(Looper.getMainLooper()).idle();
        View options = host.getSupportFragmentManager().findFragmentByTag("memberlogin").getView();
        if (options.findViewById(R.id.btn_other_login) != null) { // the cached account offers the others too
            options.findViewById(R.id.btn_other_login).performClick();
        }
        View option = options.findViewById(provider);
        assertEquals(View.VISIBLE, option.getVisibility());
        option.performClick();
        return host;
    }

    /** The web view loads the provider's page, whose answer (a redirect) the view starts loading in turn. */
    private static void signInOnThePage(Class<? extends OAuthDialog> type) throws Exception {
        waitFor(() -> type.isInstance(ShadowDialog.getLatestDialog()));
        WebView view = ((OAuthDialog) ShadowDialog.getLatestDialog()).getWebView();
        waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(view).getLastLoadedUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        shadowOf(view).getWebViewClient().onPageStarted(view, page.getHeaderField("Location"), null);
    }

    /** WeChat's answer reaches the app as the system starts the app's result screen with it. */
    private static void weChatAnswers(Activity host) {
        Intent answer = shadowOf(host).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void signsInAs(String member, String loginType) throws InterruptedException {
        waitFor(() -> MemberSession.getInstance().isLogin());
        assertEquals(member, MemberSession.getInstance().getUserId());
        assertEquals(loginType, MemberSession.getInstance().getLoginType());
        assertTrue(server.accounts.containsKey(member));
        MemberSession.getInstance().markLoggedOut();
    }

    @Test
    public void eachProviderSignsInItsMemberOrIsCancelled() throws Exception {
        tap(R.id.ll_facebook); // without a test account the SDKs cancel
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MemberSession.getInstance().isLogin());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wf_member_login_canceled), ShadowToast.getTextOfLatestToast());
        assertNull(server.accounts.get("fb#fb-hal"));
        ShadowToast.reset();
        weChatAnswers(tap(R.id.ll_wechat));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wf_member_login_canceled), ShadowToast.getTextOfLatestToast());
        assertFalse(MemberSession.getInstance().isLogin());
        assertNull(server.accounts.get("wx#wx-hal"));

        System.setProperty("stub.signin.account", "hal");
        tap(R.id.ll_facebook);
        signsInAs("fb#fb-hal", "fb");

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.GET_ACCOUNTS");
        UserProfileActivity host = tap(R.id.ll_google);
        Intent signIn = shadowOf(host).peekNextStartedActivityForResult().intent;
        assertEquals(10001, shadowOf(host).getNextStartedActivityForResult().requestCode);
        shadowOf(host).receiveResult(signIn, Activity.RESULT_OK, new Intent()); // Google's sign-in screen answers
        signsInAs("googleplus#" + ("hal".hashCode() & 0x7fffffff), "googleplus");

        tap(R.id.ll_twitter); // Twitter's and Instagram's sign-in pages open in the app's web view
        signInOnThePage(TwitterDialog.class);
        signsInAs("twitter#" + ("hal".hashCode() & 0x7fffffffL), "twitter");
        tap(R.id.ll_instagram);
        signInOnThePage(InstagramDialog.class);
        signsInAs("instagram#" + ("hal".hashCode() & 0x7fffffffL), "instagram");

        RuntimeEnvironment.setQualifiers("xlarge"); // QQ and Weibo show on large screens
        tap(R.id.ll_qq);
        signsInAs("qq#qq-hal", "qq");
        tap(R.id.ll_sina);
        signsInAs("sina#" + ("hal".hashCode() & 0x7fffffff), "sina");
        assertEquals("hal", server.accounts.get("sina#" + ("hal".hashCode() & 0x7fffffff))[1]);
        weChatAnswers(tap(R.id.ll_wechat)); // WeChat shows on every screen
        signsInAs("wx#wx-hal", "wx");
        assertEquals("hal", server.accounts.get("wx#wx-hal")[1]);
    }
}
