// Stands in for the Bugly crash SDK, which no registry here serves. Called members only. CrashHandler
// sets it up only when config.ini [Bugly] appId is set, which no run here does.
package com.tencent.bugly.crashreport;

import android.content.Context;

/**
 * Remembers the app id and strategy it was set up with.
 */
public class CrashReport {
    private static String appId;
    private static UserStrategy strategy;

    public static class UserStrategy {
        private boolean uploadProcess = true;

        public UserStrategy(Context context) {
        }

        public UserStrategy setUploadProcess(boolean uploadProcess) {
            this.uploadProcess = uploadProcess;
            return this;
        }
    }

    public static void initCrashReport(Context context, String id, boolean debug, UserStrategy userStrategy) {
        appId = id;
        strategy = userStrategy;
    }
}
