/*
 * run schedules controller.sendInitCommand on uiHandler to run 500 ms later and returns at once
 * without waiting.
 */
package app.bluetooth;

class RequestStatusTask implements Runnable {
    final BluetoothController controller;

    RequestStatusTask(BluetoothController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                controller.sendInitCommand();
            }
        }, 500);
    }
}
