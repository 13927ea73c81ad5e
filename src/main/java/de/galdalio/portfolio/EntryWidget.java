/*
 * Fills each widget instance with a card whose layout and view IDs are looked up by name at
 * runtime, sets fixed title and action text, and makes both views open MainActivity with an "open"
 * flag.
 */
package de.galdalio.portfolio;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public final class EntryWidget extends AppWidgetProvider {
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids){
        for(int id:ids){
            String pkg=c.getPackageName();
            RemoteViews v=new RemoteViews(pkg, c.getResources().getIdentifier("widget_card","layout",pkg));
            int tid=c.getResources().getIdentifier("widget_title","id",pkg);
            int aid=c.getResources().getIdentifier("widget_action","id",pkg);
            v.setTextViewText(tid,"AffordMonsters");
            v.setTextViewText(aid,"Offline öffnen →");
            // Appending the widget id to the action keeps each widget's intent distinct, since
            // Intent equality ignores extras.
            Intent i=new Intent(c,MainActivity.class).putExtra("open",true).setAction("de.galdalio.OPEN."+id);
            PendingIntent p=PendingIntent.getActivity(c,id,i,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            v.setOnClickPendingIntent(tid,p); v.setOnClickPendingIntent(aid,p); m.updateAppWidget(id,v);}}}
