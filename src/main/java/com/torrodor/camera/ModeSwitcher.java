/*
 * Runnable that refreshes a CameraControl and then applies one of four modes to it. The order is
 * fixed: CameraControl.refreshState runs first, then the UI callback's onStart if resetFlag is
 * set, and then the mode switch below.
 */
package com.torrodor.camera;

class ModeSwitcher implements Runnable {
    final CameraControl owner;
    final boolean resetFlag;
    final int mode;

    ModeSwitcher(CameraControl cameraControl, boolean resetFlag, int mode) {
        this.owner = cameraControl;
        this.resetFlag = resetFlag;
        this.mode = mode;
    }

    public void run() {
        CameraControl.refreshState(this.owner);

        if (this.resetFlag) {
            if (this.owner.uiCallback != null) {
                this.owner.uiCallback.onStart();
            }
            if (this.owner.indicator != null && this.owner.indicator != null) {
            }
        }

        // Codes 501 to 504 map to modes 1 to 4. Each one sets its own flag on the owner to true,
        // reports its number through onModeChanged and shows the same number on the indicator, and
        // each step is skipped when its target is null. Any other code stops after the refresh and
        // onStart, and no flag is cleared here.
        switch (this.mode) {
            case 501:
                this.owner.modeOne = true;
                if (this.owner.uiCallback != null) {
                    this.owner.uiCallback.onModeChanged(1);
                }
                if (this.owner.indicator != null) {
                    this.owner.indicator.showIndicator(1);
                    return;
                }
                return;
            case 502:
                this.owner.modeTwo = true;
                if (this.owner.uiCallback != null) {
                    this.owner.uiCallback.onModeChanged(2);
                }
                if (this.owner.indicator != null) {
                    this.owner.indicator.showIndicator(2);
                    return;
                }
                return;
            case 503:
                this.owner.modeThree = true;
                if (this.owner.uiCallback != null) {
                    this.owner.uiCallback.onModeChanged(3);
                }
                if (this.owner.indicator != null) {
                    this.owner.indicator.showIndicator(3);
                    return;
                }
                return;
            case 504:
                this.owner.modeFour = true;
                if (this.owner.uiCallback != null) {
                    this.owner.uiCallback.onModeChanged(4);
                }
                if (this.owner.indicator != null) {
                    this.owner.indicator.showIndicator(4);
                    return;
                }
                return;
            default:
                return;
        }
    }
}
