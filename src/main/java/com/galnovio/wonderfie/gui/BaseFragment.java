/*
 * Base fragment that places a subclass's content layout inside a shared frame with an optional
 * title bar, back button, row of title buttons, and an edit-mode title that swaps in for the
 * normal one. onCreate runs onInitData and registers a receiver on the host activity for the
 * collected broadcast actions; onDestroy unregisters it. Title buttons are built from MenuEntry
 * lists, and a click delivers the entry id as arg1 of a Message to a MessagePairCallback.
 * Navigation and analytics helpers cast the host to BaseActivity, so the fragment must be hosted
 * by one.
 */
package com.galnovio.wonderfie.gui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.loader.ActivityLaunch;
import com.galnovio.wonderfie.image.JsonUtils;
import com.galnovio.wonderfie.image.MessagePairCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaseFragment extends Fragment {
    /**
     * Registered on the host activity only when the filter has an action and the fragment is
     * attached.
     */
    private BroadcastReceiver receiver;

    /**
     * Set by enterEditMode; exitEditMode calls onEditCancel on it and then clears it.
     */
    private EditActionBar editActionBar;
    /**
     * Read only in onCreateView, so buttons must be added before it runs, for example in
     * onInitData, which onCreate calls first.
     */
    private List<MenuEntry> titleButtons;

    /**
     * Optional hooks called with two null messages when edit mode is entered or left.
     */
    private MessagePairCallback onEditEnter, onEditExit;
    private boolean editing = false;

    // Hook method to support select layout
    protected boolean hasSelectLayout() {
        return false;
    }

    /**
     * The constructor calls initEditButtons and lays out the buttons it adds, so the fragment view
     * must already exist. Because Java runs the base constructor first, subclass field
     * initializers have not yet run when initEditButtons is called. A click passes the entry's id
     * to onEditButtonClick.
     */
    public abstract class EditActionBar {
        private List<MenuEntry> buttons;

        public EditActionBar() {
            initEditButtons();
            LinearLayout editAreaLo = (LinearLayout) getView().findViewById(
                    R.id.ll_edit_title_btn_area);
            addTitleButtons(buttons, editAreaLo, new MessagePairCallback() {

                @Override
                public void handle(Message argMsg, Message retMsg) {
                    onEditButtonClick(retMsg.arg1);
                }
            });
        }

        public void addEditButton(MenuEntry entry) {
            // The list is created on the first add; a bar that adds no buttons is laid out with
            // none.
            if (buttons == null) {
                buttons = new ArrayList<MenuEntry>();
            }
            buttons.add(entry);
        }

        /**
         * Sets the icon of the edit close button.
         */
        public void setEditIcon(int resId) {
            ImageView ivEdit = (ImageView) getView().findViewById(
                    R.id.title_edit_iv_close);
            ivEdit.setImageResource(resId);
        }

        public void setEditTitle(String title) {
            TextView tvEdit = (TextView) getView().findViewById(
                    R.id.title_edit_tv_title);
            tvEdit.setText(title);
        }

        public abstract void initEditButtons();

        public abstract void onEditButtonClick(int id);

        public abstract void onEditCancel();
    }

    public void enterEditMode(EditActionBar editActionBar) {
        // Hides the normal ll_title row and shows the edit title; the close icon calls
        // exitEditMode. The caller constructs the EditActionBar, and with it the buttons, before
        // this runs.
        getView().findViewById(R.id.ll_edit_title).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.ll_title).setVisibility(View.GONE);
        getView().findViewById(R.id.title_edit_iv_close).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        exitEditMode();
                    }
                });
        this.editActionBar = editActionBar;
        editing = true;
        if (onEditEnter != null) {
            onEditEnter.handle(null, null);
        }
    }

    protected void addFilterAction(String filter, IntentFilter filters) {
        // Null or empty actions are skipped.
        if (!TextUtils.isEmpty(filter)) {
            filters.addAction(filter);
        }
    }

    protected void addTitleButton(MenuEntry titleButton) {
        // Entries keep their insertion order, which is the left-to-right order of the buttons.
        if (titleButtons == null) {
            titleButtons = new ArrayList<MenuEntry>();
        }
        titleButtons.add(titleButton);
    }

    protected EditActionBar getEditActionBar() {
        return editActionBar;
    }

    /**
     * Get top title if exists
     */
    protected TextView getTitleView() {
        // Looked up on each call, with no caching; it is null when the inflated layout lacks the
        // id.
        TextView tv = (TextView) getView().findViewById(R.id.title_tv_title);
        return tv;
    }

    private void addTitleButtons(List<MenuEntry> btns,
                                 LinearLayout buttonLayout, final MessagePairCallback callback) {
        // For each entry, a 2x24 dp divider goes before every button except the first, and each
        // button gets 10 dp padding on left and right. For example, three entries give button,
        // divider, button, divider, button.
        if (btns == null) {
            return;
        }

        int size = btns.size();
        if (size == 0) {
            return;
        }
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        int lRPadding = JsonUtils.dpToPx(getActivity(), 10.0F);
        for (int i = 0; i < size; i++) {
            final MenuEntry entry = btns.get(i);
            if (i != 0) {
                View rightLine = new View(getActivity());
                int lineWidth = JsonUtils.dpToPx(getActivity(), 2.0F);
                int lineHeight = JsonUtils.dpToPx(getActivity(), 24.0F);
                rightLine
                        .setBackgroundResource(com.galnovio.wonderfiebasic.R.drawable.basic_ic_title_line);
                buttonLayout.addView(rightLine, lineWidth, lineHeight);
            }
            View btn = null;
            // A positive icon resource takes precedence over the label.
            if (entry.iconRes > 0) {
                btn = new ImageView(getActivity());
                ((ImageView) btn).setBackgroundResource(com.galnovio.wonderfiebasic.R.drawable.basic_title_btn_bg);
                ((ImageView) btn).setImageResource(entry.iconRes);
            } else {
                String label = entry.label;
                if (!TextUtils.isEmpty(label)) {
                    btn = new TextView(getActivity());
                    ((TextView) btn).setTextColor(0xffffffff);
                    ((TextView) btn).setGravity(Gravity.CENTER);
                    ((TextView) btn).setTextSize(14.0F);
                    btn.setBackgroundResource(com.galnovio.wonderfiebasic.R.drawable.basic_title_btn_bg);
                    ((TextView) btn).setText(label);
                }
            }
            btn.setId(entry.id);
            btn.setPadding(lRPadding, 0, lRPadding, 0);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (callback != null) {
                        // The entry id travels in arg1 of the second argument; the first argument
                        // is null.
                        Message m = new Message();
                        m.arg1 = entry.id;
                        callback.handle(null, m);
                    }
                }
            });
            buttonLayout.addView(btn, lp);
        }
    }

    public void startActivityByClass(ActivityLaunch trigger, Class cls) {
        String activityName = cls.getName();
        startActivityByName(trigger, activityName);
    }

    public void startActivityByName(ActivityLaunch trigger, String activityName) {
        // Does nothing while the fragment is detached.
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(getActivity(), activityName);
        if (trigger != null) {
            Bundle extras = trigger.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
            int requestCode = trigger.getRequestCode();
            // A request code other than -1 uses the fragment's own startActivityForResult, so the
            // result returns to this fragment; the trigger's stack handling is skipped.
            if (requestCode != -1) {
                startActivityForResult(intent, requestCode);
            } else {
                // Other launches go through the host's startIntentWithTrigger, which handles the
                // stack and the "startActivityDef" extra.
                if (getActivity() != null) {
                    ((BaseActivity) getActivity())
                            .startIntentWithTrigger(trigger, intent);
                }
            }
        } else {
            // A null trigger is also forwarded; startIntentWithTrigger treats null as a plain
            // launch.
            if (getActivity() != null) {
                ((BaseActivity) getActivity())
                        .startIntentWithTrigger(trigger, intent);
            }
        }
    }

    protected void registerFilters(IntentFilter filters) {
    }

    /**
     * Override this function to init data used by the fragment when creating
     * the fragment.
     */
    protected void onInitData() {
    }

    /**
     * Override me to receive broadcasts
     */
    protected void onBroadcastReceived(Context context, Intent intent) {
    }

    protected void onActivityResultCode(int resultCode) {
    }

    protected View.OnClickListener getTitleClickListener() {
        return null;
    }

    /**
     * Return true to receive login and logout broadcasts.
     */
    protected boolean hasAuthActions() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onInitData runs before the filters are collected and before onCreateView.
        onInitData();
        IntentFilter filters = new IntentFilter();
        if (hasAuthActions()) {
            addFilterAction("com.galnovio.wonderfie.action.login", filters);
            addFilterAction("com.galnovio.wonderfie.action.logout", filters);
        }
        registerFilters(filters);
        Iterator<String> actionsIter = filters.actionsIterator();
        // The receiver is registered on the host activity, so onDestroy must unregister it there
        // too, and it needs the activity still attached.
        if (actionsIter != null && actionsIter.hasNext() && getActivity() != null) {
            Activity activity = getActivity();
            if (receiver == null) {
                receiver = new AuthReceiver(this);
            }
            activity.registerReceiver(receiver, filters);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped when the fragment is already detached at destroy time.
        if (receiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    // Override to show the title bar
    protected boolean hasTitleBar() {
        return false;
    }

    // Implement me to add back button
    protected boolean hasBackButton() {
        return false;
    }

    protected int getBackIconRes() {
        return -1;
    }

    protected View.OnClickListener getBackClickListener() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The select variant is used when hasSelectLayout is true; the subclass content is
        // appended inside the inflated LinearLayout.
        int layoutRes = R.layout.basefragment;
        if (hasSelectLayout()) {
            layoutRes = R.layout.basefragment_select;
        }
        LinearLayout parent = (LinearLayout) LayoutInflater.from(getActivity()).inflate(layoutRes, container, false);
        int contentLayoutRes = getContentLayoutRes();
        if (contentLayoutRes != -1) {
            // With attachToRoot true, the content goes after the frame's existing children, such
            // as the title area.
            LayoutInflater.from(getActivity()).inflate(contentLayoutRes, parent, true);
        }
        // The title area is shown only for select layouts or when hasTitleBar returns true;
        // otherwise none of the title setup below runs.
        if (hasSelectLayout() || hasTitleBar()) {
            RelativeLayout mainTitle = (RelativeLayout) parent.findViewById(R.id.rl_title_main);
            if (hasSelectLayout()) {
                LinearLayout name = (LinearLayout) mainTitle.findViewById(R.id.ll_name);
                if (name != null) {
                    // getTitleClickListener may return null, which leaves the name area without a
                    // click handler.
                    name.setOnClickListener(getTitleClickListener());
                }
            }
            mainTitle.setVisibility(View.VISIBLE);
            ImageView ivBack = (ImageView) parent
                    .findViewById(R.id.title_iv_back);
            if (!hasBackButton()) {
                ivBack.setVisibility(View.GONE);
                parent.findViewById(R.id.back_divider).setVisibility(View.GONE);
            } else {
                int resId = getBackIconRes();
                // -1 keeps the layout's default back icon.
                if (resId != -1) {
                    ivBack.setImageResource(resId);
                }
                View.OnClickListener listener = getBackClickListener();
                if (listener == null) {
                    // Used when the subclass supplies no back listener.
                    listener = new FinishClickListener(this);
                }
                ivBack.setOnClickListener(listener);
            }
            String title = getTitleText();
            // An empty title leaves the layout's own text.
            if (!TextUtils.isEmpty(title)) {
                TextView titleTv = (TextView) parent
                        .findViewById(R.id.title_tv_title);
                titleTv.setText(title);
            }
            LinearLayout titleButtonLayout = (LinearLayout) parent
                    .findViewById(R.id.ll_title);
            // ll_title is the same row that enterEditMode hides; clicks go to an
            // ArgHandlerCallback built from this fragment.
            addTitleButtons(titleButtons, titleButtonLayout,
                    new ArgHandlerCallback(this));
        }
        return parent;
    }

    protected String getTitleText() {
        return "";
    }

    protected int getContentLayoutRes() {
        return -1;
    }

    public void onResumeHook() {
    }

    public void onPauseHook() {
    }

    public void exitEditMode() {
        ((LinearLayout) getView().findViewById(R.id.ll_edit_title)).setVisibility(View.GONE);
        ((LinearLayout) getView().findViewById(R.id.ll_edit_title_btn_area)).removeAllViews();
        getView().findViewById(R.id.ll_title).setVisibility(View.VISIBLE);
        if (editActionBar != null) {
            // onEditCancel runs on every exit, whether it comes from the close icon or from a
            // direct call.
            editActionBar.onEditCancel();
            editActionBar = null;
        }
        editing = false;
        if (onEditExit != null) {
            onEditExit.handle(null, null);
        }
    }

    public boolean isEditing() {
        return editing;
    }

    public void showToastRes(int messageRes) {
        ((BaseActivity) getActivity()).showToastRes(messageRes);
    }

    public void showToastResWith(int messageRes, String value) {
        ((BaseActivity) getActivity()).showToastResWith(messageRes, value);
    }

    public void setEditListeners(MessagePairCallback onEnter, MessagePairCallback onExit) {
        // Replaces both hooks at once; passing null turns a hook off.
        onEditEnter = onEnter;
        onEditExit = onExit;
    }
}
