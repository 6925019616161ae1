// Stands in for the Facebook SDK's login activity (com.facebook), whose presence tells the app that the SDK is
// there. No Facebook app runs here; the stand-in LoginManager answers at once.
package com.facebook;

import android.app.Activity;

/** The SDK's own screen; never started here. */
public class FacebookActivity extends Activity {
}
