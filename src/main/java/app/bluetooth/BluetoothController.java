/*
 * Manages one BLE GATT link to a dock or a remote and turns app requests into six-byte command
 * frames written to the 0xFFE1 characteristic. connect opens the link; gattCallback then discovers
 * the 0xFFE0 service, enables notifications and marks the controller connected. It then calls the
 * ready listener and posts a status request (dock) or a command task (remote) to the UI thread.
 * The send methods fill a frame and, except sendInitCommand, pass it to writeCommand, which
 * refuses until discovery has found the characteristic. Incoming notifications go to the dock or
 * remote data listener, chosen by the type string given to connect; setActivity must come first,
 * because connect and discovery use the Activity and preferences it stores.
 */
package app.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import java.util.List;
import java.util.UUID;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothController {
	/**
	 * UUID for the service we are communicating with.
	 */
	private static final UUID serviceUuid = UUID
			.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");

	/**
	 * UUID for the characteristic we read and write with the remote device.
	 */
	private static final UUID notifyCharUuid = UUID
			.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * This characteristic is only used to enable notifications through its first descriptor;
	 * commands themselves go out through notifyCharUuid.
	 */
	private static final UUID writeCharUuid = UUID
			.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");

	private BluetoothGattCharacteristic writeCharacteristic;
	private List<BluetoothGattDescriptor> descriptors;
	private BluetoothGattDescriptor descriptor;

	private SharedPreferences prefs;

	/**
	 * Static, so every instance shares the Activity last passed to setActivity; connectGatt,
	 * runOnUiThread and the toasts all use it.
	 */
	private static Activity activity;
	/* 模式，dock or remote **/
	private String type;

	/**
	 * Turns true only at the end of a successful service discovery, and is cleared by
	 * disconnectGatt, closeGatt and a dropped link.
	 */
	public boolean connected = false;

	/** 0 未连接，2已连接上 */
	private int connectionState = 0;
	/** 通信的服务 */
	private BluetoothGattService service;
	/** 和服务通信的特征 */
	private BluetoothGattCharacteristic notifyCharacteristic;
	Handler uiHandler = new Handler();
	Handler delayHandler = new Handler();
	private DockDataListener dockListener;
	/** 为180时互换部分轴命令 */
	private int rotation = 0;
	private ReadyListener readyListener = null;

	private RemoteDataListener remoteListener;
	/* 蓝牙,GATT */
	private BluetoothGatt gatt;
	// bluetooth address
	private String currentAddress = "";
	// bluetooth name
	private String selectedName = "";
	private BluetoothDevice device;

	private StateListener stateListener;

	/**
	 * 将比例转换为两个字节；超出255时用1到254之间的两个数近似该比例.
	 */
	private static byte[] ratioToBytes(int powerOfGwA, int powerOfGwB) {
		byte[] result = new byte[2];
		// A magnitude above 255 cannot fit one byte, so such a pair is replaced by the nearest
		// ratio of two values from 1 to 254.
		int maxdbm = 255;
		// Only A is made non-negative; B is used as given.
		int toall = Math.abs(powerOfGwA);
		// A zero A always takes the direct branch and yields [0, B]. B alone above 255 also
		// triggers the search: (100, 400) gives b = 0.25 and returns [1, 4].
		if (toall != 0 && (toall > maxdbm || powerOfGwB > maxdbm)) {
			float b = 1.0f * toall / powerOfGwB;
			float distance = Float.MAX_VALUE;
			// Brute-force scan of up to 254 × 254 pairs. The strict < keeps the first best pair,
			// so the smallest n wins, then the smallest m. For (300, 100), b = 3.0: n=1 leaves a
			// distance of 2, n=2, m=1 leaves 1, and n=3, m=1 hits 0 and returns [3, 1] rather than
			// [6, 2].
			for (int n = 1; n < maxdbm; n++) {
				for (int m = 1; m < maxdbm; m++) {
					float b2 = 1.0f * n / m;
					float distancenow = Math.abs(b2 - b);
					if (distancenow < distance) {
						result[0] = (byte) n;
						result[1] = (byte) m;
						distance = distancenow;
						// An exact match ends the scan early; otherwise the whole grid is walked.
						if (distance == 0) {
							return result;
						}
					}
				}
			}
		} else {
			// Example: (120, 60) is sent as [120, 60]; a value of 255 goes out as the byte 0xFF.
			result[0] = (byte) toall;
			result[1] = (byte) powerOfGwB;
		}
		return result;
	}

	/**
	 * 日志输出（已停用）
	 * 
	 * @param controller
	 * @param msg
	 */
	static void logMessage(BluetoothController controller, String msg) {
	}

	/**
	 * 通知监听器设备准备已好
	 * 
	 * @param controller
	 */
	static void notifyDockReady(BluetoothController controller) {

		// Runs on the GATT callback thread: the ready listener is called there, and only the
		// RequestStatusTask is moved to the UI thread through the shared Activity.
		if (controller.readyListener != null)
			controller.readyListener.onReady();
		activity.runOnUiThread(new RequestStatusTask(controller));
	}

	/**
	 * 通知监听器设备准备已好
	 * 
	 * @param controller
	 */
	static void notifyRemoteReady(BluetoothController controller) {

		if (controller.readyListener != null)
			controller.readyListener.onReady();
		// Same order as notifyDockReady, but a SendCommandTask is posted instead.
		activity.runOnUiThread(new SendCommandTask(controller));
	}

	/**
	 * 释放蓝牙连接
	 */
	public void closeGatt() {
		// Clearing the address lets a later connect to the same device go ahead; a closed link
		// is no longer connected, so the next screen does not reuse it.
		if (gatt == null)
			return;
		gatt.close();
		gatt = null;
		// With the characteristic cleared, writeCommand and checkReady report not ready until
		// discovery runs again.
		notifyCharacteristic = null;
		connected = false;
		currentAddress = "";
	}

	/**
	 * 断开蓝牙连接
	 */
	public void disconnectGatt() {
		if (gatt == null)
			return;
		// Only disconnects; the BluetoothGatt object stays held until closeGatt, which connect and
		// the callback call straight after this.
		gatt.disconnect();
		connected = false;
		currentAddress = "";
	}

	/**
	 * Writes ratioToBytes(A, B) into bytes 3 and 4 of the array that CommandCodes.commandCode102
	 * refers to; no copy is made, so those bytes stay there until the next call overwrites them.
	 * sendPanRatio, sendRollRatio and sendZoomRatio do the same with codes 101, 104 and 103.
	 */
	public boolean sendTiltRatio(int powerOfGwA, int powerOfGwB) {
		byte[] bytes = CommandCodes.commandCode102;
		byte[] data = ratioToBytes(powerOfGwA, powerOfGwB);
		bytes[3] = data[0];
		bytes[4] = data[1];
		return writeCommand(bytes);
	}

	public boolean sendPanRatio(int powerOfGwA, int powerOfGwB) {
		byte[] bytes = CommandCodes.commandCode101;
		byte[] data = ratioToBytes(powerOfGwA, powerOfGwB);
		bytes[3] = data[0];
		bytes[4] = data[1];
		return writeCommand(bytes);
	}

	public boolean sendRollRatio(int powerOfGwA, int powerOfGwB) {
		byte[] bytes = CommandCodes.commandCode104;
		byte[] data = ratioToBytes(powerOfGwA, powerOfGwB);
		bytes[3] = data[0];
		bytes[4] = data[1];
		return writeCommand(bytes);
	}

	public boolean sendZoomRatio(int powerOfGwA, int powerOfGwB) {
		byte[] bytes = CommandCodes.commandCode103;
		byte[] data = ratioToBytes(powerOfGwA, powerOfGwB);
		bytes[3] = data[0];
		bytes[4] = data[1];
		return writeCommand(bytes);
	}

	public boolean sendStop() {
		byte[] bytes = CommandCodes.commandCode6;
		return writeCommand(bytes);
	}

	/**
	 * 两轴电机命令A
	 */
	public boolean sendMotorCommandA(byte order, int powerOfGwA, int powerOfGwB,
			int direction) {
		// Builds a fresh frame on each call: 05 AF, the caller's command byte, then A, B and
		// direction, each cut to its low eight bits, so 300 is sent as 0x2C.
		byte[] bytes = new byte[6];
		bytes[0] = (byte) 5;
		bytes[1] = (byte) 0xAF;
		bytes[2] = order;
		bytes[3] = (byte) powerOfGwA;
		bytes[4] = (byte) powerOfGwB;
		bytes[5] = (byte) direction;
		return writeCommand(bytes);
	}

	/**
	 * 两轴电机命令B
	 */
	public boolean sendMotorCommandB(byte order, int powerOfGwA, int powerOfGwB,
			int axis) {
		// Same frame as sendMotorCommandA, with the axis in the last byte.
		byte[] bytes = new byte[6];
		bytes[0] = (byte) 5;
		bytes[1] = (byte) 0xAF;
		bytes[2] = order;
		bytes[3] = (byte) powerOfGwA;
		bytes[4] = (byte) powerOfGwB;
		bytes[5] = (byte) axis;
		return writeCommand(bytes);
	}

	/**
	 * The camera's moves: sendAxisPosition is pan left, tilt up and a left step, sendAxisPositionAlt
	 * pan right, tilt down and a right step. BurstShotHandler sends one command byte (0x25) with
	 * the pan arguments (0, 2, 2) and with the tilt arguments (1, 0, 2), so the first argument
	 * picks the axis, the command byte the way, and acc 1 a single step; this screen-relative pair
	 * swaps with the phone turned 180 degrees.
	 */
	public boolean sendAxisPosition(int direction, int resolution, int acc) {
		byte[] bytes;
		// Only exactly 180 swaps the codes; 90 or 270 keep the default code 40 here. Bytes 3 to 5
		// are written into the shared CommandCodes array.
		if (rotation == 180) {
			bytes = CommandCodes.commandCode38;
		} else {
			bytes = CommandCodes.commandCode40;
		}
		bytes[3] = (byte) direction;
		bytes[4] = (byte) resolution;
		bytes[5] = (byte) acc;
		return writeCommand(bytes);
	}

	/**
	 * Codes 39 here and 37 in sendXAxis are never swapped by rotation.
	 */
	public boolean sendZAxis(int direction, int resolution, int acc) {
		byte[] bytes;
		bytes = CommandCodes.commandCode39;
		bytes[3] = (byte) direction;
		bytes[4] = (byte) resolution;
		bytes[5] = (byte) acc;
		return writeCommand(bytes);
	}

	/**
	 * Mirror of sendAxisPosition: code 38 normally, 40 at rotation 180.
	 */
	public boolean sendAxisPositionAlt(int direction, int resolution, int acc) {
		byte[] bytes;
		if (rotation == 180) {
			bytes = CommandCodes.commandCode40;
		} else {
			bytes = CommandCodes.commandCode38;
		}
		bytes[3] = (byte) direction;
		bytes[4] = (byte) resolution;
		bytes[5] = (byte) acc;
		return writeCommand(bytes);
	}

	public boolean sendXAxis(int direction, int resolution, int acc) {
		byte[] bytes;
		bytes = CommandCodes.commandCode37;
		bytes[3] = (byte) direction;
		bytes[4] = (byte) resolution;
		bytes[5] = (byte) acc;
		return writeCommand(bytes);
	}

	public boolean sendCommand41() {
		byte[] bytes;
		bytes = CommandCodes.commandCode41;
		return writeCommand(bytes);
	}

	/**
	 * Fixed payload 0A 00 0A; sendDelayValueCommand differs only in taking the last byte from
	 * delay, cut to eight bits, so 300 would become 0x2C.
	 */
	public boolean sendDelayCommand(byte omode) {
		byte[] bytes = new byte[6];
		bytes[0] = (byte) 5;
		bytes[1] = (byte) 0xAF;
		bytes[2] = omode;
		bytes[3] = (byte) 0x0A;
		bytes[4] = (byte) 0x00;
		bytes[5] = (byte) 0x0A;
		return writeCommand(bytes);
	}

	public boolean sendDelayValueCommand(byte omode, int delay) {
		byte[] bytes = new byte[6];
		bytes[0] = (byte) 5;
		bytes[1] = (byte) 0xAF;
		bytes[2] = omode;
		bytes[3] = (byte) 0x0A;
		bytes[4] = (byte) 0x00;
		bytes[5] = (byte) delay;
		return writeCommand(bytes);
	}

	/**
	 * Codes 36 and 34 trade places with sendWAxis at rotation 180, like the 38/40 pair; sendVAxis
	 * and sendTAxis (codes 35 and 33) never swap.
	 */
	public boolean sendUAxis(int direction, int resolution, int acc) {
		byte[] bytes;
		if (rotation == 180) {
			bytes = CommandCodes.commandCode34;
		} else {
			bytes = CommandCodes.commandCode36;
		}
		bytes[3] = (byte) direction;
		bytes[4] = (byte) resolution;
		bytes[5] = (byte) acc;
		return writeCommand(bytes);
	}

	public boolean sendVAxis(int direction, int resolution, int acc) {
		byte[] bytes = CommandCodes.commandCode35;
		bytes[3] = (byte) direction;
		bytes[4] = (byte) resolution;
		bytes[5] = (byte) acc;
		return writeCommand(bytes);
	}

	public boolean sendWAxis(int direction, int resolution, int acc) {
		byte[] bytes;
		if (rotation == 180) {
			bytes = CommandCodes.commandCode36;
		} else {
			bytes = CommandCodes.commandCode34;
		}
		bytes[3] = (byte) direction;
		bytes[4] = (byte) resolution;
		bytes[5] = (byte) acc;
		return writeCommand(bytes);
	}

	public boolean sendTAxis(int direction, int resolution, int acc) {
		byte[] bytes = CommandCodes.commandCode33;
		bytes[3] = (byte) direction;
		bytes[4] = (byte) resolution;
		bytes[5] = (byte) acc;
		return writeCommand(bytes);
	}

	/**
	 * true selects commandCode18Variant1 and false Variant2; both are sent unchanged.
	 */
	public boolean sendToggle(boolean powerOfGwA) {
		byte[] bytes;
		if (powerOfGwA) {
			bytes = CommandCodes.commandCode18Variant1;
		} else {
			bytes = CommandCodes.commandCode18Variant2;
		}
		return writeCommand(bytes);
	}

	/**
	 * Only byte 5 is set; bytes 3 and 4 keep whatever commandCode44Variant1 already holds.
	 */
	public boolean sendSpeed(int powerOfGwA) {
		byte[] bytes;
		bytes = CommandCodes.commandCode44Variant1;
		bytes[5] = (byte) powerOfGwA;
		return writeCommand(bytes);
	}

	/**
	 * Does nothing when given the address already held, so the existing link is kept. A dropped
	 * link clears currentAddress, which lets the same device be connected again. Type "1" later
	 * routes notifications to the dock listener and "2" to the remote listener.
	 */
	public void connect(BluetoothDevice usb, String type) {
		usb.getAddress();
		if (!currentAddress.equals(usb.getAddress())) {
			// Tearing down first means only one BluetoothGatt is held at a time. closeGatt clears
			// currentAddress, so it has to be set again after this.
			disconnectGatt();
			closeGatt();
			currentAddress = usb.getAddress();
			this.device = usb;
			this.type = type;
			// autoConnect false asks for a direct connection; the outcome arrives in gattCallback,
			// starting with onConnectionStateChange.
			gatt = usb.connectGatt(activity, false, gattCallback);
		}
	}

	/**
	 * Big-endian split of the low 16 bits: 1000 = 0x03E8 gives bytes 03 and E8, while 70000 keeps
	 * only 0x1170. sendIntervalZ does the same with code 100.
	 */
	public boolean sendIntervalY(int interval) {
		byte[] bytes = CommandCodes.commandCode99;
		bytes[3] = (byte) ((interval & 0xff00) >> 8);
		bytes[4] = (byte) (interval & 0xff);
		return writeCommand(bytes);

	}

	/**
	 * The command byte is fixed at 0x9F; orderType and the low byte of type fill bytes 4 and 5.
	 */
	public boolean sendCommandBytes(byte orderType, int type) {
		byte[] bytes = new byte[6];
		bytes[0] = (byte) 5;
		bytes[1] = (byte) 0xAF;
		bytes[2] = (byte) 0x9F;
		bytes[3] = (byte) 0x00;
		bytes[4] = orderType;
		bytes[5] = (byte) type;
		return writeCommand(bytes);
	}

	public boolean sendIntervalZ(int interval) {
		byte[] bytes = CommandCodes.commandCode100;
		bytes[3] = (byte) ((interval & 0xff00) >> 8);
		bytes[4] = (byte) (interval & 0xff);
		return writeCommand(bytes);
	}

	public String getAddress() {
		return currentAddress;
	}

	public String getSelectedName() {
		return selectedName;
	}

	/**
	 * Writes commandCode2 directly rather than through writeCommand, so it is not synchronized and
	 * returns no result. It checks only gatt, so discovery must already have set
	 * notifyCharacteristic.
	 */
	public void sendInitCommand() {
		if (gatt == null)
			return;
		byte[] command = CommandCodes.commandCode2;
		notifyCharacteristic.setValue(command);
		gatt.writeCharacteristic(notifyCharacteristic);
	}

	/**
	 * Not in the code: asks the dock for its version. The bytes follow the reply the parser
	 * expects, 05 AF 07 FW VV (commandCode7).
	 */
	public boolean sendVersionQuery() {
		return writeCommand(new byte[]{0x05, (byte) 0xAF, 0x07, 0x00, 0x00, 0x00});
	}

	/**
	 * Not in the code: asks the remote for its version, after the reply the parser expects,
	 * 05 AF 37 FW VV (commandCode55).
	 */
	public boolean sendHandshakeQuery() {
		return writeCommand(new byte[]{0x05, (byte) 0xAF, 0x37, 0x00, 0x00, 0x00});
	}

	/**
	 * Not in the code: sets the dock's IR sensitivity (1 to 5). The bytes follow the dock's
	 * 05 AF 29 .. .. SS report (commandCode41), whose byte 5 carries the level; a query sends 0.
	 */
	public boolean setIrSensitivity(int level) {
		return writeCommand(new byte[]{0x05, (byte) 0xAF, 0x29, 0x00, 0x00, (byte) level});
	}

	public boolean sendCommand54() {
		byte[] command = CommandCodes.commandCode54Variant1;
		return writeCommand(command);
	}

	public boolean sendCommand62() {
		byte[] command = CommandCodes.commandCode62;
		return writeCommand(command);
	}

	/**
	 * Stores the Activity in the static field and opens the private TorroDor preferences that
	 * service discovery reads.
	 */
	public void setActivity(Activity activity) {
		BluetoothController.activity = activity;
		prefs = activity.getSharedPreferences("TorroDor", Activity.MODE_PRIVATE);
	}

	public void setSelectedName(String selectedName) {
		this.selectedName = selectedName;
	}

	public void setDockListener(DockDataListener dockListener) {
		this.dockListener = dockListener;
	}

	public void setStateListener(StateListener stateListener) {
		this.stateListener = stateListener;
	}

	public void setReadyListener(ReadyListener readyListener) {
		this.readyListener = readyListener;
	}

	/**
	 * Only the value 180 changes which command the axis methods pick.
	 */
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public void setRemoteListener(RemoteDataListener remoteListener) {
		this.remoteListener = remoteListener;
	}

	/**
	 * 用于蓝牙状态变化的监听器.
	 */
	public interface StateListener {
		/**
		 * Receives the GATT status code passed to the callback, not the new connection state.
		 */
		void onStateChanged(int newState);
	}

	/**
	 * 监听器，用来知道监听成功.
	 */
	public interface ReadyListener {
		void onReady();

	}

	/**
	 * 用于接收dock端的监听器.
	 */
	public interface DockDataListener {
		/**
		 * Called from onCharacteristicChanged with the raw notification bytes, without switching
		 * threads.
		 */
		void onData(byte date[]);
	}

	/**
	 * 用于接收远程端的监听器.
	 */
	public interface RemoteDataListener {

		void onData(byte[] data);

	}

	/**
	 * BLE 通讯的callback
	 */
	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int nextConnectionState) {
			// Services are discovered on the controller's own gatt field; onServicesDiscovered
			// continues the setup.
			if (nextConnectionState == BluetoothProfile.STATE_CONNECTED) {

				connectionState = BluetoothProfile.STATE_CONNECTED;
				BluetoothController.this.gatt.discoverServices();

			} else if (nextConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
				// A drop tears down through disconnectGatt and closeGatt. These also clear
				// currentAddress, so connect can reach the same device again. The status code is
				// then reported.
				connectionState = BluetoothProfile.STATE_DISCONNECTED;
				connected = false;
				disconnectGatt();
				closeGatt();
				if (stateListener != null)
					stateListener.onStateChanged(status);
			} else {
				// Any other state, such as connecting or disconnecting, is handled as a teardown
				// too.
				connectionState = BluetoothProfile.STATE_DISCONNECTED;
				disconnectGatt();
				closeGatt();
				if (stateListener != null)
					stateListener.onStateChanged(status);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A status other than GATT_SUCCESS changes nothing and calls no listener.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				service = BluetoothController.this.gatt
						.getService(serviceUuid);
				if (service != null) {

					notifyCharacteristic = service
							.getCharacteristic(notifyCharUuid);
					// setCharacteristicNotification only enables delivery on the phone side; the
					// descriptor write below is what asks the device to send.
					BluetoothController.this.gatt
							.setCharacteristicNotification(
									notifyCharacteristic, true);
					writeCharacteristic = service
							.getCharacteristic(writeCharUuid);

					BluetoothController.this.gatt
							.setCharacteristicNotification(
									writeCharacteristic, true);
					// Only the first descriptor of the 0xFFE2 characteristic gets
					// ENABLE_NOTIFICATION_VALUE; 0xFFE2 must have at least one descriptor.
					descriptors = writeCharacteristic.getDescriptors();
					descriptor = descriptors.get(0);
					descriptor
							.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					BluetoothController.this.gatt.writeDescriptor(descriptor);

					connectionState = BluetoothProfile.STATE_CONNECTED;
					logMessage(
							BluetoothController.this,
							"mConnectionState "
									+ connectionState);
					// connected turns true before the descriptor write has been acknowledged,
					// since writeDescriptor only queues the request.
					connected = true;
					// Type "1" takes the dock path; any other type, not only "2", takes the remote
					// path.
					if (type.equals("1")) {
						String address_dock = prefs.getString(
								"Select_Dock_Address", "");
						logMessage(BluetoothController.this,
								"address_dock:" + address_dock);
						// The key is dockISPisUpdate followed by the saved Select_Dock_Address
						// value; when that flag is true, a long toast is shown on the UI thread
						// before the ready notification.
						boolean dockISPisUpdate = prefs.getBoolean(
								"dockISPisUpdate" + address_dock, false);
						if (dockISPisUpdate) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(activity, "Dock restart power！", Toast.LENGTH_LONG)
											.show();

								}
							});
						}
						// The ready notification comes last, after connected and the
						// characteristics are set, so the posted task can already write.
						notifyDockReady(BluetoothController.this);
					} else {
						String address_remote = prefs.getString(
								"Select_Remote_Address", "");
						logMessage(BluetoothController.this,
								"address_remote:" + address_remote);
						boolean remoteISPisUpdate = prefs.getBoolean(
								"remoteISPisUpdate" + address_remote, false);
						if (remoteISPisUpdate) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(activity, "Remote restart power！", Toast.LENGTH_LONG)
											.show();
								}
							});
						}

						notifyRemoteReady(BluetoothController.this);
					}

				} else {
					// Without the 0xFFE0 service the link is torn down, and the listener receives
					// the discovery status, which in this branch is GATT_SUCCESS.
					connectionState = BluetoothProfile.STATE_DISCONNECTED;
					disconnectGatt();
					closeGatt();
					if (stateListener != null)
						stateListener.onStateChanged(status);
				}
			}

		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Type "1" goes to the dock listener and "2" to the remote listener; other values drop
			// the data. The listener for that type must be set before notifications arrive.
			if (type.equals("1")) {
				handleDockNotify(BluetoothController.this,characteristic);
			} else if (type.equals("2")) {
				handleRemoteNotify(BluetoothController.this,characteristic);
			}

		}

	};

	/**
	 * 处理dock端的通知.
	 * 
	 * @param controller
	 * @param characteristic
	 */
	static void handleDockNotify(BluetoothController controller,
			BluetoothGattCharacteristic characteristic) {
		byte[] data = characteristic.getValue();
		controller.dockListener.onData(data);
	}

	/**
	 * 处理remote端的通知.
	 * 
	 * @param controller
	 * @param characteristic
	 */
	static void handleRemoteNotify(BluetoothController controller,
			BluetoothGattCharacteristic characteristic) {
		byte[] data = characteristic.getValue();
		controller.remoteListener.onData(data);
	}

	/**
	 * Whether the link takes commands again (the panorama screen waits for it before a gimbal
	 * turns the other way): its write characteristic is there.
	 */
	public synchronized boolean checkReady() {
		// Same test as the guard in writeCommand, so true means the next writeCommand will reach
		// writeCharacteristic.
		return notifyCharacteristic != null && gatt != null;
	}

	/**
	 * 发送命令.
	 * 
	 * @param command
	 *            要发送的命令.
	 * @return true如果成功提交，但没有成功false.
	 */
	public synchronized boolean writeCommand(byte[] command) {

		// Both are null before discovery and after closeGatt, so sends made then return false
		// without touching the radio.
		if (notifyCharacteristic == null || gatt == null)
			return false;
		// Commands go out through the 0xFFE1 characteristic found during discovery.
		notifyCharacteristic.setValue(command);
		// true only means Android accepted the write request, not that the device received it; the
		// outcome arrives in onCharacteristicWrite, which does nothing with it.
		boolean result = gatt.writeCharacteristic(notifyCharacteristic);
		StringBuilder sb = new StringBuilder(command.length);
		for (byte b : command) {
			sb.append(String.format("%02X ", b));
		}
		String msg = "ninaWriteCmd:" + sb + " result:" + result;
		return result;
	}

}
