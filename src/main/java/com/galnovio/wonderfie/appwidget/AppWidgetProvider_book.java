/*
 * Handles the album widget's broadcasts and builds its layout. onUpdate binds each widget's
 * collection view to AppWidgetService_book and wires every button to a PendingIntent that
 * broadcasts a custom action back to this provider. onReceive turns each action into opening a
 * book, flipping the album view, opening the main or settings screen, or, for the update action,
 * asking the collection to reload. refreshWidgets is the static entry the settings screen uses to
 * send that update action.
 */
package com.galnovio.wonderfie.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.torrodor.hohemstudiox.R;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.book.gui.BookActivity;
import com.galnovio.wonderfie.log2.Log;

public class AppWidgetProvider_book extends AppWidgetProvider {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.logDebug(AppWidgetProvider_book.class, "onReceive:" + action);
		// An item tap arrives as the template broadcast merged with the item's fill-in extras,
		// which are forwarded so BookActivity receives the album seq and page position.
		if (action.equals("com.galnovio.album.itemclick")) {
			Intent viewIntent = new Intent(WFApp.getInstance(), BookActivity.class);
			// The new-task flag is required because the activity is started from the application
			// context rather than an activity.
			viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			viewIntent.putExtras(intent.getExtras());
			WFApp.getInstance().startActivity(viewIntent);

		} else if (action.equals("com.galnovio.album.shownext")) {
			RemoteViews remoteView = new RemoteViews(
					context.getPackageName(), R.layout.book_appwidget);
			// Only the flip is sent, and partiallyUpdateAppWidget applies it to every instance of
			// this widget without replacing the adapter and click bindings set in onUpdate.
			remoteView.showNext(R.id.avf_album);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			appWidgetManager.partiallyUpdateAppWidget(
					appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetProvider_book.class)),
					remoteView);

		} else if (action.equals("com.galnovio.album.showprior")) {
			RemoteViews remoteView = new RemoteViews(
					context.getPackageName(), R.layout.book_appwidget);
			remoteView.showPrevious(R.id.avf_album);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			appWidgetManager.partiallyUpdateAppWidget(
					appWidgetManager.getAppWidgetIds(new ComponentName(context, AppWidgetProvider_book.class)),
					remoteView);

		} else if (action.equals("com.galnovio.album.gotomain")) {
			Intent viewIntent = new Intent("android.intent.action.MAIN");
			viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			viewIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			viewIntent.setClassName(WFApp.getInstance(), "com.galnovio.wonderfie.gui.HomeActivity");
			WFApp.getInstance().startActivity(viewIntent);

		} else if (action.equals("com.heimavistat.album.settings")) {
			Intent viewIntent = new Intent(WFApp.getInstance(), AppWidgetSettingActivity.class);
			viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			WFApp.getInstance().startActivity(viewIntent);

		} else if (action.equals("android.appwidget.action.APPWIDGET_UPDATE")) {
			AppWidgetManager appWidgetManger = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManger.getAppWidgetIds(new ComponentName(context, AppWidgetProvider_book.class));
			// Marks the collection data of every instance as changed, which makes the host call
			// onDataSetChanged on the factory again.
			appWidgetManger.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.avf_album);
		}

		// Runs after the custom handling so the framework still dispatches the standard widget
		// actions to onUpdate and the other callbacks.
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.logDebug(AppWidgetProvider_book.class, "appwidget update");
		for (int i = 0; i < appWidgetIds.length; i++) {
			int appWidgetId = appWidgetIds[i];
			// Built per widget so each carries its own widget id extra.
			Intent intent = new Intent(context,	AppWidgetService_book.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// The extras are folded into the data URI because intent comparison ignores extras;
			// without it every widget's adapter intent would compare equal and the widgets could
			// share one factory.
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			RemoteViews remoteView = new RemoteViews(
					context.getPackageName(), R.layout.book_appwidget);

			remoteView.setRemoteAdapter(appWidgetId, R.id.avf_album, intent);
			// The empty view is shown while the factory reports zero items, and tapping it opens
			// the main screen just as iv_add does.
			remoteView.setEmptyView(R.id.avf_album, R.id.empty_view);

			// set item action
			PendingIntent itemAction =
					buildActionIntent(context, appWidgetId,
							intent, "com.galnovio.album.itemclick");
			// Template for item taps; each item's fill-in intent from the factory supplies the
			// album and position extras.
			remoteView.setPendingIntentTemplate(R.id.avf_album, itemAction);

			// set next action
			PendingIntent nextAction =
					buildActionIntent(context, appWidgetId,
							intent, "com.galnovio.album.shownext");
			remoteView.setOnClickPendingIntent(R.id.iv_next, nextAction);

			// set prior action
			PendingIntent priorAction =
					buildActionIntent(context, appWidgetId,
							intent, "com.galnovio.album.showprior");
			remoteView.setOnClickPendingIntent(R.id.iv_prior, priorAction);

			// open the main screen
			PendingIntent gotomainAction = buildActionIntent(
							context, appWidgetId, intent, "com.galnovio.album.gotomain");
			remoteView.setOnClickPendingIntent(R.id.iv_add, gotomainAction);
			remoteView.setOnClickPendingIntent(R.id.empty_view, gotomainAction);

			// open the settings screen
			PendingIntent settingsAction =
					buildActionIntent(context, appWidgetId, intent, "com.heimavistat.album.settings");
			remoteView.setOnClickPendingIntent(R.id.iv_option, settingsAction);

			// Replaces this widget's whole layout with the freshly bound views.
			appWidgetManager.updateAppWidget(appWidgetId, remoteView);
			Log.logDebug(AppWidgetProvider_book.class, "update appwidget");
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	/**
	 * Every PendingIntent uses request code 0 and no flags, so only the action and the data URI
	 * copied from the adapter intent keep them apart: two buttons of one widget differ by action,
	 * and one button on two widgets differs by data, since extras are not compared.
	 */
	private PendingIntent buildActionIntent(Context context, int appWidgetId, Intent sectionIntent, String action) {
		Intent intent = new Intent(context, AppWidgetProvider_book.class);
		intent.setAction(action);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		intent.setData(Uri.parse(sectionIntent.toUri(Intent.URI_INTENT_SCHEME)));

		return PendingIntent.getBroadcast(context, 0,
				intent, 0);
	}

	/**
	 * Sends the update action without naming a component or widget ids; this provider's onReceive
	 * answers that action by notifying the collection data changed for all its instances.
	 */
	public static void refreshWidgets() {
		Log.logDebug(AppWidgetProvider_book.class, "appwidget refresh");
		Intent updateIntent = new Intent();
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		WFApp.getInstance().sendBroadcast(updateIntent);
	}
}
