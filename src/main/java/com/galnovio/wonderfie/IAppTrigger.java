package com.galnovio.wonderfie;

/**
 * Told when the app comes to the foreground or goes to the background. BaseActivity creates each
 * class named in {@link #triggers} by name (public no-argument constructor).
 */
public interface IAppTrigger {
	String[] triggers = {"com.galnovio.wonderfie.photo.PhotoTrigger"};

	void foreground();

	void background();
}
