// Stands in for the QQ open SDK's auth activity (com.tencent.tauth), whose presence tells the app that the SDK
// is there. No QQ app runs here; the stand-in Tencent answers at once.
package com.tencent.tauth;

import android.app.Activity;

/** The SDK's own screen; never started here. */
public class AuthActivity extends Activity {
}
