/*
 * Base screen for the app's activities; onCreate is final and runs a fixed sequence of hooks:
 * onPreCreate, the content view, the action bar with its custom title, readArguments, broadcast
 * filters, then onInitialized. Navigation helpers build intents by class name and route them
 * through startIntentWithTrigger, which adds the "startActivityDef" extra that the started screen
 * reads back to pick its back icon. HTTP requests registered with addPendingTask are aborted when
 * the screen is destroyed while finishing. onStop and onResume share an "app_background" flag in
 * the app's data preferences to fire background and foreground callbacks on each class listed in
 * IAppTrigger.triggers.
 */
package com.galnovio.wonderfie.gui;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.IAppTrigger;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.manager.ActivityStack;
import com.galnovio.wonderfie.manager.Analytics;
import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.ScreenUtils;
import com.galnovio.wonderfie.image.WorkerThread;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class BaseActivity extends FragmentActivity implements ProgressControl {

    /**
     * Created in onCreate only when the collected filter has at least one action; a non-null value
     * means it was registered, and onDestroy unregisters it.
     */
    private BroadcastReceiver authReceiver;
    /**
     * Null until the first addPendingTask; set back to null after a finishing onDestroy releases
     * the tasks.
     */
    List<HttpRequest> pendingTasks;
    /**
     * Set by onLowMemory and also written by setLoading; the next onResume clears it together with
     * cleared.
     */
    private boolean lowMemory = false;
    /**
     * Lets clear() pass its guard once; it is reset only by onResume after lowMemory was set.
     */
    private boolean cleared = false;

    /**
     * True when the launching intent carried the "startActivityDef" extra; when false,
     * initTitleBar shows the close icon on the back button.
     */
    private boolean launchedFromApp;

    /**
     * Cached view lookups, filled on first access to the getters.
     */
    private TextView titleView;
    private ImageView titleIconView;

    /**
     * Return true to receive login and logout broadcasts.
     */
    protected boolean hasAuthActions() {
        return false;
    }

    protected void setupActionBar() {
        ActionBar actionBar = getActionBar();
        // Returning here also skips initTitleBar, which calls getActionBar() without a null check.
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // Reflectively clears ViewConfiguration's private sHasPermanentMenuKey so the device is
        // treated as having no hardware menu key and the action bar shows its overflow button; if
        // the field is absent the exception is only logged.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            menuKeyField.setBoolean(config, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        initTitleBar();
    }

    protected int getTitleIconRes() {
        return 0;
    }

    protected String getTitleText() {
        return "";
    }

    /**
     * Implement me to disable back button
     */
    protected boolean isBackButtonShown() {
        return true;
    }

    /**
     * Inflates title_back as the action bar's custom view; a positive getTitleIconRes id replaces
     * the text title with an icon.
     */
    protected void initTitleBar() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.title_back, null);

        ActionBar actionBar = getActionBar();
        actionBar.setCustomView(customView);
        // setTitle3 makes the text visible, so the branch below has to hide it again when an icon
        // is used.
        setTitle3(getTitleText());
        final int iconRes = getTitleIconRes();
        if (iconRes > 0) {
            getTitleView().setVisibility(View.GONE);
            getTitleIconView().setImageResource(iconRes);
            getTitleIconView().setVisibility(View.VISIBLE);
        } else {
            getTitleView().setVisibility(View.VISIBLE);
            getTitleIconView().setVisibility(View.GONE);
        }
        if (isBackButtonShown()) {
            ImageView ivBack = (ImageView) findViewById(R.id.title_iv_back);
            ivBack.setOnClickListener(new BackClickListener(this));
            // launchedFromApp is read in onCreate before setupActionBar runs, so it is already set
            // here.
            if (!launchedFromApp) {
                ivBack.setImageResource(com.galnovio.wonderfiebasic.R.drawable.basic_ic_title_close);
            }
        } else {
            findViewById(R.id.title_iv_back).setVisibility(View.GONE);
            findViewById(R.id.back_divider).setVisibility(View.GONE);
        }
    }

    /**
     * Set title in actionbar
     *
     * @param text
     */
    public void setTitle3(String text) {
        // Always re-shows the text view, even if initTitleBar hid it for an icon title.
        getTitleView().setText(text);
        getTitleView().setVisibility(View.VISIBLE);
    }

    public void startIntentWithTrigger(ActivityLaunch trigger, Intent intent) {
        boolean forceFinish = false;
        // A null trigger is a plain forward launch: no stack changes, and this screen stays open.
        if (trigger == null) {
            intent.putExtra("startActivityDef", true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_static);
            return;
        }
        // A cancelled trigger removes this screen from ActivityStack, calls finishAll, and marks
        // this screen to finish after the launch.
        if (trigger.isCancelled()) {
            ActivityStack.getInstance().removeActivity(this);
            ActivityStack.getInstance().finishAll();
            forceFinish = true;
        } else {
            String keepName = trigger.getActivityName();
            // With an empty name the stack is left alone and only isClearTop can finish this
            // screen.
            if (!TextUtils.isEmpty(keepName)) {
                ActivityStack.getInstance().removeActivity(this);
                ActivityStack.getInstance().finishAbove(keepName);
                forceFinish = true;
            }
        }

        // The new activity reads this extra into launchedFromApp.
        intent.putExtra("startActivityDef", true);
        startActivity(intent);
        // This screen finishes when the stack was changed or the trigger asks for clear top;
        // otherwise it stays below the new one.
        if (forceFinish || trigger.isClearTop()) {
            finish();
        }
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_static);
    }

    @Override
    public void setLoading(boolean isLoading) {
        // Stores the flag in lowMemory, the same field onLowMemory sets and onResume resets.
        lowMemory = isLoading;
    }

    @Override
    public void clear() {
        // Only the first call after creation, or after a low-memory resume, gets past this guard.
        if (cleared) {
            return;
        }
        cleared = true;
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
            }
        });
    }

    public void showToastRes(int messageRes) {
        // Nothing is shown on screen: an analytics event is sent under the page name, with the
        // resolved string as label and an empty value.
        String path = getPageName();
        String label = getString(messageRes);
        String value = "";
        Analytics.getInstance().sendEvent(path, label, value, null);
    }

    public void showToastResWith(int messageRes, String value) {
        // Like showToastRes, but the caller supplies the event value.
        String path = getPageName();
        String label = getString(messageRes);
        Analytics.getInstance().sendEvent(path, label, value, null);
    }

    public void showToast(String message) {
        // Sends the raw message as the analytics label, with an empty value.
        String path = getPageName();
        String label = message;
        String value = "";
        Analytics.getInstance().sendEvent(path, label, value, null);
    }

    /**
     * Page name
     */
    protected abstract String getPageName();

    protected void addFilterAction(String filter, IntentFilter filters) {
        // Null or empty actions are skipped, so callers may pass constants that are not set.
        if (!TextUtils.isEmpty(filter)) {
            filters.addAction(filter);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish(), so a screen closed directly is also dropped from
        // ActivityStack.
        ActivityStack.getInstance().removeActivity(this);

    }

    protected void readArguments(Bundle args) {
    }

    protected void registerFilters(IntentFilter filters) {
    }

    protected void onInitialized() {
    }

    protected void onPreCreate(Bundle savedInstanceState) {
    }

    public void addPendingTask(HttpRequest task) {

        if (pendingTasks == null) {
            pendingTasks = new ArrayList<HttpRequest>();
        }
        pendingTasks.add(task);
    }

    public void removePendingTask(HttpRequest task) {
        if (pendingTasks != null) {
            pendingTasks.remove(task);
        }
    }

    /**
     * Caller must ensure pendingTasks is non-null; the size is read once, so the list must not
     * change during the loop. Null entries are skipped, and the list ends empty.
     */
    private void releaseTasks() {
        for (int i = 0, len = pendingTasks.size(); i < len; i++) {
            HttpRequest task = pendingTasks.get(i);
            if (task != null) {
                task.abort();
            }
        }
        pendingTasks.clear();
    }

    /** Aborts the pending requests (ActivityRunnable). */
    public void cancelPendingTask() {
        // The list stays non-null afterwards, so new tasks can still be added.
        if (pendingTasks != null) {
            releaseTasks();
        }
    }

    /** Told when a task of this screen ends, with its result (null when cancelled); screens override it. */
    public void onTaskFinished(Object result) {
    }

    /**
     * Used by initContentView only when getContentViewRes returns -1.
     */
    protected View createContentView() {
        return null;
    }

    protected int getContentViewRes() {
        return -1;
    }

    protected void initContentView() {
        // A subclass overrides either the resource id or createContentView; -1 selects
        // createContentView.
        int contentViewRes = getContentViewRes();
        if (contentViewRes != -1) {
            setContentView(contentViewRes);
        } else {
            setContentView(createContentView());
        }
    }


    /**
     * Override me to receive broadcasts
     */
    protected void onBroadcastReceived(Context context, Intent intent) {
    }

    /**
     * Hook for refreshing the UI.
     */
    public void onUiRefresh() {

    }

    @Override
    final protected void onCreate(Bundle savedInstanceState) {

        // Added to ActivityStack before anything else runs; finish() removes it.
        ActivityStack.getInstance().addActivity(this);
        // Runs before super.onCreate and before the content view is set.
        onPreCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        // Read before setupActionBar because initTitleBar uses it to choose the back icon.
        launchedFromApp = getIntent().getBooleanExtra("startActivityDef", false);

        initContentView();
        setupActionBar();
        // Receives the saved state bundle, not the intent extras, so it is null on a first launch.
        readArguments(savedInstanceState);

        // Login and logout actions are added only when hasAuthActions is true; subclasses add more
        // in registerFilters. For example, if hasAuthActions returns false and registerFilters
        // adds nothing, no receiver is registered.
        IntentFilter filters = new IntentFilter();
        if (hasAuthActions()) {
            addFilterAction("com.galnovio.wonderfie.action.login", filters);
            addFilterAction("com.galnovio.wonderfie.action.logout", filters);
        }
        registerFilters(filters);
        Iterator<String> actionsIter = filters.actionsIterator();
        boolean needAddReceiver = actionsIter != null && actionsIter.hasNext();
        if (needAddReceiver) {
            if (authReceiver == null) {
                authReceiver = new LoginReceiver(this);
            }
            registerReceiver(authReceiver, filters);
        }
        // Runs last, once the views, action bar and receiver are in place.
        onInitialized();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver goes with every destroyed instance; the rest is released only when
        // finishing.
        if (authReceiver != null) {
            unregisterReceiver(authReceiver);
        }
        // A destroy that is not a finish stops here, leaving pending tasks neither aborted nor
        // dropped.
        if (!isFinishing()) {
            return;
        }
        clear();
        // An empty list is dropped at once. Otherwise, on the main thread the aborts run on a new
        // thread, and elsewhere they run inline; either way the list ends null.
        if (pendingTasks == null || pendingTasks.size() == 0) {
            pendingTasks = null;
        } else {
            if (ScreenUtils.isMainThread()) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        releaseTasks();
                        pendingTasks = null;
                    }
                }).start();
            } else {
                releaseTasks();
                pendingTasks = null;
            }
        }
        // Swapping in an empty View detaches the inflated hierarchy before garbage collection and
        // finalization are requested.
        setContentView(new View(this));
        System.gc();
        System.runFinalization();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The flag makes the next onResume re-arm clear().
        lowMemory = true;
        clear();
    }

    // Show icons in the overflow menu.
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Reflectively calls MenuBuilder's hidden setOptionalIconsVisible so overflow items show
        // their icons. The class is matched by simple name, and any failure is ignored, leaving
        // default behaviour.
        if (featureId == Window.FEATURE_ACTION_BAR && menu != null) {
            if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
                try {
                    Method m = menu.getClass().getDeclaredMethod(
                            "setOptionalIconsVisible", Boolean.TYPE);
                    m.setAccessible(true);
                    m.invoke(menu, true);
                } catch (Exception e) {
                }
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String pageName = getPageName();
        // A null page name skips screen tracking.
        if (pageName != null) {
            Analytics.getInstance().trackScreen(this, pageName);
        }
        if (lowMemory) {
            lowMemory = false;
            cleared = false;
        }
        // Send foreground signal
        SharedPreferences pref = WFApp.getInstance().getDataPreferences();
        // onStop set this flag when the app left the foreground. commit() writes it back
        // synchronously before the loop, so a later resume sees false and does not fire again.
        if (pref.getBoolean("app_background", false)) {
            pref.edit().putBoolean("app_background", false).commit();
            String[] triggers = IAppTrigger.triggers;
            IAppTrigger triggerer;
            for (int i = 0; i < triggers.length; i++) {
                try {
                    // Each listed class is created fresh through its no-arg constructor; a failing
                    // class is logged, and the rest still run.
                    triggerer = (IAppTrigger) Class.forName(triggers[i])
                            .newInstance();
                    triggerer.foreground();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            WorkerThread.wakeAll();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag is set, and background() is called on a new instance of each trigger class,
        // only when ScreenUtils reports that the app is not in the foreground.
        if (!ScreenUtils.isAppInForeground()) {
            // App is going to background
            WFApp.getInstance().getDataPreferences().edit()
                    .putBoolean("app_background", true).commit();
            String[] triggers = IAppTrigger.triggers;
            IAppTrigger triggerer;
            for (int i = 0; i < triggers.length; i++) {
                try {
                    triggerer = (IAppTrigger) Class.forName(triggers[i]).newInstance();
                    triggerer.background();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    protected TextView getTitleView() {
        // findViewById returns null when the id is absent, for example when initTitleBar never
        // ran; a null result is not cached, so the lookup repeats.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.title_tv_title);
        }
        return titleView;
    }

    protected ImageView getTitleIconView() {
        if (titleIconView == null) {
            titleIconView = (ImageView) findViewById(R.id.title_iv_title);
        }
        return titleIconView;
    }

    public void startActivityByClass(ActivityLaunch trigger, Class cls) {
        // Resolves the class to its name and defers to startActivityByName.
        String activityName = cls.getName();
        startActivityByName(trigger, activityName);
    }

    public void startActivityByName(ActivityLaunch trigger, String activityName) {
        Intent intent = new Intent();
        intent.setClassName(this, activityName);
        if (trigger != null) {
            Bundle extras = trigger.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
            int requestCode = trigger.getRequestCode();
            // A request code other than -1 bypasses startIntentWithTrigger: no "startActivityDef"
            // extra, no stack changes and no transition.
            if (requestCode != -1) {
                startActivityForResult(intent, requestCode);
            } else {
                startIntentWithTrigger(trigger, intent);
            }
        } else {
            // Same steps as startIntentWithTrigger with a null trigger.
            intent.putExtra("startActivityDef", true);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_static);
        }
    }

    public void startActivityForResultByClass(Class cls, int requestCode) {
        String activityName = cls.getName();
        Intent intent = new Intent();
        intent.setClassName(this, activityName);
        // No "startActivityDef" extra is added, so the target sees launchedFromApp as false and
        // shows the close icon.
        startActivityForResult(intent, requestCode);
    }
}
