/*
 * Advances the self-timer to the next value in the Main screen's option list, wrapping to the
 * first after the last. It then updates the icon, saves the value and schedules an analytics
 * report two seconds later.
 */
package com.torrodor.stick;

import android.content.Context;

import app.bluetooth.BluetoothController;
import app.analytics.GaEvents;

class TimerCycleTask implements Runnable {
    final Main main;

    TimerCycleTask(Main main) {
        this.main = main;
    }

    @Override // java.lang.Runnable
    public void run() {
        // A value missing from the list gives indexOf -1, which the increment turns into index 0;
        // for example, with options [0, 3, 10], a current 3 gives 10 and a current 10 wraps to 0.
        int index = main.timerOptions.indexOf(main.timerSeconds);
        if (index == main.timerOptions.size() - 1) {
            index = 0;
        } else {
            index++;
        }
        main.timerSeconds = main.timerOptions.get(index).intValue();
        main.updateTimerIcon();
        // commit writes synchronously, so the new value is stored before the report below is
        // scheduled.
        main.getSharedPreferences("TorroDor", Context.MODE_PRIVATE).edit().putInt("TimerSecNew", main.timerSeconds).commit();
        if (main.uiHandler != null) {
            // Cancelling the pending report first means rapid taps log only the final value, two
            // seconds after the last tap.
            if (main.hideTimerTask != null) {
                main.uiHandler.removeCallbacks(main.hideTimerTask);
                main.hideTimerTask = null;
            }
            main.hideTimerTask = new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    BluetoothController curStick = main.currentStick;
                    int timer = main.timerSeconds;
                    GaEvents.trackStickCountdown(curStick, timer);
                }
            };
            main.uiHandler.postDelayed(main.hideTimerTask, 2000L);
        }
    }
}
