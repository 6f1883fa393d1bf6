/*
 * Supplies RemoteViews rows to an app widget's collection from a list of strings that onCreate
 * creates empty and onDestroy clears. The row count follows that list's size. Each position gets a
 * fresh, unfilled widget_item layout, and the position itself serves as the item's stable id.
 */
package com.valletra.wondry2;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

/*
 ************************************************************************************************
 ** BeaconViewsFactory
 **
 ** Provides views for the widget.
 ************************************************************************************************
 */

public class BeaconViewsFactory implements RemoteViewsService.RemoteViewsFactory
{
    private int appWidgetId;
    private Context                                 context;
    private ArrayList<String>                       items;

    public BeaconViewsFactory(Context applicationContext, Intent intent)
    {
        context = applicationContext;
        // INVALID_APPWIDGET_ID is used when the launching intent carries no widget id.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate()
    {
        // The framework calls onCreate before getCount, so items exists by the time it is read.
        items = new ArrayList<String>();
    }

    @Override
    public void onDataSetChanged()
    {
    }

    @Override
    public void onDestroy()
    {
        items.clear();
    }

    @Override
    public int getCount()
    {
        Log.e("BeaconRemoteViews", "getCount(): " + items.size());
        return items.size();
    }

    @Override
    public RemoteViews getViewAt(int position)
    {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_item);
        Log.e("BeaconRemoteViews", "getViewAt(): " + position);
        return rv;
    }

    @Override
    public RemoteViews getLoadingView()
    {
        // Returning null lets the widget host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public long getItemId(int position)
    {
        // Positions serve as ids, and hasStableIds promises that each item's id stays fixed.
        return position;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }
}
