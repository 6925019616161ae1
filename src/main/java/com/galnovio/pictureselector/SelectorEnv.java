package com.galnovio.pictureselector;

/**
 * Where the picture selector runs: standalone means without member login, in which case screens
 * offer the app download instead of a sign-in.
 */
public class SelectorEnv {

    /**
     * True when member login is switched off by config, as NetworkClient reads it.
     */
    public static boolean isStandalone() {
        return NetworkClient.isPaiDuoLaLoginDisabled();
    }
}
