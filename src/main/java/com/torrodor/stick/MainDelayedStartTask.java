/*
 * Starts video recording on the Main screen, records its start time and orientation, and schedules
 * the timer tick.
 */
package com.torrodor.stick;

class MainDelayedStartTask implements Runnable {
	final Main main;
	
	MainDelayedStartTask(Main main) {
		this.main = main;
	}
	
	public void run() {
		Main.showRecordingTimer(main);
		main.cameraView.startVideoRecording(1);
		main.recordStartTime = System.currentTimeMillis();
		main.pendingFlag = Main.isCameraVertical(main);
		// Removing first leaves a single pending tick.
		main.timerHandler.removeCallbacks(main.timerTickTask);
		main.timerHandler.postDelayed(main.timerTickTask, 1000L);
	}
}
