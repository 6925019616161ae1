/*
 * Runnable that starts a LoadingDialog's frame animation; onCreate posts it to the image view so
 * it runs later.
 */
package galnotra.velronor.com.gimbal_lib.viewUtils;

class AnimationStarter implements Runnable {
    final LoadingDialog loadingDialog;
    AnimationStarter(LoadingDialog loadingDialog) {
        this.loadingDialog = loadingDialog;
    }
    @Override
    public void run() {
        loadingDialog.frameAnimation.start();
    }
}
