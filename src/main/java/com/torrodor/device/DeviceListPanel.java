/*
 * Shows a pop-up panel inside a supplied root view that lists dock and remote Bluetooth devices in
 * two sections, each under a header row. show() has to run first: on its first call it looks up
 * the child views, creates the adapter and wires the close, refresh and outside-tap handlers, and
 * startLoading and updateEmptyView rely on views it finds. Callers feed devices through
 * updateDevices, which builds one flat row list where null marks a header and device rows carry
 * type "1" (dock) or "2" (remote). The inner adapter draws that list and picks a connected icon or
 * a spinner per row from the controller's connection state and the addresses given to
 * setDockAddress and setRemoteAddress. Taps and panel events go out through the Listener.
 */
package com.torrodor.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.bluetooth.DeviceEntry;
import app.bluetooth.DockController;
import app.device2.DeviceModelChecker;
import app.device2.ProductConfig;

import com.torrodor.hohemstudiox.R;
import com.torrodor.lib.PrefUtils;
import com.galnovio.wonderfie.WFApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class DeviceListPanel {

    /**
     * Callbacks the panel raises: refresh tapped, panel hidden, and a dock row or remote row
     * tapped, with that row's entry.
     */
    public interface Listener {
        void onRefresh();
        void onHide();
        void onDockDeviceClick(DeviceEntry entry);
        void onRemoteDeviceClick(DeviceEntry entry);
    }

    private Context context;
    private Listener listener;
    private DockController controller;
    /**
     * Panel width in pixels, 70% of the screen's shorter side; show() applies it to the container
     * view.
     */
    private int containerWidth;
    /**
     * Row list the adapter reads directly: null entries are section headers and all other entries
     * are device rows.
     */
    private List<DeviceEntry> items = new ArrayList<>();
    private DeviceAdapter adapter;

    private ViewGroup root;
    private View refreshView;
    private ListView listView;
    private View noDataView;
    /**
     * Address of the dock being connected: a row with this address shows a spinner unless it is
     * already the connected, selected dock.
     */
    private String dockAddress;
    /**
     * Remote counterpart of dockAddress, used the same way for remote rows.
     */
    private String remoteAddress;

    public DeviceListPanel(Context context, ViewGroup root, DockController controller) {
        this.context = context;
        this.root = root;
        this.controller = controller;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 1080x1920 screen gives min 1080, times 7 is 7560, divided by 10 is 756
        // pixels; multiplying before dividing keeps the integer result exact.
        this.containerWidth = Math.min(metrics.widthPixels, metrics.heightPixels) * 7 / 10;
    }

    /**
     * Spins the refresh button while a rescan runs; updateEmptyView clears the animation.
     */
    private void startRefreshAnimation() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.gw_anim_round_rotate);
        if (refreshView != null && animation != null) {
            refreshView.startAnimation(animation);
        }
    }

    /**
     * Stops the refresh spin and shows the empty-state view when there are no rows or no adapter
     * yet; noDataView is only set by show(), so this needs show() to have run.
     */
    public void updateEmptyView() {
        if (refreshView != null) {
            refreshView.clearAnimation();
        }
        if (adapter != null && adapter.getCount() > 0) {
            noDataView.setVisibility(View.GONE);
        } else {
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the panel and reports it through onHide; the close button and taps on the background
     * both end up here.
     */
    public void hide() {
        root.setVisibility(View.GONE);
        if (listener != null) {
            listener.onHide();
        }
    }

    public boolean isShowing() {
        return root != null && root.getVisibility() == View.VISIBLE;
    }

    public void notifyDataChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Empties the row list and tells the adapter to redraw.
     */
    public void clearItems(List<DeviceEntry> bonded) {
        items.clear();
        notifyDataChanged();
    }

    /**
     * Rebuilds the rows from two address-keyed maps. A section is built only when its map is
     * non-empty, and the remote section only when DeviceModelChecker accepts the chosen product.
     * Rows within a section are sorted by address. Example: two docks and one remote give [null,
     * dockA, dockB, null, remote1], five rows. Both maps must be non-null where size() is called
     * on them.
     */
    public void updateDevices(Map<String, BluetoothDevice> dockDevices, Map<String, BluetoothDevice> remoteDevices) {
        List<DeviceEntry> updated = new ArrayList<DeviceEntry>();
        // Orders entries by String.compareTo on the address, so by the address text character by
        // character.
        Comparator<? super DeviceEntry> comparator = new Comparator<DeviceEntry>() {
            @Override
            public int compare(DeviceEntry entry0, DeviceEntry entry1) {
                return entry0.getAddress().compareTo(entry1.getAddress());
            }
        };
        List<DeviceEntry> dockItems = null;
        if (dockDevices.size() > 0) {
            dockItems = new ArrayList<>();
            for (Map.Entry<String, BluetoothDevice> mapEntry : dockDevices.entrySet()) {
                DeviceEntry dockEntry = new DeviceEntry();
                BluetoothDevice device = mapEntry.getValue();
                dockEntry.setAddress(device.getAddress());
                dockEntry.setName(DockController.getDeviceName(context, device));
                // Type "1" marks a dock row; getView tests it both for row behavior and for the
                // header title.
                dockEntry.setType("1");
                PrefUtils.isSelectedDockAddress(context, device.getAddress());
                dockItems.add(dockEntry);
            }
            Collections.sort(dockItems, comparator);
        }
        List<DeviceEntry> remoteItems = null;
        if (DeviceModelChecker.isSupportedModel(ProductConfig.getChoiceProduct(context))) {
            if (remoteDevices.size() > 0) {
                remoteItems = new ArrayList<>();
                for (Map.Entry<String, BluetoothDevice> mapEntry : remoteDevices.entrySet()) {
                    DeviceEntry remoteEntry = new DeviceEntry();
                    BluetoothDevice device = mapEntry.getValue();
                    remoteEntry.setAddress(device.getAddress());
                    remoteEntry.setName(DockController.getDeviceName(context, device));
                    // Type "2" marks a remote row.
                    remoteEntry.setType("2");
                    PrefUtils.isSelectedRemoteAddress(context, device.getAddress());
                    remoteItems.add(remoteEntry);
                }
                Collections.sort(remoteItems, comparator);
            }
        }
        // getView titles a header as dock when the row after it is a dock row, and as remote otherwise.
        if (dockItems != null) {
            // null is the header placeholder; getItemViewType maps it to view type 0.
            updated.add(null);
            updated.addAll(dockItems);
        }
        if (remoteItems != null) {
            updated.add(null);
            updated.addAll(remoteItems);
        }

        // The new rows are built separately and swapped in together just before the adapter is
        // notified.
        items.clear();
        items.addAll(updated);
        notifyDataChanged();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDockAddress(String dockAddress) {
        this.dockAddress = dockAddress;
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    /**
     * Rotates the rl_rotate child to the given angle in degrees using View.setRotation; does
     * nothing when there is no root.
     */
    public void setRotateAngle(int angle) {
        if (root != null) {
            View viewRotate = root.findViewById(R.id.rl_rotate);
            viewRotate.setRotation(angle);
        }
    }

    /**
     * Draws items with two view types, 0 for header rows (null entries) and 1 for device rows, so
     * a recycled view is only reused for the same kind of row.
     */
    private class DeviceAdapter extends BaseAdapter {

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position) == null ? 0 : 1;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids change whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == 0) {
                TitleViewHolder titleViewHolder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.gw_connect_item_title, parent, false);
                    titleViewHolder = new TitleViewHolder();
                    titleViewHolder.title = (TextView) convertView.findViewById(android.R.id.title);
                    convertView.setTag(titleViewHolder);
                } else {
                    titleViewHolder = (TitleViewHolder) convertView.getTag();
                }
                // Example: in [null, dock, null, remote], position 0 sees type "1" and gets
                // gw_dock, and position 2 sees "2" and gets gw_remote; a header in the last
                // position gets gw_remote.
                if (position + 1 < items.size() && "1".equals(items.get(position + 1).getType())) {
                    titleViewHolder.title.setText(com.torrodor.ui.R.string.gw_dock);
                } else {
                    titleViewHolder.title.setText(com.torrodor.ui.R.string.gw_remote);
                }
            } else {
                final DeviceEntry item = items.get(position);
                DeviceViewHolder deviceViewHolder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.gw_connect_item_device, parent, false);
                    deviceViewHolder = new DeviceViewHolder();
                    deviceViewHolder.title = (TextView) convertView.findViewById(android.R.id.text1);
                    deviceViewHolder.progress = (ProgressBar) convertView.findViewById(android.R.id.progress);
                    deviceViewHolder.connectedIcon = convertView.findViewById(R.id.viewConnected);
                    convertView.setTag(deviceViewHolder);
                } else {
                    deviceViewHolder = (DeviceViewHolder) convertView.getTag();
                }

                // Looks up a localized display name under "gw_device_name_" plus the raw device
                // name and falls back to the raw name when the lookup is empty.
                String nameKey = "gw_device_name_" + item.getName();
                String name = WFApp.getInstance().getLocalizedString(nameKey);
                if (TextUtils.isEmpty(name)) {
                    name = item.getName();
                }
                deviceViewHolder.title.setText(name);
                // Both indicators are reset first because convertView may be a recycled row that
                // showed them for another device.
                deviceViewHolder.connectedIcon.setVisibility(View.GONE);
                deviceViewHolder.progress.setVisibility(View.GONE);

                // Dock row: a connected icon when the dock is connected and this address is the
                // saved selection, otherwise a spinner when it is the address being connected.
                if ("1".equals(item.getType())) {
                    if (controller.isDockConnected()) {
                        boolean isSelf = PrefUtils.isSelectedDockAddress(context, item.getAddress());
                        if (isSelf) {
                            deviceViewHolder.connectedIcon.setVisibility(View.VISIBLE);
                        } else if (item.getAddress().equals(dockAddress)) {
                            deviceViewHolder.progress.setVisibility(View.VISIBLE);
                        }
                    } else if (item.getAddress().equals(dockAddress)) {
                        deviceViewHolder.progress.setVisibility(View.VISIBLE);
                    }

                    if (listener != null) {
                        // Clicks are only wired when a listener is set at draw time; the handler
                        // captures this row's entry.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Checked again at click time because setListener can change the
                                // field after the row is drawn.
                                if (listener != null) {
                                    listener.onDockDeviceClick(item);
                                }
                            }
                        });
                    }
                } else if ("2".equals(item.getType())) {
                    // Remote row: same rules as the dock branch, using the remote connection
                    // state, saved remote selection and remoteAddress.
                    if (controller.isRemoteConnected()) {
                        boolean isSelf = PrefUtils.isSelectedRemoteAddress(context, item.getAddress());
                        if (isSelf) {
                            deviceViewHolder.connectedIcon.setVisibility(View.VISIBLE);
                        } else if (item.getAddress().equals(remoteAddress)) {
                            deviceViewHolder.progress.setVisibility(View.VISIBLE);
                        }
                    } else if (item.getAddress().equals(remoteAddress)) {
                        deviceViewHolder.progress.setVisibility(View.VISIBLE);
                    }

                    if (listener != null) {
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (listener != null) {
                                    listener.onRemoteDeviceClick(item);
                                }
                            }
                        });
                    }
                }
            }

            return convertView;
        }
    }

    /**
     * Cached in a header view's tag so that a recycled view skips findViewById.
     */
    private static class TitleViewHolder {
        TextView title;
    }

    /**
     * Cached in a device row's tag, holding the name, spinner and connected icon.
     */
    private static class DeviceViewHolder {
        TextView title;
        ProgressBar progress;
        View connectedIcon;
    }

    /**
     * The first call builds the adapter and handlers once, keyed on listView being null; later
     * calls reuse them and only empty the rows. Either way the panel ends up visible.
     */
    public void show() {
        if (listView == null) {
            listView = (ListView) root.findViewById(android.R.id.list);
            noDataView = root.findViewById(R.id.viewNoData);

            adapter = new DeviceAdapter();
            listView.setAdapter(adapter);

            root.findViewById(R.id.iv_close).setOnClickListener(v -> hide());

            refreshView = root.findViewById(R.id.viewRefresh);
            // Refresh empties the list, spins the icon and asks the listener to rescan.
            refreshView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearItems(null);
                    startRefreshAnimation();
                    if (listener != null) {
                        listener.onRefresh();
                    }
                }
            });

            View container = root.findViewById(R.id.container);
            ViewGroup.LayoutParams param = container.getLayoutParams();
            // The width is written into the existing LayoutParams before the panel is made visible
            // below.
            param.width = containerWidth;
            // Consumes taps on the panel body so they don't reach root's handler, which would hide
            // the panel.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Do nothing
                }
            });
            // Taps on the root, outside the container, close the panel.
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
        } else {
            clearItems(null);
        }

        root.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the refresh spin and hides the empty-state view while loading; noDataView is only
     * found by show(), so show() must run first.
     */
    public void startLoading() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.gw_anim_round_rotate);
        if (refreshView != null && animation != null) {
            refreshView.startAnimation(animation);
        }
        noDataView.setVisibility(View.GONE);
    }
}
