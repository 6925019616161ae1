/*
 * Gives the album widget's collection a new AlbumRemoteViewsFactory for each adapter request, and
 * reports an analytics event when the service is created.
 */
package com.galnovio.wonderfie.appwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.manager.Analytics;
import com.galnovio.wonderfiebook.R;

public class AppWidgetService_book extends RemoteViewsService {

	@Override
	public void onCreate() {
		super.onCreate();
		Analytics.getInstance().sendEvent(WFApp.getInstance().getString(R.string.ga_bookbasic_appwidget), WFApp.getInstance().getString(R.string.ga_add), "", null);
	}

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		getApplicationContext();
		// The adapter intent and its widget id are not passed on, so every widget's factory reads
		// the same shared preferences.
		return new AlbumRemoteViewsFactory();
	}

}
