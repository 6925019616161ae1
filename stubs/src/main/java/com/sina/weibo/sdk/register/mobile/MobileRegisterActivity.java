// Stands in for the Weibo SDK's registration activity (com.sina.weibo.sdk), whose presence tells the app that
// the SDK is there. No Weibo app runs here; the stand-in SsoHandler answers at once.
package com.sina.weibo.sdk.register.mobile;

import android.app.Activity;

/** The SDK's own screen; never started here. */
public class MobileRegisterActivity extends Activity {
}
