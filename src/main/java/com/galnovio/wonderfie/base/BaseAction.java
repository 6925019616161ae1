/*
 * Empty abstract base class with no members; SuccessAction extends it.
 */
package com.galnovio.wonderfie.base;

public abstract class BaseAction {

}
