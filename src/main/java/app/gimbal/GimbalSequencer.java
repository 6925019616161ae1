/*
 * Plays a list of PanTiltPose targets on a background thread through the DockController's
 * Bluetooth connection. The thread holds a shared lock and blocks in wait, and the reply callbacks
 * (onPanData, onTiltData, onPanAck, onTiltAck) set flags and notify that lock to wake it. A dock
 * whose selected name is "GIMBAL_22" gets one positioning move and then a single timed move of the
 * given seconds. Any other dock walks the poses in order: time 0 is an absolute move that waits
 * for acks, and other times read the current position if unknown, then send relative moves and
 * wait. cancel stops the thread and clears the position state.
 */
package app.gimbal;

import androidx.annotation.RequiresApi;

import app.bluetooth.BluetoothController;
import app.bluetooth.CommandCodes;
import app.bluetooth.DockController;

import java.util.List;

@RequiresApi(api = 18)
public class GimbalSequencer {

    /**
     * Called on the worker thread while it holds lock, with the index and pose just reached.
     */
    public interface PositionListener {
        void onPositionChanged(int index, PanTiltPose pose);
    }

    private DockController device;


    /**
     * Filled by onPanData and onTiltData during a position read, and null at other times.
     */
    private PanTiltPose pendingPose;

    private Thread worker;

    /**
     * Index of the last pose reached, or -1 when none has been reached or after a cancel.
     */
    private int currentIndex = -1;

    private PositionListener listener;
    /**
     * Last known position; null makes the next timed step read the position from the device first.
     */
    private PanTiltPose currentPose;

    /**
     * Set by cancel and checked by the worker after writes and waits; startSequence clears it.
     */
    private boolean cancelled;

    /**
     * True from an absolute pan write until onPanAck; together with tiltSent it forms the
     * condition the worker waits on.
     */
    private boolean panSent;

    private boolean tiltSent;

    /**
     * Makes onPanData ignore replies unless the worker has requested the pan position with command
     * 97; it is cleared when the reply arrives.
     */
    private boolean awaitingPan;


    /**
     * Set by onPanData before command 98 goes out, and cleared by onTiltData when the tilt reply
     * is taken.
     */
    private boolean awaitingTilt;

    /**
     * The worker holds this for its whole run and gives it up only inside wait, so callbacks that
     * synchronize on it block while the worker sleeps.
     */
    private Object lock = new Object();

    public GimbalSequencer(DockController bluetoothController) {
        this.device = bluetoothController;
    }

    /**
     * Forgets the known position and index so the next timed step starts with a fresh read; the
     * workers call it on cancel.
     */
    static void reset(GimbalSequencer executor) {
        executor.pendingPose = null;
        executor.currentPose = null;
        executor.currentIndex = -1;
    }

    /**
     * The flag is set before the interrupt, so a worker woken by it sees cancelled at its next
     * check; clearing currentPose forces a position read on the next run.
     */
    public void cancel() {
        cancelled = true;
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
        currentPose = pendingPose = null;
        currentIndex = -1;

    }


    /**
     * Stores the pan reply and asks for tilt without notifying, so the worker keeps waiting until
     * onTiltData completes the read.
     */
    public void onPanData(final byte[] data) {
        if (awaitingPan && pendingPose != null) {
            awaitingPan = false;
            pendingPose.pan = DegreeDecoder.parsePanDegree(data);
            // request tilt; the flag goes first, since the reply can come before the write returns
            awaitingTilt = true;
            device.getDockConnection().writeCommand(CommandCodes.commandCode98);
        }
    }

    /**
     * Completes the position read: it stores tilt and notifies the worker blocked after command
     * 97, which then adopts pendingPose as currentPose.
     */
    public void onTiltData(final byte[] data) {
        if (awaitingTilt && pendingPose != null) {
            synchronized (lock) {
                awaitingTilt = false;
                int tilt = DegreeDecoder.parseTiltDegree(data);
                pendingPose.tilt = tilt;


                lock.notify();
            }
        }
    }


    /**
     * Notifies only when tiltSent is already clear. If the tilt ack comes first and the pan ack
     * second, only the pan ack wakes the loop that waits on both flags.
     */
    public void onPanAck() {
        if (panSent) {
            panSent = false;
            if (!tiltSent) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        }
    }


    /**
     * Mirror of onPanAck: it notifies only when the pan ack has already arrived.
     */
    public void onTiltAck() {
        if (tiltSent) {
            tiltSent = false;
            if (!panSent) {
                synchronized (lock) {
                    lock.notify();
                }
            }
        }
    }

    public void setListener(PositionListener listener) {
        this.listener = listener;
    }

