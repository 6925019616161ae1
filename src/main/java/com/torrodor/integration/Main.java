package com.torrodor.integration;

import android.app.Activity;

/**
 * The selfie-stick camera screen that Connect opens for the "Selfie-Stick" and "Stick-Agan"
 * products (AppConfig.getMainActivityClass). Issue 10 completes it.
 */
public class Main extends Activity {
}
