/*
 * Runs MyService through BatteryDriver, which empties the Realm records, sends battery and other
 * broadcasts, and moves local and elapsed time together. Each test then checks what the service
 * leaves behind: hourly Realm records per day, charge statistics in the "config" preferences, the
 * ongoing notification under id 100, reminders under ids 107 and 109, system settings it changes,
 * and apps it stops. Options are written through PreferenceStore first, and a broadcast then makes
 * the service act on them. The driver is a field, so every test gets a fresh service and record
 * store, and tearDown destroys the service and restores the default time zone.
 */
package mr.battery.dr.myservice;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mr.battery.dr.R;
import mr.battery.dr.activity.FastChargeActivity;
import mr.battery.dr.activity.NotificationActivity;
import mr.battery.dr.activity.ShadowRunningApps;
import mr.battery.dr.model.HistoryEntry;
import mr.battery.dr.model.TodayBatteryRecord;
import mr.battery.dr.model.YesterdayBatteryRecord;
import mr.battery.dr.storage.PreferenceStore;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_PLUGGED_USB;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    /**
     * Building the driver creates the service, deletes every Today, Yesterday and History record,
     * and fixes its midnight and elapsed start for at().
     */
    private final BatteryDriver driver = new BatteryDriver();
    /**
     * The preferences file the service writes its charge statistics to.
     */
    private final SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE);

    @After
    public void tearDown() {
        driver.close();
    }

    /** The records of a model in hour order, each as "id hour percentage". */
    private static List<String> records(Class<? extends RealmObject> type) {
        List<String> found = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        // Sorting by hour puts the records in time order whatever their ids, so the lists compare
        // directly with the expected ones.
        for (RealmObject record : realm.where(type).findAll().sort("hour")) {
            if (record instanceof TodayBatteryRecord) {
                TodayBatteryRecord r = (TodayBatteryRecord) record;
                found.add(r.getId() + " " + r.getHour() + " " + r.getPercentage());
            } else if (record instanceof YesterdayBatteryRecord) {
                YesterdayBatteryRecord r = (YesterdayBatteryRecord) record;
                found.add(r.getId() + " " + r.getHour() + " " + r.getPercentage());
            } else {
                HistoryEntry r = (HistoryEntry) record;
                // History entries keep a level where the day records keep a percentage.
                found.add(r.getId() + " " + r.getHour() + " " + r.getLevel());
            }
        }
        realm.close();
        return found;
    }

    @Test
    public void recordsTheLevelsAndAFullChargeAsTheChartsRecords() {
        // Day 0 at 8:30; each at() call moves the clock to the given hour before the reading that
        // follows it.
        driver.at(0, 8.5f);
        driver.battery(40, 0);
        driver.at(0, 9.25f);
        driver.battery(38, 0);
        driver.at(0, 9.75f);
        driver.battery(37, 0);
        driver.at(0, 10.5f);
        driver.battery(37, BATTERY_PLUGGED_AC);
        driver.at(0, 11.5f);
        driver.battery(100, BATTERY_PLUGGED_AC);
        driver.at(0, 12.25f);
        driver.battery(100, BATTERY_PLUGGED_AC);

        // The first reading writes "start" at its exact hour. The first reading in each later hour
        // writes a record named by that hour: 9.25 gives "9 9.0 38.0" and 10.5 gives "10 10.0
        // 37.0", so the 37% at 9.75 adds nothing. Reaching 100 writes "full" at 11.5, and "now"
        // holds the latest reading, at 12.25.
        assertEquals(Arrays.asList("start 8.5 40.0", "9 9.0 38.0", "10 10.0 37.0", "11 11.0 100.0", "full 11.5 100.0",
                "12 12.0 100.0", "now 12.25 100.0"), records(TodayBatteryRecord.class));
    }

    @Test
    public void theEndOfEachChargeWritesItsStatistics() {
        // Plugged in on AC at 30%, full an hour later, left plugged in for another hour.
        driver.at(0, 8);
        driver.battery(30, BATTERY_PLUGGED_AC);
        driver.at(0, 9);
        driver.battery(100, BATTERY_PLUGGED_AC);
        long full = System.currentTimeMillis();
        driver.at(0, 10);
        driver.battery(100, 0);
        // The full time is taken when the battery reached 100, within a second of the test's
        // clock; staying plugged a full hour after that counts as an over charge.
        assertEquals(full, config.getLong("last full", -1), 1000);
        assertEquals(1, config.getInt("status over", 0));
        assertEquals("AC", config.getString("last charging mode", null));
        // From plug-in at 8 to unplug at 10 is 2h 00m; 100 minus 30 is 70%.
        assertEquals("2h 00m", config.getString("duration", null));
        assertEquals("70%", config.getString("quantity", null));

        // Unplugged before full: a healthy charge.
        driver.at(0, 12);
        driver.battery(60, BATTERY_PLUGGED_USB);
        driver.at(0, 12.75f);
        driver.battery(80, BATTERY_PLUGGED_USB);
        driver.at(0, 13);
        driver.battery(85, 0);
        assertEquals(1, config.getInt("status healthy", 0));
        assertEquals("USB", config.getString("last charging mode", null));
        // From 12 to 13 is 1h 00m and 85 minus 60 is 25%, counted as healthy since the battery
        // never reached 100.
        assertEquals("1h 00m", config.getString("duration", null));
        assertEquals("25%", config.getString("quantity", null));

        // Unplugged a quarter of an hour after full: a full charge.
        driver.at(0, 14);
        driver.battery(90, BATTERY_PLUGGED_AC);
        driver.at(0, 14.5f);
        driver.battery(100, BATTERY_PLUGGED_AC);
        driver.at(0, 14.75f);
        driver.battery(100, 0);
        assertEquals(1, config.getInt("status full", 0));
        // A quarter hour after full counts as a full charge, not an over charge, so the earlier
        // counters keep their values.
        assertEquals(1, config.getInt("status over", 0));
        assertEquals(1, config.getInt("status healthy", 0));
        // From 14:00 to 14:45 is 0h 45m; 100 minus 90 is 10%.
        assertEquals("0h 45m", config.getString("duration", null));
        assertEquals("10%", config.getString("quantity", null));
    }

    @Test
    public void aDayChangeMovesTheRecordsBackADay() {
        driver.at(0, 20);
        driver.battery(50, 0);
        driver.at(0, 21);
        driver.battery(45, 0);
        driver.at(1, 7);
        driver.battery(90, 0);
        // Day 0's readings become yesterday's records, including the hourly "21" one written at
        // 21:00.
        List<String> firstDay = Arrays.asList("start 20.0 50.0", "now 21.0 45.0", "21 21.0 45.0");
        assertEquals(firstDay, records(YesterdayBatteryRecord.class));
        assertEquals(Arrays.asList("start 7.0 90.0", "now 7.0 90.0"), records(TodayBatteryRecord.class));
        // One day's change moves today's records to yesterday only; history stays empty.
        assertTrue(records(HistoryEntry.class).isEmpty());

        driver.at(2, 6.5f);
        driver.battery(80, 0);
        // The next day change moves yesterday's records on to history, and today's to yesterday.
        assertEquals(firstDay, records(HistoryEntry.class));
        assertEquals(Arrays.asList("start 7.0 90.0", "now 7.0 90.0"), records(YesterdayBatteryRecord.class));
        assertEquals(Arrays.asList("start 6.5 80.0", "now 6.5 80.0"), records(TodayBatteryRecord.class));
    }

    @Test
    public void daysWithoutReadingsMoveTheRecordsBackAsManyDays() {
        driver.at(0, 20);
        driver.battery(50, 0);
        driver.at(2, 8);
        driver.battery(90, 0);
        // Skipping day 1 moves day 0's records two days back, straight into history, leaving
        // yesterday empty.
        assertEquals(Arrays.asList("start 20.0 50.0", "now 20.0 50.0"), records(HistoryEntry.class));
        assertTrue(records(YesterdayBatteryRecord.class).isEmpty());

        driver.at(6, 8);
        driver.battery(70, 0);
        // Four days without readings drop every older record, so only today's two records remain.
        assertTrue(records(HistoryEntry.class).isEmpty());
        assertTrue(records(YesterdayBatteryRecord.class).isEmpty());
        assertEquals(Arrays.asList("start 8.0 70.0", "now 8.0 70.0"), records(TodayBatteryRecord.class));
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow keeps every notification posted by id, so tests can read the bar and the
     * reminders.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    private void set(String key, String value) {
        // Each write opens and closes its own store, so the service reads the new value on its
        // next broadcast.
        PreferenceStore store = new PreferenceStore(app);
        store.setValue(key, value);
        store.close();
    }

    /** POWER_DOCTOR_NOTIFICATION_UPDATE as the settings screens and the receiver send it. */
    private static Intent update(int mode) {
        return new Intent("POWER_DOCTOR_NOTIFICATION_UPDATE").putExtra("POWER_DOCTOR_NOTIFICATION_UPDATE_MODE", mode);
    }

    /** The notification bar as the status bar shows it. */
    private View bar() {
        // Applying the RemoteViews inflates the bar as the status bar would, with its click
        // handlers attached; it throws when no notification 100 is posted.
        return notifications.getNotification(100).contentView.apply(app, new FrameLayout(app));
    }

    private static TextView text(View bar, int id) {
        return bar.findViewById(id);
    }

    /** The action a tap on reminder id broadcasts, null when there is none. */
    private String reminder(int id) {
        Notification reminder = notifications.getNotification(id);
        // The action of the broadcast the reminder's PendingIntent holds.
        return reminder == null ? null : shadowOf(reminder.contentIntent).getSavedIntent().getAction();
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The action of the newest broadcast sent from the application; it throws when none has
        // been sent.
        return sent.get(sent.size() - 1).getAction();
    }

    private void useRam(int percent) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 1000;
        // Memory of 1000 with 10 units free per unused percent: 85 leaves 150 free, so 85% of
        // memory is in use.
        memory.availMem = 10 * (100 - percent);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    @Test
    public void theNotificationBarShowsItsButtonsTakesTheChosenLookAndGoesWhenTurnedOff() {
        set("SHOW_NOTIFI_TOOLBAR", "false");
        driver.battery(80, 0);
        // With the toolbar off, a battery reading posts no notification 100.
        assertNull(notifications.getNotification(100));

        // turned on as SettingActivity does
        set("SHOW_NOTIFI_TOOLBAR", "true");
        // Mode 0 of the update posts the bar again once the option is on.
        driver.send(update(0));
        assertTrue((notifications.getNotification(100).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View bar = bar();
        int[] buttons = {R.id.tv_clean, R.id.tv_boost, R.id.cpu, R.id.tv_time_out, R.id.tv_flashlight, R.id.tv_lock_screen};
        String[] actions = {"POWER_DOCTOR_CLEAN_JUNK", "POWER_DOCTOR_CLEAN_RAM", "POWER_DOCTOR_COOL_DOWN", "POWER_DOCTOR_TIME_OUT",
                "POWER_DOCTOR_FLASHLIGHT", "POWER_DOCTOR_LOCK_SCREEN"};
        for (int i = 0; i < buttons.length; i++) {
            // Each click fires its button's PendingIntent, and the array order pairs each button
            // with the action it should broadcast.
            bar.findViewById(buttons[i]).performClick();
            assertEquals(actions[i], lastBroadcast());
        }

        NotificationActivity choices = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        choices.findViewById(R.id.btn_type_battery).performClick();
        choices.findViewById(R.id.btn_themes_1).performClick();
        choices.findViewById(R.id.btn_themes_color_dark).performClick();
        // The theme choices reach the service as broadcasts, so idling the looper lets it rebuild
        // the bar before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        bar = bar();
        assertEquals("80%", text(bar, R.id.tv_percent).getText().toString());
        assertEquals("Battery 80%", text(bar, R.id.tv_battery).getText().toString());
        // The battery layout has no clean button; the dark color draws its text in white.
        assertNull(bar.findViewById(R.id.tv_clean));
        assertEquals(Color.WHITE, text(bar, R.id.tv_battery).getCurrentTextColor());

        set("SHOW_NOTIFI_TOOLBAR", "false");
        // Mode 1 with the option off removes notification 100.
        driver.send(update(1));
        assertNull(notifications.getNotification(100));
    }

    @Test
    public void theReceiversUpdatesShowTheTimeoutAndTheTorchStateOnTheirButtons() {
        driver.battery(80, 0);
        int torchColor = app.getResources().getColor(R.color.colorThumbTrue);
        assertNotEquals(torchColor, text(bar(), R.id.tv_flashlight).getCurrentTextColor());

        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        // The flash extra as a boolean true marks the torch as on and colors its button.
        driver.send(update(0).putExtra("POWER_DOCTOR_NOTIFICATION_FLASH_MODE", true));
        // A screen timeout of 120000 ms is shown as "2m".
        assertEquals("2m", text(bar(), R.id.tv_time_out).getText().toString());
        assertEquals(torchColor, text(bar(), R.id.tv_flashlight).getCurrentTextColor());
        // the timeout button's update carries no torch state: the torch stays on
        driver.send(update(0));
        assertEquals(torchColor, text(bar(), R.id.tv_flashlight).getCurrentTextColor());
        // the torch failing sends the int 0
        driver.send(update(0).putExtra("POWER_DOCTOR_NOTIFICATION_FLASH_MODE", 0));
        assertNotEquals(torchColor, text(bar(), R.id.tv_flashlight).getCurrentTextColor());
    }

    @Test
    public void aChargerPluggedInRemindsOfFastChargeAndOpensItAndAFullBatteryRemindsWhenAskedTo() {
        driver.battery(50, 0);
        // Plugging in after a discharge posts FAST_CHARGE under id 109 and starts
        // FastChargeActivity.
        driver.battery(50, BATTERY_PLUGGED_AC);
        assertEquals("FAST_CHARGE", reminder(109));
        assertEquals(FastChargeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        driver.battery(100, BATTERY_PLUGGED_AC);
        // Without the charge-complete option, reaching 100 leaves the fast charge reminder in
        // place.
        assertEquals("FAST_CHARGE", reminder(109));

        set("AUTO_OPEN_BATTERY_DOCTTOR", "false");
        set("CHARGE_COMPLETE_REMIN", "true");
        driver.battery(90, 0);
        driver.battery(90, BATTERY_PLUGGED_USB);
        // With auto-open off, plugging in starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        driver.battery(100, BATTERY_PLUGGED_USB);
        // With the charge-complete option on, reaching 100 replaces reminder 109 with
        // BATTERY_FULL.
        assertEquals("BATTERY_FULL", reminder(109));
    }

    @Test
    public void theLevelFallingToTheSaveLevelRemindsAndAppliesTheChosenMode() {
        set("AUTO_RUN_BATTERY_SAVE", "true");
        set("SAVE_MODE_WILL_RUN", "2");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        driver.battery(21, 0);
        // 21% is above the save level, so no reminder yet.
        assertNull(reminder(109));

        driver.battery(20, 0);
        assertEquals("SAVE_BATTERY", reminder(109));
        assertFalse(wifi.isWifiEnabled());
        // Mode "2" turns Wi-Fi off, sets a 15000 ms screen timeout and brightness 25, and marks
        // the save mode as running.
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertEquals(25, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        PreferenceStore store = new PreferenceStore(app);
        assertEquals("true", store.getValue("SAVE_IS_RUNNING"));
        store.close();
    }

    @Test
    public void theModeRunsOnceADischargeAndOnlyWithAutoRunOn() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        set("SAVE_MODE_WILL_RUN", "2");
        driver.battery(25, 0);
        driver.battery(20, 0);
        assertFalse(wifi.isWifiEnabled());

        wifi.setWifiEnabled(true);
        driver.battery(21, 0);
        // Falling again within the same discharge, from 21 to 19, does not run the mode a second
        // time, so the Wi-Fi turned back on stays on.
        driver.battery(19, 0);
        assertTrue(wifi.isWifiEnabled());

        set("AUTO_RUN_BATTERY_SAVE", "false");
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        driver.battery(30, BATTERY_PLUGGED_AC);
        // A plug-in then an unplug starts a new discharge, so the mode could run again; with
        // auto-run off only the reminder appears.
        driver.battery(30, 0);
        driver.battery(20, 0);
        assertEquals("SAVE_BATTERY", reminder(109));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void highRamUseRemindsAndTheRamWidgetIsKeptCurrent() {
        useRam(50);
        driver.battery(60, 0);
        // At 50% use a reading still updates the RAM widget but posts no memory reminder.
        assertEquals("COM_UPDATE_WIDGET", lastBroadcast());
        assertNull(reminder(107));
        useRam(85);
        driver.battery(59, 0);
        // At 85% use the next reading posts MEMORY_HIGHT under id 107.
        assertEquals("MEMORY_HIGHT", reminder(107));
    }

    @Test
    @Config(shadows = ShadowRunningApps.class)
    public void turningTheScreenOffStopsTheAppsNotInTheWhitelistWhenAskedTo() {
        PreferenceStore store = new PreferenceStore(app);
        // "com.kept" is added to the whitelist the service reads.
        store.addPackage("com.kept");
        store.close();
        // Three processes with one service each, at pids 1, 2 and 3.
        ShadowRunningApps.run(app, "com.other", "com.kept", "mr.battery.dr:monitor");

        set("SKILL_WHEN_TURN_OFF", "false");
        driver.send(new Intent(Intent.ACTION_SCREEN_OFF));
        // With the option off, turning the screen off stops nothing.
        assertEquals(Arrays.asList("com.other", "com.kept", "mr.battery.dr:monitor"), ShadowRunningApps.running(app));

        set("SKILL_WHEN_TURN_OFF", "true");
        driver.send(new Intent(Intent.ACTION_SCREEN_OFF));
        // With it on, only com.other is stopped; the whitelisted package and the
        // mr.battery.dr:monitor process keep running.
        assertEquals(Arrays.asList("com.kept", "mr.battery.dr:monitor"), ShadowRunningApps.running(app));
    }
}
