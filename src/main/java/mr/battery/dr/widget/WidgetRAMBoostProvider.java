/*
 * Provides the RAM boost widget: onUpdate draws the current RAM usage on two progress bars and a
 * percentage label, and wires the tap to a COM_BOOTS_RAM broadcast that
 * MyBroadcastRAMBoostReceiver handles by running a boost. updateWidget is also the path the
 * receiver uses for every animation frame.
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
import mr.battery.dr.util.CpuTemperature;

/**
 * 加速器Widget
 */
public class WidgetRAMBoostProvider extends AppWidgetProvider {

    /**
     * @Brief: 加速器点击事件
     *
     */
    public static PendingIntent boostIntent(Context context) {
        PendingIntent pendingIntent = null;
        try {
            Intent intent = new Intent();
            intent.setAction("COM_BOOTS_RAM");
            // Differs from the lock widget's intent only by action, which is enough for
            // PendingIntent to keep the two apart even with the same request code 0.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } catch (Exception ex) {
        }
        return pendingIntent;
    }

    /**
     * @Brief: 更新Widget
     *
     * @param context 上下文
     * @param views RemoteViews
     */
    public static void updateWidget(Context context, RemoteViews views) {
        try {
            // Targets all instances of this provider, so appWidgetIds in onUpdate is not needed.
            ComponentName provider = new ComponentName(context, WidgetRAMBoostProvider.class);
            AppWidgetManager.getInstance(context).updateAppWidget(provider, views);
        } catch (Exception e) {
        }
    }

    /**
     * onUpdate
     *
     * @param context 上下文
     * @param appWidgetManager AppWidgetManager
     * @param appWidgetIds 数组
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        try {
            int percent = CpuTemperature.getRamUsagePercent(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_ram_boots);
            views.setOnClickPendingIntent(R.id.btnlayout_widget, boostIntent(context));

            // Both bars get the same value on a 0-100 scale, e.g. usage 42 shows both at 42 and
            // the label "42%", the same layout refreshRamWidget builds.
            views.setProgressBar(R.id.progressBar1, 100, percent, false);
            views.setProgressBar(R.id.progressBar2, 100, percent, false);
            views.setTextViewText(R.id.tv, percent+"%");

            updateWidget(context, views);
        } catch (Exception e) {}
    }

}
