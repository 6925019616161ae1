/*
 * Keeps a process-wide stack of open screens that implement ProgressControl, so callers can read
 * the top screen or close screens from the top down. addActivity pushes screens and removeActivity
 * drops them. The stack field is static and is created only inside getInstance, so getInstance
 * must run before any method that uses the stack without a null check. The finish methods call
 * Activity.finish on the current top and then read the top again, so they move on only when each
 * finished screen is taken off the stack through removeActivity.
 */
package com.galnovio.wonderfie.manager;

import android.app.Activity;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.ProgressControl;

import java.util.ListIterator;
import java.util.Stack;

/**
 * Activity的管理器类
 * 
 */

public class ActivityStack {

	private static ActivityStack instance;
	private static Stack<ProgressControl> activities;

	private ActivityStack() {
	}

	/**
	 * 获单例对象
	 * 
	 * @return ActivityStack 单例对象
	 */
	public static ActivityStack getInstance() {
		if (instance == null) {
			instance = new ActivityStack();
			activities = new Stack<ProgressControl>();
		}
		return instance;
	}

	/**
	 * 清理全部Activity（保留最后一个）
	 */
	public void clearAll() {
		if (activities == null || activities.size() == 0) {
			return;
		}
		ListIterator<ProgressControl> listIterator = activities.listIterator();
		if (listIterator == null)
			return;
		// The iterator walks from the oldest screen upward. Once next() has returned the top
		// element nothing follows it, so the newest screen is left alone: for [A, B, C], A and B
		// are marked loading and cleared, then the method returns at C.
		while (listIterator.hasNext()) {
			ProgressControl activity = listIterator.next();
			if (!listIterator.hasNext()) {
				return;// Not dismiss the last activity
			}
			activity.setLoading(true);
			activity.clear();
		}
	}

	/**
	 * 得到当前正在运行的Activity
	 * 
	 * @return BaseActivity
	 */
	public BaseActivity getCurrentActivity() {
		// lastElement throws on an empty stack, and the cast throws if the top is not a
		// BaseActivity; both cases end in the catch and return null.
		try {
			return (BaseActivity) activities.lastElement();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 检查指定Activity是否已经在运行
	 * 
	 * @return boolean
	 */
	@SuppressWarnings({ "rawtypes" })
	public boolean isActivityOpen(Class actClass) {
		if (activities == null || activities.size() == 0) {
			return false;
		}
		ListIterator<ProgressControl> listIterator = activities.listIterator();
		if (listIterator == null) {
			return false;
		}
		while (listIterator.hasNext()) {
			ProgressControl activity = listIterator.next();
			// Matching is by exact class name, so a subclass of actClass does not count as open.
			if (activity.getClass().getName().equals(actClass.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 结束所指定的Activity
	 * 
	 * @param activity
	 */

	public void finishActivity(ProgressControl activity) {
		((Activity) activity).finish();
	}

	/**
	 * 结束所有指定 ActivityClass 的以后 Activity
	 * 
	 * @param className
	 */
	public void finishThrough(String className) {
		try {
			while (true) {
				// On an empty stack lastElement throws, and the catch ends the loop.
				ProgressControl activity = activities.lastElement();
				if (activity == null)
					break;
				// The named screen is finished as well before the loop stops: for [A, B, C] with
				// B's class name, C and then B are finished and A stays.
				if (activity.getClass().getName().equals(className)) {
					finishActivity(activity);
					break;
				}
				finishActivity(activity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 结束所有大于当前指定 ActivityClass 的以后 Activity
	 * 
	 * @param actCLass
	 */
	@SuppressWarnings("rawtypes")
	public void finishAbove(Class actCLass) {
		finishAbove(actCLass.getName());
	}

	/**
	 * 结束所有大于当前指定 ActivityClass 的以后 Activity
	 * 
	 * @param className
	 */
	public void finishAbove(String className) {
		try {
			while (true) {
				ProgressControl activity = activities.lastElement();
				// Unlike finishThrough, the matching screen stays open: for [A, B, C] with B's
				// class name, only C is finished.
				if (activity == null || activity.getClass().getName().equals(className)) {
					break;
				}
				finishActivity(activity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 结束所有Activity
	 */

	public void finishAll() {
		try {
			while (true) {
				// Keeps finishing the top screen until the stack is empty and lastElement throws
				// into the catch.
				ProgressControl activity = activities.lastElement();
				if (activity == null)
					break;
				finishActivity(activity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 添加Activity到堆栈
	 */

	public void addActivity(ProgressControl activity) {
		activities.add(activity);
	}

	/**
	 * 移除堆栈中的Activity
	 * 
	 * @param activity
	 */
	public void removeActivity(ProgressControl activity) {
		if (activities.contains(activity)) {
			activities.remove(activity);
		}
	}
}
