/*
 * Holds a shared ARGB overlay color, parsed once at class load.
 */
package app.filter;

import android.graphics.Color;

public class FilterColors {
	// argb
	public static final int overlayColor = Color.parseColor("#A60081e5");
}
