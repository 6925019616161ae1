/*
 * Runnable that, when run, sets the owning GestureController's hintShown flag back to false.
 */
package com.torrodor.camare;

class ClearFlagTask implements Runnable {
    final GestureController owner;

    ClearFlagTask(GestureController gestureController) {
        owner = gestureController;
    }

    @Override
    public void run() {
        owner.hintShown = false;
    }
}
