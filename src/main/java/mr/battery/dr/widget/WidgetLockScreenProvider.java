/*
 * Provides the lock-screen widget: onUpdate builds its layout with a click PendingIntent that
 * broadcasts POWER_DOCTOR_LOCK_SCREEN, which MyBroadcastRAMBoostReceiver answers by locking the
 * device, and updateWidget, also called from that receiver, pushes a layout to the widget.
 */
package mr.battery.dr.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import mr.battery.dr.R;

/**
 * 锁定屏幕Widget
 */
public class WidgetLockScreenProvider extends AppWidgetProvider {

    /**
     * @Brief:  锁定屏幕点击事件
     *
     */
    public static PendingIntent lockScreenIntent(Context context) {
        PendingIntent pendingIntent = null;
        try {
            Intent intent = new Intent();
            intent.setAction("POWER_DOCTOR_LOCK_SCREEN");
            // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent on every
            // call; a failure leaves null.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception ex) {
        }
        return pendingIntent;
    }

    /**
     * @param context 上下文
     * @param views RemoteViews
     */
    public static void updateWidget(Context context, RemoteViews views) {
        try {
            // Updating by provider ComponentName sends the views to every placed instance of this
            // widget.
            ComponentName provider = new ComponentName(context, WidgetLockScreenProvider.class);
            AppWidgetManager.getInstance(context).updateAppWidget(provider, views);
        } catch (Exception e) {
        }
    }

    /**
     * onUpdate
     * @param context 上下文
     * @param appWidgetManager AppWidgetManager
     * @param appWidgetIds 数组
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        try {
            // The appWidgetIds argument is not used, since updateWidget covers all instances at
            // once.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_lock_screen);

            views.setOnClickPendingIntent(R.id.btnlayout_widget, lockScreenIntent(context));
            updateWidget(context, views);
        } catch (Exception e) {
        }
    }

}