    /**
     * Each call clears cancelled and starts a new thread. A null selected name fails
     * equalsIgnoreCase and takes the per-pose path. The "GIMBAL_22" path reads positions.get(0),
     * so an empty list throws on the worker there; the other path ignores seconds and uses each
     * pose's time.
     */
    public void startSequence(final List<PanTiltPose> positions, final int seconds) {
        cancelled = false;
        Runnable runnable;
        if ("GIMBAL_22".equalsIgnoreCase(device.getDockConnection().getSelectedName())) {
            runnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        // set pan
                        PanTiltPose pose = positions.get(0);
                        panSent = true;
                        device.getDockConnection().sendIntervalY(pose.pan);
                        try {
                            // The sleep keeps the lock, so an ack arriving now blocks in its
                            // synchronized block, but its flag is already cleared before locking
                            // and the while loop still sees it.
                            Thread.sleep(60);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Restoring the interrupt makes the following waits throw at once, so
                            // a cancel during the sleep skips the ack wait and the timed wait.
                            Thread.currentThread().interrupt();
                        }
                        tiltSent = true;
                        device.getDockConnection().sendIntervalZ(pose.tilt);
                        try {
                            while (panSent || tiltSent) { // an ack that came before the wait is not lost
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                        }
                        BluetoothController dockConnection = device.getDockConnection();
                        // duration goes into bytes 3 and 4, big-endian
                        byte[] command = CommandCodes.maxSpeedCommand;
                        // With seconds = 300 (0x012C), byte 3 gets 0x01 and byte 4 gets 0x2C; only
                        // the low 16 bits are kept.
                        command[3] = (byte) ((0xff00 & seconds) >> 8);
                        command[4] = (byte) (seconds & 0xff);
                        if (!cancelled) {
                            dockConnection.writeCommand(command);
                            if (listener != null) {
                                listener.onPositionChanged(0, positions.get(0));
                            }
                        }
                        try {
                            // Multiplying by 1000L keeps the timeout in long arithmetic, and a
                            // notify or interrupt ends the wait early.
                            lock.wait(seconds * 1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // The listener sees index 0 when the move starts and the last index when
                        // the timed wait ends; the poses in between are never sent.
                        if (!cancelled) {
                            // finished
                            currentIndex = positions.size() - 1;
                            currentPose = positions.get(currentIndex);
                            if (listener != null) {
                                listener.onPositionChanged(currentIndex, currentPose);
                            }
                        } else {
                            GimbalSequencer.reset(GimbalSequencer.this);
                        }
                    }
                    // Stop is sent after the lock is released, whether the run finished or was
                    // cancelled.
                    device.getDockConnection().sendStop();
                }
            };

        } else {
            runnable = new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        final int size = positions.size();
                        for (int i = 0; i < size; i++) {
                            PanTiltPose target = positions.get(i);
                            // time 0 means an absolute move: pan and tilt are written, and the
                            // worker waits for both acks with no time limit before moving on.
                            if (target.time == 0) {
                                // set pan
                                panSent = true;
                                device.getDockConnection().sendIntervalY(target.pan);
                                try {
                                    Thread.sleep(60);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                tiltSent = true;
                                device.getDockConnection().sendIntervalZ(target.tilt);
                                try {
                                    while (panSent || tiltSent) { // an ack that came before the wait is not lost
                                        lock.wait();
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // With no known position the worker reads it first. Command 97
                                // requests pan, onPanData stores it and sends 98 for tilt, and
                                // onTiltData stores tilt and notifies this wait.
                                if (currentPose == null) {
                                    pendingPose = new PanTiltPose();
                                    awaitingPan = true;
                                    device.getDockConnection().writeCommand(CommandCodes.commandCode97);

                                    try {
                                        lock.wait();


                                        currentPose = pendingPose;
                                        pendingPose = null;

                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                PanTiltPose basePose = currentPose;
                                if (!cancelled) {

                                    // shortest signed angle to the target, within (-180, 180]
                                    int currentPan = basePose.pan;
                                    int targetPan = target.pan;
                                    // Java's % keeps the dividend's sign, so the value lies in
                                    // (-360, 360) before folding. Current 350 and target 10 give
                                    // -340, folded to 20; current 10 and target 350 give 340,
                                    // folded to -20.
                                    int interval = (targetPan - currentPan) % 360;

                                    if (interval > 180) {
                                        interval -= 360;
                                    } else if (interval < -180) {
                                        interval += 360;
                                    }

                                    int ratio = interval;
                                    int currentTilt = basePose.tilt;
                                    int targetTilt = target.tilt;
                                    interval = (targetTilt - currentTilt) % 360;
                                    if (interval > 180) {
                                        interval -= 360;
                                    } else if (interval < -180) {
                                        interval += 360;
                                    }
                                    int ratioZ = interval;
                                    // A positive pan delta goes to sendPanRatio and a zero or
                                    // negative one to sendTiltRatio, both with target.time. The
                                    // tilt delta is split the same way between sendZoomRatio and
                                    // sendRollRatio below.
                                    if (ratio > 0) {
                                        device.getDockConnection().sendPanRatio(ratio, target.time);
                                    } else {
                                        device.getDockConnection().sendTiltRatio(ratio, target.time);
                                    }
                                    try {
                                        // Keeps 60 ms between the two writes. An interrupt here is
                                        // kept, so a cancel skips the second write and the wait.
                                        Thread.sleep(60);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        Thread.currentThread().interrupt();
                                    }
                                    if (!cancelled) {
                                        if (ratioZ > 0) {
                                            device.getDockConnection().sendZoomRatio(ratioZ, target.time);
                                        } else {
                                            device.getDockConnection().sendRollRatio(ratioZ, target.time);
                                        }
                                    }

                                    try {
                                        // Waits the pose's time in seconds for the move to run; a
                                        // notify or interrupt ends it early.
                                        lock.wait(target.time * 1000L);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                            // On cancel the position state is cleared and the loop exits before
                            // this pose is reported; stop is still sent afterwards.
                            if (cancelled) {
                                GimbalSequencer.reset(GimbalSequencer.this);
                                break;
                            }
                            // The target becomes the known position without being read back, so
                            // the next timed pose's deltas are measured from these values.
                            currentPose = target;
                            currentIndex = i;
                            if (listener != null) {
                                listener.onPositionChanged(currentIndex, currentPose);
                            }
                        }
                        device.getDockConnection().sendStop();
                    }

                    // Clears worker only if it still refers to this thread, so a newer sequence's
                    // thread is kept; cancel may already have set it to null.
                    if (worker == Thread.currentThread()) {
                        worker = null;
                    }
                }
            };


        }
        // A new thread is started per call.
        worker = new Thread(runnable);
        worker.start();
    }
}
