package mr.battery.dr.myservice;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import io.realm.Realm;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import mr.battery.dr.model.HistoryEntry;
import mr.battery.dr.model.TodayBatteryRecord;
import mr.battery.dr.model.YesterdayBatteryRecord;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs MyService for a test, with an empty store, battery broadcasts of the test's own, and a
 * clock the test sets: the local time (through the default time zone, which Calendar reads) and
 * the elapsed time (Robolectric's SystemClock) move together.
 */
public class BatteryDriver {

    private final TimeZone zone = TimeZone.getDefault();
    private final long midnight;
    private final long startElapsed = SystemClock.elapsedRealtime();
    private final ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();

    public BatteryDriver() {
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        midnight = day.getTimeInMillis();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.delete(TodayBatteryRecord.class);
        realm.delete(YesterdayBatteryRecord.class);
        realm.delete(HistoryEntry.class);
        realm.commitTransaction();
        realm.close();
    }

    /** Sets the clock to an hour of a day: day 0 is the first day of the test. */
    public void at(int day, float hour) {
        long sinceMidnight = (long) ((day * 24 + hour) * 3600000);
        TimeZone.setDefault(new SimpleTimeZone((int) (midnight + sinceMidnight - System.currentTimeMillis()), "clock"));
        ShadowSystemClock.advanceBy(Duration.ofMillis(startElapsed + sinceMidnight - SystemClock.elapsedRealtime()));
    }

    /** A battery broadcast: the level in percent and the plug (0 unplugged); full at 100 plugged. */
    public void battery(int level, int plugged) {
        int status = plugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING
                : level == 100 ? BatteryManager.BATTERY_STATUS_FULL : BatteryManager.BATTERY_STATUS_CHARGING;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another broadcast the service listens to: the screen turning off, a notification update. */
    public void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stops the service and gives the time zone back. */
    public void close() {
        service.destroy();
        TimeZone.setDefault(zone);
    }
}
