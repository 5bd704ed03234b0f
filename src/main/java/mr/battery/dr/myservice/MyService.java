package mr.battery.dr.myservice;

import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import mr.battery.dr.R;
import mr.battery.dr.activity.CleanRAMActivity;
import mr.battery.dr.activity.FastChargeActivity;
import mr.battery.dr.activity.UnplugActivity;
import mr.battery.dr.model.HistoryEntry;
import mr.battery.dr.model.TodayBatteryRecord;
import mr.battery.dr.model.YesterdayBatteryRecord;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.CpuTemperature;
import mr.battery.dr.util.DataRecord;
import mr.battery.dr.util.DateUtils;
import mr.battery.dr.util.DeviceSettings;

/**
 * The app's background service. It records the battery from each ACTION_BATTERY_CHANGED: the
 * readings the charge history charts draw (see TodayBatteryRecord), moved back a day when the day
 * changes, and at the end of each charge the statistics of the "config" preferences that
 * BatteryChargeHistory shows. It also keeps the notification bar and posts the reminders, runs the
 * save mode at the low battery level, cleans RAM when the screen turns off, keeps the RAM widget
 * current, and, with the unplug alarm on, opens UnplugActivity's PIN countdown when the charger is
 * pulled out and sounds, vibrates and blinks the alarm it then calls for until the right PIN.
 */
public class MyService extends Service {

    /** A charge left plugged in longer than this after it was full counts as an over charge. */
    private static final long OVER_CHARGE_MS = 30 * 60 * 1000;

