/*
 * Runs on CalibrateActivity's axisTimer as a polling step: each run sends a request, waits, then
 * reads the shared static fields finishRequested and stepCount. Until finishRequested is set or
 * stepCount reaches 1, it only decrements stepCount. Otherwise it either starts the still timer or
 * posts message 101, then cancels and clears axisTimer.
 */
package galnotra.velronor.com.gimbal_lib.activity;

import android.os.Message;

import java.util.TimerTask;

/**
 * 定时查询校准状态，校准成功或重试次数用完时停止本任务
 */
final class CalibrateCheckTask extends TimerTask {
    @Override
    public void run() {
        galnotra.velronor.com.gimbal_lib.protocol.CommandSender.request(0x01, (byte) 0xF3);
        try {
            // Sleeping on the timer thread delays the flag check by 3000 ms and holds back the
            // next scheduled run.
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        System.out.println("isCalibOk :" + CalibrateActivity.finishRequested + "  SaveDatatime =" + CalibrateActivity.stepCount);
        // With stepCount starting at 3 and no finish, runs go 3→2→1 and the third run ends the
        // polling.
        if (!CalibrateActivity.finishRequested && !(CalibrateActivity.stepCount == 1)) {
            CalibrateActivity.stepCount--;
        } else {
            if (CalibrateActivity.finishRequested) {
                CalibrateActivity.startStillTimer();
                CalibrateActivity.axisTimer.cancel();
                CalibrateActivity.axisTimer = null;
            }
            else {
                Message msg = new Message();
                msg.what = 101;
                CalibrateActivity.messageHandler.sendMessage(msg);
                CalibrateActivity.axisTimer.cancel();
                CalibrateActivity.axisTimer = null;

            }
        }
    }
}
