/*
 * Runnable that applies a checked state to a SwitchButton when run, so the change can be scheduled
 * for later.
 */
package com.galnovio.wonderfie.view;

class SetCheckedTask implements Runnable {
    final SwitchButton button;
    final boolean checked;

    SetCheckedTask(SwitchButton switchButton, boolean checked) {
        this.button = switchButton;
        this.checked = checked;
    }

    @Override // java.lang.Runnable
    public void run() {
        this.button.setChecked(checked);
    }
}
