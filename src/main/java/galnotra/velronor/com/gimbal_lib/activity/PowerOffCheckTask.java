/*
 * Polls on CalibrateActivity's stillTimer. Each run sends a request, waits 500 ms, then checks the
 * shared calibDone flag and the stepPageBase counter. If calibDone is set it posts message 102;
 * otherwise it decrements stepPageBase down to 1 and then posts message 100. Both endings clear
 * pollRunning and cancel and null stillTimer.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.os.Message;

import java.util.TimerTask;

/**
 * 定时发送关机指令并检查云台是否已关机，已关机或重试次数用完时停止本任务
 */
final class PowerOffCheckTask extends TimerTask {
    @Override
    public void run() {
        galnotra.velronor.com.gimbal_lib.protocol.CommandSender.request(-128, (byte) 0x02);
        try {
            // This sleep runs on the timer thread, so the next scheduled run is delayed behind it.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (CalibrateActivity.calibDone) {
            CalibrateActivity.pollRunning = false;
            Message msg = new Message();
            msg.what = 102;
            CalibrateActivity.messageHandler.sendMessage(msg);
            CalibrateActivity.stillTimer.cancel();
            CalibrateActivity.stillTimer = null;
        } else {
            System.out.println("isPowerOff :" + CalibrateActivity.calibDone + "  PowerOfftime =" + CalibrateActivity.stepPageBase);
            // With stepPageBase starting at 4, runs go 4→3→2→1 and the fourth run posts 100.
            if (CalibrateActivity.stepPageBase == 1) {
                CalibrateActivity.pollRunning = false;
                Message msg = new Message();
                msg.what = 100;
                CalibrateActivity.messageHandler.sendMessage(msg);
                CalibrateActivity.stillTimer.cancel();
                CalibrateActivity.stillTimer = null;
            } else {
                CalibrateActivity.stepPageBase--;
            }

        }
    }
}
