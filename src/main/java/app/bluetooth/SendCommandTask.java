/*
 * run schedules a write of commandCode51 on delayHandler to run 500 ms later and returns at once;
 * the write happens from that handler.
 */
package app.bluetooth;

class SendCommandTask implements Runnable {
    final BluetoothController controller;

    SendCommandTask(BluetoothController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                controller.writeCommand(CommandCodes.commandCode51);
            }
        }, 500);
    }
}
