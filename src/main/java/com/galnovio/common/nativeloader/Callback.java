/*
 * Declares a single action with no arguments and no result, which callers implement and run
 * through execute.
 */
package com.galnovio.common.nativeloader;

public interface Callback {
	public void execute();
}
