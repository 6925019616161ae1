/*
 * Sends two byte arrays through CommandSender with a 100 ms pause between them. It sleeps, so it
 * belongs off the UI thread; an interrupt is printed and the second send still happens.
 */
package galnotra.velronor.com.gimbal_lib.activity;

class UpgradeSendBytesTask implements Runnable {

    final UpgradeActivity upgradeActivity;

    UpgradeSendBytesTask(UpgradeActivity upgradeActivity) {
        this.upgradeActivity = upgradeActivity;
    }

    @Override
    public void run() {
        galnotra.velronor.com.gimbal_lib.protocol.CommandSender.send(new byte[]{-128, -100});
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        galnotra.velronor.com.gimbal_lib.protocol.CommandSender.send(new byte[]{-128, 52});
    }
}
