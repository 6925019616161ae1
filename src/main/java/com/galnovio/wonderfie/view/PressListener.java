/*
 * Declares one callback, onRelease, for code that runs when a press ends.
 */
package com.galnovio.wonderfie.view;

public interface PressListener {
    void onRelease();
}
