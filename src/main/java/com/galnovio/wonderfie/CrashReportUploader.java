/*
 * Background task, started from WFApp.onCreate, that posts each crash log saved in the log
 * directory to the configured bug-report URL along with the app's label. A file is deleted only
 * after its post succeeds, so failed uploads remain for the next start.
 */
package com.galnovio.wonderfie;

import com.galnovio.wonderfie.http.HttpRequest;
import com.galnovio.wonderfie.image.FileStorage;
import com.galnovio.wonderfie.log2.Log;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

class CrashReportUploader implements Runnable {
	final WFApp app;

	CrashReportUploader(final WFApp app) {
		this.app = app;
	}

    @Override
	public void run() {
		// When there is no log directory, there is nothing to send.
		File f = new File(FileStorage.logDir());
		if (f.exists()) {
			for (File file : f.listFiles()) {
				final String msg = FileStorage.readFile(
						file.getPath(), false);
				String appname = app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString();
				String bugReporter = app.getBugReportUrl();

				Log.logWarning(CrashReportUploader.class, "appName:" + appname);

				HttpRequest request;
				try {
					request = new HttpRequest(new URI(bugReporter));
					request.addParam("appname", appname);
					request.addParam("msg", msg);
					request.addParam("Type", "Android");
					request.post();
					if (!request.hasError()) {
						file.delete();
					}
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
