package mr.battery.dr.myservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.SystemClock;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mr.battery.dr.R;
import mr.battery.dr.model.HistoryEntry;
import mr.battery.dr.model.TodayBatteryRecord;
import mr.battery.dr.model.YesterdayBatteryRecord;
import mr.battery.dr.util.DateUtils;

/**
 * The app's background service. It records the battery from each ACTION_BATTERY_CHANGED: the
 * readings the charge history charts draw (see TodayBatteryRecord), moved back a day when the day
 * changes, and at the end of each charge the statistics of the "config" preferences that
 * BatteryChargeHistory shows.
 */
public class MyService extends Service {

    /** A charge left plugged in longer than this after it was full counts as an over charge. */
    private static final long OVER_CHARGE_MS = 30 * 60 * 1000;

    private SharedPreferences config;

    // The charge under way: whether there is one, when it was plugged in and when it became full
    // (SystemClock.elapsedRealtime, fullTime -1 while not full), the percentage it started from
    // and the plug (BatteryManager.BATTERY_PLUGGED_*).
    private boolean charging;
    private long plugTime, fullTime;
    private float plugPercentage;
    private int plugType;

    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBatteryChanged(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        config = getSharedPreferences("config", 0);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder(this).deleteRealmIfMigrationNeeded().build());
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(batteryReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void onBatteryChanged(Intent intent) {
        float percentage = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100f
                / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        boolean full = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_FULL;
        long time = SystemClock.elapsedRealtime();

        if (plugged > 0 && !charging) {
            charging = true;
            plugTime = time;
            fullTime = -1;
            plugPercentage = percentage;
            plugType = plugged;
        } else if (plugged == 0 && charging) {
            charging = false;
            endCharge(percentage, time);
        }
        boolean becameFull = charging && full && fullTime < 0;
        if (becameFull) {
            fullTime = time;
            config.edit().putLong("last full", System.currentTimeMillis()).apply();
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        moveDaysBack(realm);
        record(realm, percentage, becameFull);
        realm.commitTransaction();
        realm.close();
    }

    /**
     * Counts the charge as healthy (unplugged before full), full, or over (left plugged in long
     * after full), and keeps its plug, how long it was plugged in and how much it charged.
     */
    private void endCharge(float percentage, long time) {
        String count = fullTime < 0 ? "status healthy" : time - fullTime > OVER_CHARGE_MS ? "status over" : "status full";
        long minutes = (time - plugTime) / 60000;
        int mode = plugType == BatteryManager.BATTERY_PLUGGED_AC ? R.string.charge_mode_ac
                : plugType == BatteryManager.BATTERY_PLUGGED_USB ? R.string.charge_mode_usb : R.string.charge_mode_wireless;
        config.edit()
                .putInt(count, config.getInt(count, 0) + 1)
                .putString("last charging mode", getString(mode))
                .putString("duration", getString(R.string.charge_duration, minutes / 60, minutes % 60))
                .putString("quantity", getString(R.string.charge_quantity, Math.round(percentage - plugPercentage)))
                .apply();
    }

    /** The local day a number of days ago, as "record day" holds it. */
    private static String day(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    /**
     * When the day of the last reading ("record day") is past, moves the readings back once for
     * each day gone by: the day before yesterday's are dropped, yesterday's become the day before
     * yesterday's and today's become yesterday's.
     */
    private void moveDaysBack(Realm realm) {
        String today = day(0);
        String last = config.getString("record day", null);
        if (today.equals(last)) {
            return;
        }
        int days = last == null ? 0 : last.equals(day(1)) ? 1 : last.equals(day(2)) ? 2 : 3;
        for (int i = 0; i < days; i++) {
            realm.delete(HistoryEntry.class);
            for (YesterdayBatteryRecord record : realm.where(YesterdayBatteryRecord.class).findAll()) {
                HistoryEntry entry = realm.createObject(HistoryEntry.class);
                entry.setState(record.getId());
                entry.setHour(record.getHour());
                entry.setLevel(record.getPercentage());
            }
            realm.delete(YesterdayBatteryRecord.class);
            for (TodayBatteryRecord record : realm.where(TodayBatteryRecord.class).findAll()) {
                YesterdayBatteryRecord moved = realm.createObject(YesterdayBatteryRecord.class);
                moved.setId(record.getId());
                moved.setHour(record.getHour());
                moved.setPercentage(record.getPercentage());
            }
            realm.delete(TodayBatteryRecord.class);
        }
        config.edit().putString("record day", today).apply();
    }

    /**
     * Today's readings: "start" and "now" at the day's first reading, then a reading at each whole
     * hour that is reached, one where a charge became full, and "now" follows the latest.
     */
    private void record(Realm realm, float percentage, boolean becameFull) {
        float hour = DateUtils.getCurrentHour();
        TodayBatteryRecord now = realm.where(TodayBatteryRecord.class).equalTo("id", "now").findFirst();
        if (now == null) {
            add(realm, "start", hour, percentage);
            now = add(realm, "now", hour, percentage);
        } else if ((int) hour > (int) now.getHour()) {
            add(realm, String.valueOf((int) hour), (int) hour, percentage);
        }
        if (becameFull) {
            add(realm, "full", hour, percentage);
        }
        now.setHour(hour);
        now.setPercentage(percentage);
    }

    private static TodayBatteryRecord add(Realm realm, String id, float hour, float percentage) {
        TodayBatteryRecord record = realm.createObject(TodayBatteryRecord.class);
        record.setId(id);
        record.setHour(hour);
        record.setPercentage(percentage);
        return record;
    }
}
