/*
 * Walks a member through the sign-in, sign-out, registration, profile-editing and
 * password-recovery screens under Robolectric, against a local GatewayStub server. After each
 * click it checks two things: the app's MemberSession, and what the stub recorded (accounts,
 * member info, request log, SMS codes, sign-outs, photos, mailed passwords). Server calls complete
 * off the main thread, so the tests poll with waitFor, which idles the paused main looper between
 * checks so posted callbacks can update the views. The @Before step clears the request log and
 * loads the cache tables. The @After step logs out, waits for LoginSync, wipes the stored login
 * data and resets the static loginType, because the session singleton and that field outlive each
 * test.
 */
package com.galnovio.wonderfie.member.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import com.galnovio.wonderfie.image.ConfigManager;
import com.galnovio.wonderfie.member.MemberApi;
import java.io.File;
import java.io.FileOutputStream;
import org.robolectric.shadows.ShadowAlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.gateway.host.GatewayStub;
import app.gateway.host.MemberOps;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.HomeActivity;
import com.galnovio.wonderfie.dialog.CommonDialog;
import com.galnovio.wonderfie.image.AssetReader;
import com.galnovio.wonderfie.image.DbDictManager;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.member.MemberSession;
import com.galnovio.wonderfie.member.ThirdPartyConfig;
import com.torrodor.hohemstudiox.R;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sign-in and sign-out, registration, and profile and account, through the screens as a
 * member goes, against the gateway stand-in's member ops.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberAccountTest {

    private GatewayStub server;
    private MemberOps members;

    @Before
    public void pointAtStandIn() throws Exception {
        // pointApp returns the same stub, so the started server and the one the app is pointed at
        // are one object, kept for the assertions.
        server = GatewayStub.start(0).pointApp();
        members = MemberOps.of(server);
        // Emptied here so that asked() and the userInfo count only see requests made by the test
        // body, not any made while the server started.
        server.requests.clear();
        // The splash's cache cleanup makes the cache tables from the asset db.json.
        DbDictManager.getInstance().syncTables(AssetReader.readAsset("db.json"));
    }

    @After
    public void forgetTheMember() throws Exception {
        // The session is marked logged out first, then LoginSync is awaited, so that the wipe of
        // the stored data below comes after any sync still running.
        MemberSession.getInstance().markLoggedOut();
        com.galnovio.wonderfie.member.LoginSync.awaitEnd();
        // Stores empty logininfo and meminfo, so the next test's login screen finds no cached
        // account.
        MemberSession.getInstance().saveLoginData("", "{\"logininfo\":\"\",\"meminfo\":\"\"}");
        // Undoes the "mobile" login type that the registration test writes into the static field.
        setLoginType("");
    }

    /** Runs the main looper until the condition holds (60 s of real time at most: CI is slower). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The deadline uses nanoTime, so wall-clock changes cannot shorten or stretch the wait.
        long end = System.nanoTime() + java.util.concurrent.TimeUnit.SECONDS.toNanos(60);
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            // The sleep gives background threads time to finish network calls; the idle then runs
            // whatever they posted to the main thread.
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so one that turns true just at the
        // deadline still passes; a timeout fails here with an AssertionError.
        assertTrue(done.getAsBoolean());
    }

    /**
     * True when any recorded request carries both the given Fun and op parameters; for example
     * asked("mem", "login") stays false until a login request reaches the server.
     */
    private boolean asked(String fun, String op) {
        // Holds the list's lock while scanning, as every read of it in this class does, because
        // requests keep arriving while the test runs.
        synchronized (server.requests) {
            for (Map<String, String> p : server.requests) {
                if (fun.equals(p.get("Fun")) && op.equals(p.get("op"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** config.ini's [Member] loginType, which the app reads once at its start. */
    static void setLoginType(String type) throws Exception {
        // getField finds only public fields, so this throws NoSuchFieldException if loginType is
        // not public.
        Field f = ThirdPartyConfig.class.getField("loginType");
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        // Writes the reference straight into the static field's slot, skipping access checks and
        // any final modifier; screens created after this call read the new value.
        unsafe.putObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), type);
    }

    /**
     * Throws ClassCastException if the id is not an EditText, and NullPointerException if the
     * activity has no such view.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static <T extends Activity> T started(Activity from, Class<T> cls) {
        // getNextStartedActivity removes the intent from the queue, so a second call sees the
        // following start, not this one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Builds the target from that same intent so its extras arrive, and setup() runs it
        // through create, start and resume.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static String dialogMessage() {
        // Reads the newest dialog; this throws NullPointerException if no dialog has been shown or
        // the dialog has no tv_message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)).getText().toString();
    }

    private static TextView profileEntry(Activity home) {
        ViewGroup entries = home.findViewById(R.id.ll_home_entries);
        for (int i = 0; i < entries.getChildCount(); i++) {
            // Entries are told apart by their tag holding the Class object; since Class objects
            // are unique, == is enough.
            if (entries.getChildAt(i).getTag() == MemberProfileActivity.class) {
                return (TextView) entries.getChildAt(i);
            }
        }
        throw new AssertionError("no profile entry");
    }

    private static View dialogView(FragmentActivity host) {
        // The login options live in a fragment tagged "memberlogin"; the assert fails the test
        // when the options were not shown.
        Fragment dialog = host.getSupportFragmentManager().findFragmentByTag("memberlogin");
        assertNotNull(dialog);
        return dialog.getView();
    }

    @Test
    public void aMemberSignsInFromTheLoginOptionsAndOut() throws Exception {
        // The stub's account array holds password, name and member number at indexes 0, 1 and 2,
        // as the later asserts read it.
        server.accounts.put("bea@example.com", new String[]{"secret", "Bea", "3001"});
        server.memInfo.put("bea@example.com", new JSONObject());
        // A one-element array, because the anonymous receiver may only capture effectively final
        // locals but must still record the broadcast.
        boolean[] loginBroadcast = {false};
        WFApp.getInstance().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loginBroadcast[0] = true;
            }
        }, new IntentFilter("com.galnovio.wonderfie.action.login"));
        HomeActivity host = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView me = profileEntry(host);
        me.performClick(); // the profile asks a signed-out user to sign in first
        shadowOf(Looper.getMainLooper()).idle();
        // The width is truncated to an int, so a 480-pixel screen gives (int) 336.0 = 336.
        assertEquals((int) (ScreenUtils.getScreenWidth(host) * 0.7), dialogView(host).getRootView().getWidth()); // 70% of the screen
        dialogView(host).findViewById(R.id.btn_wfmember_login).performClick();
        // Peeking leaves the intent queued for started() below; the intent is kept to hand the
        // result back at receiveResult.
        Intent asked = shadowOf(host).peekNextStartedActivityForResult().intent;
        assertEquals(14117, shadowOf(host).peekNextStartedActivityForResult().requestCode);
        MemberLoginActivity login = started(host, MemberLoginActivity.class);

        // The first attempt is sent with only the account typed, which is why no login request may
        // appear in the log.
        type(login, R.id.et_account, "bea@example.com"); // an empty password is not sent
        login.findViewById(R.id.btn_login).performClick();
        assertFalse(asked("mem", "login"));
        type(login, R.id.et_password, "guess");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog
                && "wrong account or password".equals(dialogMessage()));
        // After a wrong password the screen stays open, so the member can retry.
        assertFalse(login.isFinishing());

        type(login, R.id.et_password, "secret");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        // Robolectric does not pass a finished activity's result back by itself, so the host
        // receives it explicitly on the next line with the saved intent.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        shadowOf(host).receiveResult(asked, Activity.RESULT_OK, null);
        assertTrue(MemberSession.getInstance().isLogin());
        assertEquals("Bea", MemberSession.getInstance().getName());
        // The login broadcast is delivered through the main looper, so it is idled before the flag
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(loginBroadcast[0]);
        waitFor(() -> asked("follow", "myFollowList")); // the member trigger syncs the follows

        // Now that the member is signed in, the same entry opens the profile screen directly
        // instead of the login options.
        me.performClick();
        MemberProfileActivity profile = started(host, MemberProfileActivity.class);
        assertEquals("Bea", ((TextView) profile.findViewById(R.id.tv_account_name)).getText().toString());
        assertEquals(profile.getString(R.string.wf_member_logout), ((TextView) profile.findViewById(R.id.btn_logout)).getText().toString());
        profile.findViewById(R.id.btn_logout).performClick();
        // Logging out clears the session at once, but the server learns of the sign-out only
        // later, hence the wait that follows.
        assertFalse(MemberSession.getInstance().isLogin());
        assertEquals("", MemberSession.getInstance().getUserId());
        waitFor(() -> members.signouts.contains("bea@example.com"));
    }

    @Test
    public void aNewMemberRegistersByMailAndSignsInBySms() throws Exception {
        // With loginType empty, as @After leaves it, the login screen registers by mail.
        MemberLoginActivity login = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
        login.findViewById(R.id.btn_register).performClick();
        MemberRegisterActivity register = started(login, MemberRegisterActivity.class);
        type(register, R.id.et_account, "Cy");
        type(register, R.id.et_email, "cy@example.com");
        type(register, R.id.et_password, "pw1");
        // Without the agreement box ticked, the tap only shows a toast and registers no one.
        register.findViewById(R.id.btn_register).performClick();
        assertEquals(register.getString(R.string.wf_member_register_disagree), ShadowToast.getTextOfLatestToast());
        register.findViewById(R.id.cb_agree).performClick();
        register.findViewById(R.id.btn_register).performClick();
        waitFor(register::isFinishing);
        assertEquals("pw1", server.accounts.get("cy@example.com")[0]);
        assertEquals("Cy", MemberSession.getInstance().getName());

        // the agreement's page comes from the gateway's address
        MemberPrivacyActivity privacy = Robolectric.buildActivity(MemberPrivacyActivity.class).setup().get();
        // The page fragment is added after the activity starts, so it is waited for, not read at
        // once.
        waitFor(() -> privacy.getSupportFragmentManager().findFragmentByTag("memberprivacy") != null);
        String url = privacy.getSupportFragmentManager().findFragmentByTag("memberprivacy").getArguments().getString("Url");
        // The URL is the assert's message, so a failure shows which address was built.
        assertTrue(url, url.startsWith("http://" + server.address() + "/service.php?") && url.contains("&Fun=policy&op=getPolicy"));
        // Fetches the page over real HTTP from the stub; the "\A" delimiter makes Scanner return
        // the whole body as one token.
        try (java.util.Scanner page = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
            assertTrue(page.useDelimiter("\\A").next().contains("Member agreement"));
        }

        setLoginType("mobile"); // config.ini [Member] loginType=mobile: registration and sign-in by SMS
        MemberLoginActivity mobileLogin = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
        mobileLogin.findViewById(R.id.btn_register).performClick(); // the SMS login screen's registration
        // Peeked before started() takes it from the queue, so the registration's result can be
        // delivered to it later.
        Intent registering = shadowOf(mobileLogin).peekNextStartedActivityForResult().intent;
        register = started(mobileLogin, MemberRegisterActivity.class);
        type(register, R.id.et_account, "Dee");
        type(register, R.id.et_mobile, "0912000111");
        register.findViewById(R.id.btn_next).performClick();
        // A copy that stays effectively final, since register is reassigned above and the lambda
        // below cannot capture it.
        MemberRegisterActivity mobileRegister = register;
        waitFor(() -> mobileRegister.findViewById(R.id.et_verify_code) != null); // the code step slides in once it is sent
        // smsCode returns the code the stub sent to that number.
        type(register, R.id.et_verify_code, members.smsCode("0912000111"));
        register.findViewById(R.id.btn_register).performClick();
        waitFor(register::isFinishing);
        // The registration's result code is forwarded to the login screen, which then finishes
        // with RESULT_OK itself.
        shadowOf(mobileLogin).receiveResult(registering, shadowOf(register).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(mobileLogin).getResultCode()); // back signed in
        assertEquals("Dee", server.accounts.get("0912000111")[1]);
        assertEquals("0912000111", MemberSession.getInstance().getBindMobile());

        // Logged out so that the profile editor offers the login options.
        MemberSession.getInstance().markLoggedOut();
        MemberProfile2Activity host = Robolectric.buildActivity(MemberProfile2Activity.class).setup().get();
        host.showLoginOptions();
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = dialogView(host);
        dialog.findViewById(R.id.tv_switch_login_mobile).performClick();
        dialog.findViewById(R.id.tv_verify_code).performClick();
        waitFor(() -> members.smsCode("0912000111") != null);
        ((EditText) dialog.findViewById(R.id.et_verify_code)).setText("000000".equals(members.smsCode("0912000111")) ? "111111" : "000000");
        dialog.findViewById(R.id.btn_wfmember_login).performClick();
        // The null check comes first because no toast may exist yet, and getTextOfLatestToast then
        // returns null.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains("SMS code is wrong"));
        assertFalse(MemberSession.getInstance().isLogin());
        ((EditText) dialog.findViewById(R.id.et_verify_code)).setText(members.smsCode("0912000111"));
        dialog.findViewById(R.id.btn_wfmember_login).performClick();
        waitFor(() -> MemberSession.getInstance().isLogin());
        assertEquals("Dee", MemberSession.getInstance().getName());
    }
    @Test
    public void theProfileChangesNicknameAvatarPasswordAndMobile() throws Exception {
        // Registers through MemberApi without any screen; markLoggedIn then lets the profile open
        // as this member and show the registered name.
        assertFalse(MemberApi.registerWithPassword("eve@example.com", "Eve", "pw1").hasError());
        MemberSession.getInstance().markLoggedIn();
        MemberProfileActivity profile = Robolectric.buildActivity(MemberProfileActivity.class).setup().get();
        assertEquals("Eve", ((TextView) profile.findViewById(R.id.tv_account_name)).getText().toString());

        profile.findViewById(R.id.ll_nickname).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.ll_content)).getChildAt(0)).setText("Evie");
        dialog.findViewById(R.id.btn_positive).performClick();
        waitFor(() -> "Evie".equals(((TextView) profile.findViewById(R.id.tv_account_name)).getText().toString()));
        assertEquals("Evie", server.accounts.get("eve@example.com")[1]);
        assertEquals("Evie", MemberSession.getInstance().getName());

        profile.findViewById(R.id.ll_changepic).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // from the album
        // Taking this intent from the queue makes the next read return the crop request.
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        File picked = new File(profile.getCacheDir(), "picked.jpg");
        // A real JPEG file, so the app can decode what the album returns.
        writeJpeg(picked);
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The app expects the crop step to write its result to the EXTRA_OUTPUT path, so the test
        // writes a JPEG there itself before answering.
        writeJpeg(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())); // the crop app's part
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);
        // The member number, index 2 of the account array, names the photo's path on the server.
        String nbr = server.accounts.get("eve@example.com")[2];
        // the stand-in keeps the photo before it answers; the app stores the new address after the answer
        waitFor(() -> members.photos.containsKey(nbr)
                && String.valueOf(MemberSession.getInstance().getPhoto()).contains("/member/photo/" + nbr));
        // The wait wraps the photo in String.valueOf, so a null one reads as "null" instead of
        // throwing; here it is known to be set.
        assertTrue(MemberSession.getInstance().getPhoto().contains("/member/photo/" + nbr));

        profile.findViewById(R.id.ll_password).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_old_pwd)).setText("wrong");
        ((EditText) dialog.findViewById(R.id.et_new_pwd)).setText("pw2");
        ((EditText) dialog.findViewById(R.id.et_confirm_pwd)).setText("pw2");
        dialog.findViewById(R.id.btn_positive).performClick();
        Dialog passwordDialog = dialog;
        // After the server rejects the old password, the dialog stays open and shows the error
        // text.
        waitFor(() -> passwordDialog.findViewById(R.id.tv_error).isShown());
        assertEquals("The old password is wrong", ((TextView) dialog.findViewById(R.id.tv_error)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_old_pwd)).setText("pw1");
        dialog.findViewById(R.id.btn_positive).performClick();
        // With the right old password the dialog closes, and the server holds the new one.
        waitFor(() -> !passwordDialog.isShowing());
        assertEquals("pw2", server.accounts.get("eve@example.com")[0]);
        for (int id : new int[]{R.id.follower, R.id.following}) { // the counts open their lists, declared in the manifest
            profile.findViewById(id).performClick();
            // resolveActivity returns null for an intent no declared activity handles, so a
            // non-null answer proves the manifest entry.
            assertNotNull(profile.getPackageManager().resolveActivity(shadowOf(profile).getNextStartedActivity(), 0));
        }
        waitFor(() -> asked("mem", "userInfo"));
        synchronized (server.requests) { // the open profile asked for its counts once, not in a loop
            // Exactly one request, counted from the log cleared in @Before.
            assertEquals(1, server.requests.stream().filter(p -> "userInfo".equals(p.get("op"))).count());
        }

        // Turns the mobile row on for the editor; the finally block turns it off even when an
        // assert fails, so later tests see the default.
        ConfigManager.getInstance().getSection("Member").setProperty("forceBindMobile", "true");
        try {
            MemberProfile2Activity editor = Robolectric.buildActivity(MemberProfile2Activity.class).setup().get();
            ViewGroup rows = editor.findViewById(R.id.ll_list);
            View mobileRow = null;
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView title = rows.getChildAt(i).findViewById(android.R.id.title);
                // contentEquals compares the row title's CharSequence by its characters; when no
                // row matches, mobileRow stays null and the click throws.
                if (title != null && editor.getString(R.string.wf_member_mobile).contentEquals(title.getText())) {
                    mobileRow = rows.getChildAt(i);
                }
            }
            mobileRow.performClick();
            dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.et_mobile)).setText("0933000222");
            dialog.findViewById(R.id.tv_verify_code).performClick();
            waitFor(() -> members.smsCode("0933000222") != null);
            ((EditText) dialog.findViewById(R.id.et_verify_code)).setText(members.smsCode("0933000222"));
            dialog.findViewById(R.id.btn_wfmember_bind).performClick();
            waitFor(() -> MemberSession.getInstance().isMobileBound());
            assertEquals("0933000222", MemberSession.getInstance().getBindMobile());
            // Checked on both sides: in the app's session and in the member info the server
            // stores.
            assertEquals("0933000222", server.memInfo.get("eve@example.com").getString("BindMobile"));
        } finally {
            ConfigManager.getInstance().getSection("Member").setProperty("forceBindMobile", "false");
        }
    }

    @Test
    public void aForgottenPasswordIsSentForTheAccount() throws Exception {
        assertFalse(MemberApi.registerWithPassword("fay@example.com", "Fay", "pw1").hasError());
        MemberSession.getInstance().markLoggedOut();
        MemberLoginActivity login = Robolectric.buildActivity(MemberLoginActivity.class).setup().get();
        type(login, R.id.et_account, "fay@example.com");
        // The account typed on the login screen is handed on to the recovery screen, as the next
        // assert reads it back.
        login.findViewById(R.id.btn_forgot_pwd).performClick();
        MemberForgotPwdActivity forgot = started(login, MemberForgotPwdActivity.class);
        assertEquals("fay@example.com", ((EditText) forgot.findViewById(R.id.et_account)).getText().toString());
        forgot.findViewById(R.id.btn_confirm).performClick();
        // tv_desc is shown only once the mail has been sent, so it marks the request as done.
        waitFor(() -> forgot.findViewById(R.id.tv_desc).isShown());
        // The password mailed out equals the one now stored on the account.
        assertEquals(members.mailedPasswords.get("fay@example.com"), server.accounts.get("fay@example.com")[0]);
        forgot.findViewById(R.id.btn_confirm).performClick();
        assertTrue(forgot.isFinishing());
        // The mailed password must work for a real login.
        assertFalse(MemberApi.login("fay@example.com", members.mailedPasswords.get("fay@example.com")).hasError());
    }

    @Test
    public void theProfileRecreatedForAConfigurationChangeLeavesOneLoginReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        // The app's task is the running one while the screen stops (BaseActivity.onStop reads it).
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // The profile is the top activity of the only task reported.
        task.topActivity = new ComponentName(app, MemberProfileActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ActivityController<MemberProfileActivity> profile = Robolectric.buildActivity(MemberProfileActivity.class).setup();
        // recreate() destroys the first instance and builds a new one, as a configuration change
        // does.
        profile.recreate();
        // Exactly one LoginReceiver may be registered, so the destroyed instance must have given
        // up its own.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver.getClass().getSimpleName().equals("LoginReceiver")).count());
    }

    private static void writeJpeg(File file) throws Exception {
        // A tiny 8x8 bitmap painted one color is enough for the app to decode.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // try-with-resources closes the stream, so the file is complete before the app reads it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
