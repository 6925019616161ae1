/*
 * Interface whose implementers switch a loading state through setLoading and provide a clear
 * operation.
 */
package com.galnovio.wonderfie.gui;

public interface ProgressControl {
	public void setLoading(boolean loading);
	public void clear();
}
