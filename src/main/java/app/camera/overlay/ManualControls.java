/*
 * Builds an overlay for manual exposure compensation, ISO and white balance on an
 * android.hardware.Camera, and keeps the camera in step with it. updatePanel is the hub. It
 * inflates the views once, rebuilds the three option lists whenever the camera id changes, and
 * redraws the mode rows and option strip for selectedMode. It then pushes either the user's
 * choices or the values captured from the camera, depending on the ManualPrefs switch.
 * applyOption, setMode and disableManual change state and then reach updatePanel directly or
 * through close, so each user action flows back through it. Choices are stored per camera id
 * through ManualPrefs.
 */
package app.camera.overlay;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrodor.camera.CameraView;
import com.torrodor.hohemstudiox.R;
import com.torrodor.ui.PermissionUtils;
import com.galnovio.wonderfie.image.JsonUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Holds no views until the first updatePanel call inflates them; refreshOptions and the layout
 * fields depend on that call having run.
 */
public class ManualControls {

    /**
     * One entry in an option strip. type uses the same codes as selectedMode: 1 exposure, 2 ISO, 3
     * white balance. value is what is stored and sent to the camera, and label is what the user
     * sees.
     */
    class ManualOption {
        private int type;
        private String value;
        private String label;

        ManualOption(int type, String value, String label) {
            this.type = type;
            this.value = value;
            this.label = label;
        }

        /**
         * Matches on type and value and ignores label, so an option from a freshly rebuilt list
         * still equals the remembered selection when refreshOptions marks the selected item.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof ManualOption) {
                ManualOption option = (ManualOption) o;
                return type == option.type && value.equals(option.value);
            } else {
                return super.equals(o);
            }
        }
    }

    // Vendor-specific camera parameter keys for ISO
    private static final String[] ISO_KEYS = {
            "iso",
            "iso-speed",
            "nv-picture-iso"
    };

    private LinearLayout mainLayout;
    private LinearLayout evLayout;
    private LinearLayout isoLayout;
    private LinearLayout wbLayout;
    private LinearLayout optionsLayout;
    private TextView evText;
    private TextView wbText;
    private View panel;
    private View openButton;

    private Context context;
    private ViewGroup parent;
    private CameraView cameraView;
    private boolean evEnabled;
    /**
     * Rebuilt only when the camera id changes in updatePanel; the selected* fields point into
     * these lists or fall back to their first entry.
     */
    private ArrayList<ManualOption> evOptions;
    private ArrayList<ManualOption> wbOptions;
    private ArrayList<ManualOption> isoOptions;
    /**
     * Name of the camera parameter used to read and write ISO; null when none was found, which
     * disables the ISO row.
     */
    private String isoParamKey;
    /**
     * The camera's own values, captured when settings are loaded for a camera id; they are pushed
     * back when the manual switch is off.
     */
    private int savedExposure;
    private String savedWhiteBalance;
    private String savedIso;
    private ManualOption selectedEv;
    private ManualOption selectedWb;
    private ManualOption selectedIso;
    private View closeButton;

    HorizontalScrollView scrollView;
    private View disableView;
    private View isoFiller;
    private TextView isoText;
    private ManualListener listener;
    /**
     * 0 means no mode is open; 1, 2 and 3 open the exposure, ISO and white balance strips. setMode
     * toggles it.
     */
    private int selectedMode;
    private ManualOption selectedOption;
    /**
     * Starts at -999 so the first updatePanel with a live camera loads the option lists for its
     * id.
     */
    private int lastSettingsId = -999;
    /**
     * Created at first inflation; refreshOptions posts message 0 to it with the target scroll x in
     * arg1.
     */
    private Handler scrollHandler;

    public ManualControls(Context context, ViewGroup parent, CameraView cameraView) {
        this.context = context;
        this.parent = parent;
        this.cameraView = cameraView;
    }

