package mr.battery.dr.myservice;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import mr.battery.dr.R;
import mr.battery.dr.activity.UnplugActivity;
import mr.battery.dr.model.HistoryEntry;
import mr.battery.dr.model.TodayBatteryRecord;
import mr.battery.dr.model.YesterdayBatteryRecord;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.DateUtils;

/**
 * The app's background service. It records the battery from each ACTION_BATTERY_CHANGED: the
 * readings the charge history charts draw (see TodayBatteryRecord), moved back a day when the day
 * changes, and at the end of each charge the statistics of the "config" preferences that
 * BatteryChargeHistory shows. With the unplug alarm on, an unplugged charger opens UnplugActivity's
 * PIN countdown, and the alarm it then calls for sounds, vibrates and blinks until the right PIN.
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
        registerReceiver(unplugAlertReceiver, new IntentFilter("UNPLUG_ALERT"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(unplugAlertReceiver);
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
            openUnplugAlarm();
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

    // The unplug alarm: its sound, its torch and how long the torch stays on or off (while it runs).
    private MediaPlayer alarmSound;
    private int alarmVolumeBefore;
    private Camera alarmCamera;
    private long blinkMs;
    private final Handler blinkHandler = new Handler();

    private final Runnable blink = new Runnable() {
        @Override
        public void run() {
            Camera.Parameters parameters = alarmCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode())
                    ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
            alarmCamera.setParameters(parameters);
            blinkHandler.postDelayed(this, blinkMs);
        }
    };

    /** UnplugActivity's UNPLUG_ALERT: mode 1 (its countdown ran out) starts the alarm, 0 (the right PIN) stops it. */
    private final BroadcastReceiver unplugAlertReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopUnplugAlarm();
            if (intent.getIntExtra("UNPLUG_ALERT_MODE", 0) == 1) {
                startUnplugAlarm();
            }
        }
    };

    /** With the unplug alarm on, the charger just pulled out opens the alarm's PIN countdown. */
    private void openUnplugAlarm() {
        PreferenceStore store = new PreferenceStore(this);
        boolean on = store.getValue("UNPLUG_REMIN").equals("true");
        store.close();
        if (on) {
            startActivity(new Intent(this, UnplugActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("MODE", 0));
        }
    }

    /**
     * Sounds the default alarm at the volume in percent, vibrates and blinks the torch (blink speed
     * 1 to 10 changes per second) as UNPLUG_REMIN_SETTINGS_VALUE (timeout_volume_vibrate_flash_blink)
     * says.
     */
    private void startUnplugAlarm() {
        PreferenceStore store = new PreferenceStore(this);
        String[] settings = store.getValue("UNPLUG_REMIN_SETTINGS_VALUE").split("_");
        store.close();
        int volume = Integer.parseInt(settings[1]);
        if (volume > 0) {
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            alarmVolumeBefore = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            audio.setStreamVolume(AudioManager.STREAM_ALARM,
                    (int) Math.ceil(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * volume / 100.0), 0);
            alarmSound = new MediaPlayer();
            try {
                alarmSound.setDataSource(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                alarmSound.setAudioStreamType(AudioManager.STREAM_ALARM);
                alarmSound.setLooping(true);
                alarmSound.prepare();
                alarmSound.start();
            } catch (IOException e) {
                alarmSound.release();
                alarmSound = null;
            }
        }
        if (settings[2].equals("ON")) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(new long[]{0, 800, 400}, 0);
        }
        if (settings[3].equals("ON")) {
            try {
                alarmCamera = Camera.open();
            } catch (RuntimeException ignored) {
            }
            if (alarmCamera != null) {
                blinkMs = 1000 / Integer.parseInt(settings[4]);
                alarmCamera.startPreview();
                blink.run();
            }
        }
    }

    private void stopUnplugAlarm() {
        if (alarmSound != null) {
            alarmSound.stop();
            alarmSound.release();
            alarmSound = null;
            ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, alarmVolumeBefore, 0);
        }
        ((Vibrator) getSystemService(VIBRATOR_SERVICE)).cancel();
        if (alarmCamera != null) {
            blinkHandler.removeCallbacks(blink);
            Camera.Parameters parameters = alarmCamera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            alarmCamera.setParameters(parameters);
            alarmCamera.stopPreview();
            alarmCamera.release();
            alarmCamera = null;
        }
    }
}
