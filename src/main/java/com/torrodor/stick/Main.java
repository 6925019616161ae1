package com.torrodor.stick;

import android.app.Activity;

/**
 * The stick camera screen that Connect opens for every product other than the selfie sticks and
 * the plug-in camera (AppConfig.getStickActivityClass). Issue 12 completes it.
 */
public class Main extends Activity {
}
