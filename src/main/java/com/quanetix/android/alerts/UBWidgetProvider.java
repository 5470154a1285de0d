/*
 * Shows the title of the newest stored alert on every placed widget of this app, or the app name
 * when there are none. updateWidgets starts that refresh by broadcasting an update request, which
 * AppWidgetProvider routes to onUpdate.
 */
package com.quanetix.android.alerts;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.quanetix.android.R;

import java.util.ArrayList;

/** The home screen widget: shows the title of the newest alert. */
public class UBWidgetProvider extends AppWidgetProvider
{
	/** Asks every placed widget of this app to update. */
	public static void updateWidgets( Context ctx )
	{
		int[] ids = AppWidgetManager.getInstance( ctx ).getAppWidgetIds( new ComponentName( ctx, UBWidgetProvider.class ) );
		Intent intent = new Intent( ctx, UBWidgetProvider.class );
		intent.setAction( AppWidgetManager.ACTION_APPWIDGET_UPDATE );
		intent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_IDS, ids );
		ctx.sendBroadcast( intent );
	}

	@Override
	public void onUpdate( Context ctx, AppWidgetManager manager, int[] ids )
	{
		ArrayList<UBAlert> alerts = UBAlertsDB.getInstance( ctx ).getAlertsOfTypeAndName( -1, -1 );
		RemoteViews views = new RemoteViews( ctx.getPackageName(), R.layout.widget_fl );
		// Alerts of every type and name come newest id first, so index 0 has the highest id.
		views.setTextViewText( R.id.widget_tv, alerts.isEmpty() ? ctx.getString( R.string.app_name ) : alerts.get( 0 ).getTitle() );
		// The same views go to every id.
		manager.updateAppWidget( ids, views );
	}
}
