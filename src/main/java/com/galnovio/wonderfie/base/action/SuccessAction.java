package com.galnovio.wonderfie.base.action;

import com.galnovio.wonderfie.base.BaseAction;

public class SuccessAction extends BaseAction {

	/**
	 * Prefixed with the class name, giving
	 * "com.galnovio.wonderfie.base.action.SuccessAction.SUCCESS", so it differs from other
	 * classes' actions.
	 */
	public static final String ACTION_SUCCESS = SuccessAction.class.getName() + ".SUCCESS";

}