    private SharedPreferences config;
    private PreferenceStore store;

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
        config = getSharedPreferences("config", MODE_PRIVATE);
        store = new PreferenceStore(this);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder(this).deleteRealmIfMigrationNeeded().build());
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(notificationReceiver, new IntentFilter("POWER_DOCTOR_NOTIFICATION_UPDATE"));
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(unplugAlertReceiver, new IntentFilter("UNPLUG_ALERT"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(notificationReceiver);
        unregisterReceiver(screenOffReceiver);
        unregisterReceiver(unplugAlertReceiver);
        store.close();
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

        showBattery(Math.round(percentage), intent);
        remindCharge(plugged, full);
        saveBattery(Math.round(percentage), plugged);
        remindMemory();
        sendBroadcast(new Intent("COM_UPDATE_WIDGET"));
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
                entry.setId(record.getId());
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

    // The notification bar and the reminders. Their buttons and taps broadcast the actions that
    // widget.MyBroadcastRAMBoostReceiver handles; it cancels the reminders by these ids.
    private static final int NOTIFICATION_BAR = 100, MEMORY_REMINDER = 107, BATTERY_REMINDER = 109;
    private static final int[] BAR_BUTTONS = {R.id.tv_clean, R.id.tv_boost, R.id.cpu, R.id.tv_time_out,
            R.id.tv_flashlight, R.id.tv_lock_screen};
    private static final String[] BAR_ACTIONS = {"POWER_DOCTOR_CLEAN_JUNK", "POWER_DOCTOR_CLEAN_RAM",
            "POWER_DOCTOR_COOL_DOWN", "POWER_DOCTOR_TIME_OUT", "POWER_DOCTOR_FLASHLIGHT", "POWER_DOCTOR_LOCK_SCREEN"};
    private static final int[] BAR_TEXTS = {R.id.tv_percent, R.id.tv_app_name, R.id.tv_battery, R.id.tv_temp,
            R.id.tv_clean, R.id.tv_boost, R.id.cpu, R.id.tv_time_out, R.id.tv_lock_screen};

    // What the notification bar shows: the battery level, its temperature in tenths of a degree
    // Celsius, and whether the torch is on.
    private int batteryLevel, batteryTemperature;
    private boolean torchOn;

    // The last battery broadcast's plug and level (-1 before the first), whether the battery was
    // full and whether RAM use was high: a reminder comes when one of them changes. The first
    // broadcast (as the service starts) changes nothing, so those two start true.
    private int lastPlugged = -1, lastLevel = -1;
    private boolean lastFull = true, memoryHigh = true;
    // Whether the low battery was acted on in this discharge.
    private boolean batterySaved;

    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onNotificationUpdate(intent);
        }
    };

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!setting("SKILL_WHEN_TURN_OFF").equals("false")) {
                CleanRAMActivity.killBackgroundApps(context);
            }
        }
    };

    private String setting(String key) {
        return store.getValue(key);
    }

    /**
     * POWER_DOCTOR_NOTIFICATION_UPDATE: mode 0 redraws the notification bar, mode 1 removes it. The
     * flash extra, when there is one, is the torch state; any value but true reads as off.
     */
    private void onNotificationUpdate(Intent intent) {
        if (intent.hasExtra("POWER_DOCTOR_NOTIFICATION_FLASH_MODE")) {
            torchOn = intent.getBooleanExtra("POWER_DOCTOR_NOTIFICATION_FLASH_MODE", false);
        }
        if (intent.getIntExtra("POWER_DOCTOR_NOTIFICATION_UPDATE_MODE", 0) == 1) {
            notifications().cancel(NOTIFICATION_BAR);
        } else {
            refreshNotificationBar();
        }
    }

    private void showBattery(int level, Intent intent) {
        batteryLevel = level;
        batteryTemperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        refreshNotificationBar();
    }

    /**
     * While SHOW_NOTIFI_TOOLBAR is not "false", shows the ongoing notification bar as
     * NotificationActivity shapes it: NOTIFI_TYPE "1" the battery, else the buttons; NOTIFI_ICON_TYPE
     * "1" the battery level, else the RAM use; NEW_VALUE_5 "1" dark, else light.
     */
    private void refreshNotificationBar() {
        if (setting("SHOW_NOTIFI_TOOLBAR").equals("false")) {
            return;
        }
        boolean battery = setting("NOTIFI_ICON_TYPE").equals("1");
        boolean dark = setting("NEW_VALUE_5").equals("1");
        RemoteViews views = new RemoteViews(getPackageName(),
                setting("NOTIFI_TYPE").equals("1") ? R.layout.notification_bar_info : R.layout.notification_bar_buttons);
        views.setInt(R.id.layout_notifi, "setBackgroundResource", dark ? R.drawable.notifi_dark_shape : R.drawable.notifi_light_shape);
        int color = getResources().getColor(dark ? R.color.color_text_title_actionbar_dark : R.color.color_text_title_item_setting);
        for (int id : BAR_TEXTS) {
            views.setTextColor(id, color);
        }
        views.setTextColor(R.id.tv_flashlight, torchOn ? getResources().getColor(R.color.colorThumbTrue) : color);
        views.setTextViewText(R.id.tv_percent, (battery ? batteryLevel : CpuTemperature.getRamUsagePercent(this)) + "%");
        views.setTextViewText(R.id.tv_battery, getString(R.string.battery) + " " + batteryLevel + "%");
        float celsius = batteryTemperature / 10f;
        views.setTextViewText(R.id.tv_temp, getString(R.string.temperature) + " " + (setting("TEMP_UNIT").equals("1")
                ? String.format("%.1f°C", celsius) : String.format("%.1f°F", 1.8f * celsius + 32)));
        int timeout = DeviceSettings.getScreenOffTimeout(this) / 1000;
        views.setTextViewText(R.id.tv_time_out, timeout == 0 ? getString(R.string.time_out) : timeout < 60 ? timeout + "s" : timeout / 60 + "m");
        for (int i = 0; i < BAR_BUTTONS.length; i++) {
            views.setOnClickPendingIntent(BAR_BUTTONS[i], broadcast(BAR_ACTIONS[i]));
        }
        notifications().notify(NOTIFICATION_BAR, new NotificationCompat.Builder(this)
                .setSmallIcon(battery ? R.drawable.ic_notifi_battery : R.drawable.ic_notifi_ram)
                .setOngoing(true)
                .setContent(views)
                .build());
    }

    /**
     * When a charger is plugged in: the fast charge reminder, and the fast charge screen with
     * AUTO_OPEN_BATTERY_DOCTTOR not "false". When a charge becomes full: the charge complete
     * reminder, with CHARGE_COMPLETE_REMIN "true".
     */
    private void remindCharge(int plugged, boolean full) {
        if (lastPlugged == 0 && plugged > 0) {
            remind(BATTERY_REMINDER, "FAST_CHARGE", R.string.remind_fast_charge);
            if (!setting("AUTO_OPEN_BATTERY_DOCTTOR").equals("false")) {
                startActivity(new Intent(this, FastChargeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
        if (plugged > 0 && full && !lastFull && setting("CHARGE_COMPLETE_REMIN").equals("true")) {
            remind(BATTERY_REMINDER, "BATTERY_FULL", R.string.remind_battery_full);
        }
        lastPlugged = plugged;
        lastFull = full;
    }

    /**
     * When the level falls to BATTERY_SAVE_LEVEL ("NN%"), once a discharge: the save battery
     * reminder, and with AUTO_RUN_BATTERY_SAVE not "false" the mode of SAVE_MODE_WILL_RUN.
     */
    private void saveBattery(int level, int plugged) {
        int saveLevel = Integer.parseInt(setting("BATTERY_SAVE_LEVEL").replace("%", ""));
        if (plugged > 0) {
            batterySaved = false;
        } else if (!batterySaved && lastLevel > saveLevel && level <= saveLevel) {
            batterySaved = true;
            remind(BATTERY_REMINDER, "SAVE_BATTERY", R.string.remind_save_battery);
            if (!setting("AUTO_RUN_BATTERY_SAVE").equals("false")) {
                applySaveMode();
            }
        }
        lastLevel = level;
    }

    /**
     * Applies the mode stored under SAVE_MODE_WILL_RUN and marks it running, as
     * SaveModeFragment.activateMode does; that one needs the saver screen's list and adapter.
     */
    private void applySaveMode() {
        DataRecord mode = store.getRecords(setting("SAVE_MODE_WILL_RUN")).get(0);
        store.setValue("SAVE_IS_RUNNING", "true");
        DeviceSettings settings = new DeviceSettings(this);
        if (mode.getWifi().equals("0")) settings.setWifiEnabled(false);
        if (mode.getMobileData().equals("0")) settings.setMobileData(false);
        if (mode.getSync().equals("0")) settings.setMasterSync(false);
        if (mode.getBluetooth().equals("0")) settings.setBluetoothEnabled(false);
        if (mode.getRinger().matches("[012]")) settings.setRingerMode(Integer.parseInt(mode.getRinger()));
        if (mode.getHaptic().matches("[01]")) settings.setHapticFeedback(Integer.parseInt(mode.getHaptic()));
        int timeout = Arrays.asList("15s", "30s", "1m", "2m", "5m", "10m", "30m").indexOf(mode.getTimeout());
        if (timeout >= 0) {
            DeviceSettings.setScreenOffTimeout(this, new int[]{15, 30, 60, 120, 300, 600, 1800}[timeout] * 1000);
        }
        if (mode.getBrightness().equals("1000")) {
            settings.setBrightnessMode(1);
        } else if (Arrays.asList("10%", "20%", "30%", "50%", "80%", "100%").contains(mode.getBrightness())) {
            settings.setScreenBrightness(Integer.parseInt(mode.getBrightness().replace("%", "")));
        }
    }

    /** When RAM use rises to 80% (where the app's load readings turn orange): the free RAM reminder. */
    private void remindMemory() {
        boolean high = CpuTemperature.getRamUsagePercent(this) >= 80;
        if (high && !memoryHigh) {
            remind(MEMORY_REMINDER, "MEMORY_HIGHT", R.string.remind_memory_high);
        }
        memoryHigh = high;
    }

    private void remind(int id, String action, int text) {
        notifications().notify(id, new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_notifi_battery)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(text))
                .setContentIntent(broadcast(action))
                .build());
    }

    private PendingIntent broadcast(String action) {
        return PendingIntent.getBroadcast(this, 0, new Intent(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private NotificationManager notifications() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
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
        if (setting("UNPLUG_REMIN").equals("true")) {
            startActivity(new Intent(this, UnplugActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("MODE", 0));
        }
    }

    /**
     * Sounds the default alarm at the volume in percent, vibrates and blinks the torch (blink speed
     * 1 to 10 changes per second) as UNPLUG_REMIN_SETTINGS_VALUE (timeout_volume_vibrate_flash_blink)
     * says.
     */
    private void startUnplugAlarm() {
        String[] settings = setting("UNPLUG_REMIN_SETTINGS_VALUE").split("_");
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