    /**
     * Compares each requested value with the camera's current parameters and calls setParameters
     * once, only when something differs. A null wb or iso leaves that setting alone, while
     * exposure is always compared. A RuntimeException from setParameters is printed and swallowed
     * so the overlay keeps running.
     */
    private void applyCameraParams(int exposure, String wb, String iso) {
        Camera camera = cameraView.camera;
        boolean changed = false;
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            if (parameters != null) {
                if (exposure != parameters.getExposureCompensation()) {
                    parameters.setExposureCompensation(exposure);
                    changed = true;
                }
                if (wb != null && !wb.equals(parameters.getWhiteBalance())) {
                    parameters.setWhiteBalance(wb);
                    changed = true;
                }
                if (iso != null && !iso.equals(parameters.get(isoParamKey))) {
                    parameters.set(isoParamKey, iso);
                    changed = true;
                }
            }
            if (changed) {
                try {
                    camera.setParameters(parameters);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Showing the open button is how updatePanel knows the panel is collapsed, so it then hides
     * the mode rows and option strip before onClose fires.
     */
    public void close() {
        if (openButton != null) {
            openButton.setVisibility(View.VISIBLE);
        }
        updatePanel();
        if (listener != null) {
            listener.onClose();
        }
    }

    /**
     * Only hides the root view and changes no state, so showPanel restores it exactly as it was.
     */
    public void hidePanel() {
        if (panel != null) {
            panel.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the open button, which updatePanel reads as the expanded state, so the mode rows and
     * strip are shown before onMinimize fires.
     */
    public void minimize() {
        if (openButton != null) {
            openButton.setVisibility(View.GONE);
        }
        updatePanel();
        if (listener != null) {
            listener.onMinimize();
        }
    }

    /**
     * Fills the horizontal strip with the options of the current mode, but only if that mode's row
     * is visible and enabled; otherwise the strip ends up GONE.
     */
    final void refreshOptions() {
        scrollView.setVisibility(View.VISIBLE);

        ArrayList<ManualOption> options = null;
        // Cleared first, so a mode whose row is unusable leaves no option selected.
        selectedOption = null;
        if (selectedMode == 1) {
            if (evLayout.getVisibility() == View.VISIBLE && evLayout.isEnabled()) {
                options = evOptions;
                selectedOption = selectedEv;
            }
        } else if (selectedMode == 3) {
            if (wbLayout.getVisibility() == View.VISIBLE && wbLayout.isEnabled()) {
                options = wbOptions;
                selectedOption = selectedWb;
            }
        } else if (selectedMode == 2) {
            if (isoLayout.getVisibility() == View.VISIBLE && isoLayout.isEnabled()) {
                options = isoOptions;
                selectedOption = selectedIso;
            }
        }

        if (options != null && options.size() > 0) {
            optionsLayout.removeAllViews();
            // Outer items get double padding on their outside edge: 16dp on the left of the first
            // item, 16dp on the right of the last, and 8dp elsewhere. A single item takes the
            // first-item branch, so it gets 16dp left and 8dp right.
            int padding8 = JsonUtils.dpToPx(context, 8.0F);
            int padding16 = padding8 * 2 ;
            int size = options.size();
            for (int i = 0; i < size; i++) {
                ManualOption option = options.get(i);
                View optionView = LayoutInflater.from(context).inflate(R.layout.gw_manual_option_item, optionsLayout, false);
                TextView tv = (TextView) optionView.findViewById(android.R.id.title);
                tv.setText(option.label);
                // Uses ManualOption.equals, so the saved choice is found by type and value even
                // though the objects differ.
                optionView.setSelected(option.equals(selectedOption));
                if (i == 0) {
                    optionView.setPadding(padding16, 0, padding8, 0);
                } else if (i == size - 1) {
                    optionView.setPadding(padding8, 0, padding16, 0);
                } else {
                    optionView.setPadding(padding8, 0, padding8, 0);
                }
                // Each item gets its own ItemClickListener bound to its option.
                optionView.setOnClickListener(new ItemClickListener(this, option));
                optionsLayout.addView(optionView);
            }
            int childCount = optionsLayout.getChildCount();
            // The width is 0 before the first layout pass, so stretching and scrolling are skipped
            // then. The strip is still filled.
            if (childCount > 0 && scrollView.getWidth() > 0) {
                // Spread leftover width evenly over the items
                optionsLayout.measure(0, 0);
                int extraWidth = scrollView.getWidth() - optionsLayout.getMeasuredWidth();
                if (extraWidth > 0) {
                    // Leftover width is split into childCount + 1 gaps and half a gap goes on each
                    // side of every item. Example: a 1000px view with 700px of content and 4 items
                    // gives 300 / 5 = 60, so each item gains 30px per side, 240px in all.
                    int paddingExtra = (extraWidth / (childCount + 1)) / 2;
                    for (int i = 0; i < childCount; i++) {
                        View child = optionsLayout.getChildAt(i);
                        child.setPadding(child.getPaddingLeft() + paddingExtra, 0, child.getPaddingRight() + paddingExtra, 0);
                    }
                }

                // Scroll so that the selected item is visible
                int scrollViewWidth = scrollView.getWidth();
                // Measured again because the padding just changed the content width.
                optionsLayout.measure(0, 0);
                int measuredWidth = optionsLayout.getMeasuredWidth();
                if (measuredWidth > scrollViewWidth) {
                    int optionCount = optionsLayout.getChildCount();
                    int totalWidth = 0;
                    for (int i = 0; i < optionCount; i++) {
                        View child = optionsLayout.getChildAt(i);
                        totalWidth += child.getMeasuredWidth();
                        if (child.isSelected()) {
                            // totalWidth is the right edge of the selected item, and scrolling by
                            // its overflow puts that edge at the view's right edge. Example: a
                            // 500px view with 200px items and the third selected gives totalWidth
                            // 600, so scrollX is 100. An item already inside the view gives 0.
                            int scrollX = totalWidth > scrollViewWidth ? totalWidth - scrollViewWidth : 0;
                            // Drops any pending scroll request so only the latest target is
                            // queued; the scroll is handed to the handler rather than done here.
                            scrollHandler.removeMessages(0);
                            Message message = Message.obtain(scrollHandler);
                            message.what = 0;
                            message.arg1 = scrollX;
                            scrollHandler.sendMessageDelayed(message, 1);
                            break;
                        }
                    }
                }
            }
            scrollView.setVisibility(View.VISIBLE);
        } else {
            scrollView.setVisibility(View.GONE);
        }
    }

    public void setListener(ManualListener listener) {
        this.listener = listener;
    }

    public void showPanel() {
        if (panel != null) {
            panel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs in three phases: one-time inflation, a reload of the options when the camera id
     * changes, and then a sync of views and camera parameters. It touches views, so it must run on
     * the UI thread.
     */
    public void updatePanel() {
        if (panel == null) {
            // A non-null panel marks inflation as done; the view is added to parent by hand a few
            // lines below.
            panel = LayoutInflater.from(context).inflate(R.layout.gw_manual, parent, false);
            mainLayout = (LinearLayout) panel.findViewById(R.id.llMain);
            evLayout = (LinearLayout) panel.findViewById(R.id.llEv);
            evText = (TextView) panel.findViewById(R.id.tvEv);
            isoLayout = (LinearLayout) panel.findViewById(R.id.llIso);
            isoText = (TextView) panel.findViewById(R.id.tvIso);
            isoFiller = panel.findViewById(R.id.viewFillerIso);
            wbLayout = (LinearLayout) panel.findViewById(R.id.llWb);
            wbText = (TextView) panel.findViewById(R.id.tvWb);
            scrollView = (HorizontalScrollView) panel.findViewById(R.id.hsvSub);
            optionsLayout = (LinearLayout) panel.findViewById(R.id.llSub);
            openButton = panel.findViewById(R.id.iv_manual_open);
            closeButton = panel.findViewById(R.id.iv_manual_close);
            disableView = panel.findViewById(R.id.viewDisable);
            parent.addView(panel);
            evLayout.setOnClickListener(new PresetOneClickListener(this));
            isoLayout.setOnClickListener(new PresetTwoClickListener(this));
            wbLayout.setOnClickListener(new PresetThreeClickListener(this));
            openButton.setOnClickListener(new FirstActionClickListener(this));
            closeButton.setOnClickListener(new SecondActionClickListener(this));
            if (disableView != null) {
                disableView.setOnClickListener(new ThirdActionClickListener(this));
            }
            // The open button starts visible, so the panel starts collapsed.
            openButton.setVisibility(View.VISIBLE);
            scrollView.addOnLayoutChangeListener(new ScrollLayoutChangeListener(this));
            scrollHandler = new ScrollHandler(this);
        }

        // Only a change in camera id, such as switching cameras, triggers a reload; other calls
        // reuse the lists built before.
        int cameraId = cameraView.getCameraId();
        if (lastSettingsId != cameraId) {
            Camera camera = cameraView.camera;
            // With no camera open, lastSettingsId keeps its old value, so a later call retries the
            // load.
            if (camera != null) {
                Camera.Parameters cameraParams = camera.getParameters();
                if (cameraParams != null) {
                    // Captured before any manual value is pushed for this id, so turning the
                    // switch off restores what the camera had.
                    savedExposure = cameraParams.getExposureCompensation();
                    savedWhiteBalance = cameraParams.getWhiteBalance();
                    savedIso = cameraParams.get(isoParamKey);
                }

                lastSettingsId = cameraView.getCameraId();
                Camera.Parameters params = camera.getParameters();
                int ev;
                float compensationStep;
                String exposureStr;

                if (params != null) {
                    // The stored value is an exposure index, not an EV amount; it defaults to 0.
                    int savedEv = ManualPrefs.getExposure(context, lastSettingsId);
                    params = camera.getParameters();
                    int minEv = params.getMinExposureCompensation();
                    int maxEv = params.getMaxExposureCompensation();
                    compensationStep = params.getExposureCompensationStep();
                    evOptions = new ArrayList<ManualOption>();
                    selectedEv = null;
                    // A range of 0 to 0 means the camera offers no compensation, so evOptions
                    // stays empty and the row is disabled.
                    if (minEv == 0 && maxEv == 0) {
                        evEnabled = false;
                    } else {
                        ev = minEv;
                        while (ev <= maxEv) {
                            // The label is index times step, rounded half up to one decimal, with
                            // "+" only when positive and no fraction shown when it is whole.
                            // Example with step 0.33333334: index -3 gives "-1", index 0 gives
                            // "0", index 1 gives "+0.3" and index 2 gives "+0.7".
                            float f = new BigDecimal(ev * compensationStep)
                                    .setScale(1, BigDecimal.ROUND_HALF_UP)
                                    .floatValue();
                            int iValue = (int) f;
                            exposureStr = (f - iValue) != 0 ? String.valueOf(f) : String.valueOf(iValue);
                            if (f > 0) {
                                exposureStr = "+" + exposureStr;
                            }
                            ManualOption manualOption = new ManualOption(1, String.valueOf(ev), exposureStr);
                            evOptions.add(manualOption);
                            if (savedEv == ev) {
                                selectedEv = manualOption;
                            }
                            ev++;
                        }
                        // A stored index outside this camera's range matches nothing, so the
                        // lowest index is selected.
                        if (selectedEv == null && evOptions.size() > 0) {
                            selectedEv = evOptions.get(0);
                        }
                        evEnabled = true;
                    }

                    String savedWb = ManualPrefs.getWhiteBalance(context, lastSettingsId);
                    List<String> supportedWb = camera.getParameters().getSupportedWhiteBalance();
                    wbOptions = new ArrayList<ManualOption>();
                    selectedWb = null;
                    // A null list leaves wbOptions empty, which disables the white balance row
                    // below.
                    if (supportedWb != null) {
                        for (String wb : supportedWb) {
                            String label;

                            // The listed names are the standard Camera.Parameters white balance
                            // values, each with a fixed string resource.
                            switch (wb) {
                                case "auto":
                                    label = context.getString(R.string.gw_manual_wb_auto);
                                    break;
                                case "cloudy-daylight":
                                    label = context.getString(R.string.gw_manual_wb_cloudy_daylight);
                                    break;
                                case "daylight":
                                    label = context.getString(R.string.gw_manual_wb_daylight);
                                    break;
                                case "fluorescent":
                                    label = context.getString(R.string.gw_manual_wb_fluorescent);
                                    break;
                                case "incandescent":
                                    label = context.getString(R.string.gw_manual_wb_incandescent);
                                    break;
                                case "shade":
                                    label = context.getString(R.string.gw_manual_wb_shade);
                                    break;
                                case "twilight":
                                    label = context.getString(R.string.gw_manual_wb_twilight);
                                    break;
                                case "warm-fluorescent":
                                    label = context.getString(R.string.gw_manual_wb_warm_fluorescent);
                                    break;
                                default:
                                    // Look up a label resource by name, falling back to the raw value
                                    int wbResId = PermissionUtils.getResourceId(context, "string", "gw_manual_wb_" + wb.toLowerCase());
                                    label = wbResId > 0 ? context.getString(wbResId) : wb;
                                    break;
                            }

                            ManualOption wbOption = new ManualOption(3, wb, label);
                            wbOptions.add(wbOption);
                            if (wb.equals(savedWb)) {
                                selectedWb = wbOption;
                            }
                        }
                        if (selectedWb == null && wbOptions.size() > 0) {
                            selectedWb = wbOptions.get(0);
                        }
                    }

                    // This local holds the stored preference, default "auto", and is used only for
                    // matching; the field this.savedIso is set separately below.
                    String savedIso = ManualPrefs.getIso(context, lastSettingsId);
                    isoOptions = new ArrayList<ManualOption>();
                    selectedIso = null;
                    Camera.Parameters cameraParameters = camera.getParameters();
                    // The first of these four keys that has a value wins; it holds a
                    // comma-separated list.
                    String supportedIsoValues = cameraParameters.get("iso-values");
                    if (supportedIsoValues == null) {
                        supportedIsoValues = cameraParameters.get("iso-mode-values");
                        if (supportedIsoValues == null) {
                            supportedIsoValues = cameraParameters.get("iso-speed-values");
                            if (supportedIsoValues == null) {
                                supportedIsoValues = cameraParameters.get("nv-picture-iso-values");
                            }
                        }
                    }

                    ArrayList<String> isoValues = null;
                    // An empty string, or one such as "," that splits into nothing, leaves
                    // isoValues null, so the defaults below apply if a key exists.
                    if (supportedIsoValues != null && supportedIsoValues.length() > 0) {
                        String[] array = supportedIsoValues.split(",");
                        if (array.length > 0) {
                            isoValues = new ArrayList<>();
                            Collections.addAll(isoValues, array);
                        }
                    }

                    // The ISO is written under the first of ISO_KEYS that the camera reports.
                    String key = null;
                    for (String isoKey : ISO_KEYS) {
                        if (cameraParameters.get(isoKey) != null) {
                            key = isoKey;
                            break;
                        }
                    }
                    if (key == null) {
                        // With no known key, "iso" is used only when Build.MODEL contains "Z00";
                        // otherwise the key stays null and ISO is disabled.
                        key = Build.MODEL.contains("Z00") ? "iso" : null;
                    }
                    isoParamKey = key;
                    // Read again here because the capture near the top of this branch used the
                    // previous camera's key, before isoParamKey was set for this one.
                    this.savedIso = isoParamKey != null ? cameraParameters.get(isoParamKey) : null;
                    if (isoParamKey != null) {

                        // Default ISO values when the camera does not list any
                        if (isoValues == null) {
                            isoValues = new ArrayList<>();
                            isoValues.add("auto");
                            isoValues.add("50");
                            isoValues.add("100");
                            isoValues.add("200");
                            isoValues.add("400");
                            isoValues.add("800");
                            isoValues.add("1600");
                        }
                        Iterator it = isoValues.iterator();
                        String iso;
                        while (it.hasNext()) {
                            iso = (String) it.next();
                            // ISO options show their raw value as the label.
                            ManualOption isoOption = new ManualOption(2, iso, iso);
                            isoOptions.add(isoOption);
                            if (iso.equals(savedIso)) {
                                selectedIso = isoOption;
                            }
                        }
                        // When the stored value, by default "auto", is not in the list, the first
                        // entry is selected.
                        if (selectedIso == null && isoOptions.size() > 0) {
                            selectedIso = isoOptions.get(0);
                        }
                    }
                }
            }
        }

        // A hidden open button means expanded: the rows are shown and refreshed, and otherwise
        // both the rows and the strip are hidden.
        if (openButton.getVisibility() == View.GONE) {
            mainLayout.setVisibility(View.VISIBLE);
            evLayout.setSelected(false);
            isoLayout.setSelected(false);
            wbLayout.setSelected(false);
            evLayout.setEnabled(evEnabled);
            // ISO is hidden while recording, and the next step disables it too, so refreshOptions
            // builds no ISO strip then.
            if (cameraView.recorderRunning) {
                isoLayout.setVisibility(View.GONE);
                isoFiller.setVisibility(View.GONE);
            } else {
                isoLayout.setVisibility(View.VISIBLE);
                isoFiller.setVisibility(View.VISIBLE);
            }

            isoLayout.setEnabled(isoLayout.getVisibility() == View.VISIBLE && isoParamKey != null);
            wbLayout.setEnabled(wbOptions.size() > 0);
            // Only the current mode's row is highlighted, and only if it is enabled.
            if (selectedMode == 1) {
                evLayout.setSelected(evLayout.isEnabled());
            } else if (selectedMode == 3) {
                wbLayout.setSelected(wbLayout.isEnabled());
            } else if (selectedMode == 2) {
                isoLayout.setSelected(isoLayout.isEnabled());
            }

            // "AUTO" is shown for any setting with no selection, such as a camera without
            // compensation.
            evText.setText(selectedEv != null ? selectedEv.label : "AUTO");
            wbText.setText(selectedWb != null ? selectedWb.label : "AUTO");
            isoText.setText(selectedIso != null ? selectedIso.label : "AUTO");
            refreshOptions();
        } else {
            mainLayout.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
        }

        // This runs on every call, but applyCameraParams calls setParameters only when a value
        // differs. Example: the exposure option with value "2" sends compensation index 2; an
        // unparsable value sends 0.
        if (ManualPrefs.isManualEnabled(context)) {
            String wb = null;
            int exposure = 0;
            if (selectedEv != null) {
                exposure = JsonUtils.parseInt(selectedEv.value, 0);
            }
            if (selectedWb != null) {
                wb = selectedWb.value;
            }
            String iso = null;
            if (selectedIso != null) {
                iso = selectedIso.value;
            }
            applyCameraParams(exposure, wb, iso);
        } else {
            // With the switch off, the values captured from the camera are pushed back, undoing
            // any manual choice.
            applyCameraParams(savedExposure, savedWhiteBalance, savedIso);
        }
    }

    /**
     * Stores the choice under the current camera id, remembers it as selected, then redraws
     * through updatePanel, which also pushes it to the camera if the switch is on.
     */
    static void applyOption(ManualControls manualControls, ManualOption manualOption) {
        if (manualControls == null) {
            throw null;
        }
        if (manualOption.type == 1) {
            ManualPrefs.saveExposure(manualControls.context, manualControls.lastSettingsId, JsonUtils.parseInt(manualOption.value, 0));
            manualControls.selectedEv = manualOption;
        } else if (manualOption.type == 3) {
            ManualPrefs.saveWhiteBalance(manualControls.context, manualControls.lastSettingsId, manualOption.value);
            manualControls.selectedWb = manualOption;
        } else if (manualOption.type == 2) {
            ManualPrefs.saveIso(manualControls.context, manualControls.lastSettingsId, manualOption.value);
            manualControls.selectedIso = manualOption;
        }
        manualControls.updatePanel();
    }

    /**
     * The switch is turned off before close, so the updatePanel inside close restores the captured
     * camera values; the panel is then hidden and onReset fires.
     */
    static void disableManual(ManualControls manualControls) {
        ManualPrefs.setManualEnabled(manualControls.context, false);
        manualControls.close();
        manualControls.hidePanel();
        if (manualControls.listener != null) {
            manualControls.listener.onReset();
        }
    }

    /**
     * Choosing the open mode again resets it to 0, and refreshOptions then hides the strip.
     * Example: mode 3 followed by setMode(3) gives 0.
     */
    static void setMode(ManualControls manualControls, int n) {
        if (manualControls.selectedMode == n) {
            manualControls.selectedMode = 0;
        } else {
            manualControls.selectedMode = n;
        }

        manualControls.updatePanel();
    }

    /**
     * onClose comes from close, onMinimize from minimize, and onReset from disableManual.
     */
    public interface ManualListener {
        void onMinimize();

        void onReset();

        void onClose();
    }
}
