package com.galnovio.wonderfie.view.filpview;

/**
 * How the flip view shows a flip past its first or last page.
 */
public enum OverFlipMode {
	GLOW, RUBBER_BAND
}
