/*
 * Installs a process-wide handler for uncaught exceptions: init may start Bugly crash reporting,
 * then puts this object in front of the previous default handler. On a crash it reports through
 * WFApp outside debug mode, passes the crash to the previous handler if there is one, then
 * finishes all activities and kills the process.
 */
package com.galnovio.wonderfie.image;

import android.content.Context;
import android.os.Process;
import android.text.TextUtils;

import com.blankj.utilcode.util.AppHelper;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.manager.ActivityStack;
import com.tencent.bugly.crashreport.CrashReport;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,由该类来接管程序
 * 
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler previousHandler;
	// CrashHandler实例
	private static CrashHandler instance = new CrashHandler();

	/** 保证只有一个CrashHandler实例 */
	private CrashHandler() {
	}

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance() {
		return instance;
	}

	/**
	 * 初始化
	 *
	 */
	public void init(Context context) {
		// Bugly is set up only when its class is on the classpath and the Bugly/appId setting is
		// non-empty; uploads are enabled only in the main process, whose name equals the package
		// name.
		if (JsonUtils.classExists("com.tencent.bugly.crashreport.CrashReport")) {
			String appId = ConfigManager.getInstance().getString("Bugly", "appId");
			if (!TextUtils.isEmpty(appId)) {
				CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
				strategy.setUploadProcess(AppHelper.getApp().getPackageName().equals(AppHelper.getCurrentProcessName()));
				CrashReport.initCrashReport(context, appId, WFApp.getInstance().isDebugMode(), strategy);
			}
		}
		// The old default handler is saved before this one replaces it, so crashes still reach it.
		previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		boolean isDebug = WFApp.getInstance().isDebugMode();
		if (!isDebug && ex != null) {
			WFApp.getInstance().reportCrash(ex);
		}

		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}

		ActivityStack.getInstance().finishAll();
		Process.killProcess(Process.myPid());
		System.exit(1);
	}

}
