/*
 * Exercises the main screen's cards, wheels, quick toggles and panels inside ActivityQC on a
 * stubbed device. CpuFiles supplies the CPU temperature, ShadowStatFs the storage, the
 * ActivityManager shadow the free memory and ShadowRunningApps the running processes. start() sets
 * the running apps and free memory, builds the activity, then advances the looper 5 s so the
 * delayed work has run. battery() then feeds a battery broadcast. Values read at creation must be
 * set before start(); the temperature unit is also read again on resume.
 */
package mr.battery.dr;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.time.Duration;

import mr.battery.dr.activity.CleanRAMActivity;
import mr.battery.dr.activity.FastChargeActivity;
import mr.battery.dr.activity.ShadowRunningApps;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.CpuFiles;
import mr.battery.dr.util.GaugeView;
import mr.battery.dr.util.ThemeColors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRunningApps.class)
public class MainFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore store = new PreferenceStore(app);
    /**
     * Fake thermal files for the CPU card, created in setUp and closed in tearDown after each
     * test.
     */
    private CpuFiles cpu;
    private ActivityController<ActivityQC> controller;
    private ActivityQC activity;

    @Before
    public void setUp() throws IOException {
        cpu = new CpuFiles();
        // Zone 0 is typed cpu and reads 42000, which the CPU card shows as 42°C, so the file holds
        // thousandths of a degree.
        cpu.set("sys/class/thermal/thermal_zone0/type", "cpu");
        cpu.set("sys/class/thermal/thermal_zone0/temp", "42000");
        // storage: 100 blocks, 25 of them free
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 25, 25);
        // Keeps the what's-new panel closed; the what's-new test sets "NULL" itself.
        store.setValue("NEW_VALUE_7", "true");
        // a new process: no optimize has run yet (the static outlives other tests' activities)
        ThemeColors.problemFixed = false;
    }

    @After
    public void tearDown() {
        cpu.close();
        store.close();
    }

    private static void idle(long ms) {
        // idleFor moves the main looper's clock forward by ms and runs every task due in that
        // span, so delayed posts fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the drawer on the main screen, with these apps running, and lets its timers and wheels run. */
    private void start(String... running) {
        // Running apps and free memory are set before the activity is built, since the screen
        // reads them as it opens. Free memory is half the total, so the RAM card starts at 50%.
        ShadowRunningApps.run(app, running);
        freeMemory(totalMemoryMb() / 2);
        controller = Robolectric.buildActivity(ActivityQC.class).setup();
        activity = controller.get();
        // Five seconds cover the 4 s delay before the wheels start, noted in the leave-early test.
        idle(5000);
    }

    /** The phone's memory, which the RAM card reads from /proc/meminfo. */
    private static long totalMemoryMb() {
        // The first line is "MemTotal:" followed by the size in kB; the split takes that number
        // and /1024 gives MB, for example 16384000 kB → 16000 MB. Reading the same file the RAM
        // card reads keeps the test's total equal to the card's.
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            return Long.parseLong(reader.readLine().split("\\s+")[1]) / 1024;
        } catch (IOException e) {
            // An unreadable file fails the test at once, and callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    private void freeMemory(long mb) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // mb << 20 is mb × 1,048,576 bytes, computed on a long: 4000 MB → 4,194,304,000 bytes,
        // beyond int range.
        memory.availMem = mb << 20;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    private void battery(int level, int plugged) {
        // Temperature 312 is in tenths of a degree, giving 31.2°C, and voltage 4123 is in
        // millivolts, giving 4.1 V to one decimal.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // 100 ms of looper time let the receiver run and the cards update before the asserts read
        // them.
        idle(100);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Registers the package with the shadow PackageManager, with an ApplicationInfo under the
        // same name, so the scan finds it as an installed app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void batteryCardAndWheelsShowTheBatteryBroadcastAndTheDevice() {
        start();
        battery(75, 0);

        assertEquals("75%", text(R.id.tv_battery_percent));
        // 12 minutes a percent on battery: 900 minutes
        assertEquals("15", text(R.id.tv_time_h));
        assertEquals("00", text(R.id.tv_time_m));
        assertEquals("31.2°C", text(R.id.tv_battery_temp_value));
        assertEquals("4.1 V", text(R.id.tv_battery_von_value));
        // 75% of the capacity the drawer read from the framework's power profile (1000 mAh here)
        assertEquals("750 mAh", text(R.id.tv_battery_cap_value));
        // Free memory is half the total, so 50% is used. Storage has 25 of 100 blocks free, so 75%
        // is used. Zone 0's 42000 shows as 42°C.
        assertEquals("50%", text(R.id.tv_ram_info));
        assertEquals("75%", text(R.id.tv_storage_info));
        assertEquals("42°C", text(R.id.tv_cpu_info));

        // Fahrenheit, read again on resume; on AC the time left is the time to full, 1.5 minutes a percent
        store.setValue("TEMP_UNIT", "2");
        // Pause and resume make the screen read TEMP_UNIT again, where "2" selects Fahrenheit.
        controller.pause().resume();
        battery(75, BatteryManager.BATTERY_PLUGGED_AC);
        // 31.2 × 9/5 + 32 = 88.16, shown as 88.2°F. The CPU's 42°C gives 107.6, shown as 107°F, so
        // the CPU value is cut to a whole degree, not rounded.
        assertEquals("88.2°F", text(R.id.tv_battery_temp_value));
        assertEquals("107°F", text(R.id.tv_cpu_info));
        assertEquals("00", text(R.id.tv_time_h));
        assertEquals("39", text(R.id.tv_time_m));
        // The label reads charging_left while on AC and switches back to time_left once the next
        // broadcast reports no plug.
        assertEquals(activity.getString(R.string.charging_left), text(R.id.tv_time_left_text));
        battery(75, 0);
        assertEquals(activity.getString(R.string.time_left), text(R.id.tv_time_left_text));
    }

    @Test
    public void leavingBeforeTheWheelsStartLeavesNothingToRunOnTheClosedScreen() {
        controller = Robolectric.buildActivity(ActivityQC.class).setup();
        // The screen is destroyed before the 4 s wheel start. The idle then runs any delayed work
        // still queued, so the test fails only if that work throws against the destroyed screen.
        controller.pause().stop().destroy();
        // the wheels would have started 4 s after opening
        idle(5000);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theGaugeDrawsTicksUpToItsValueInTheProgressColourAndTheRestInTheDimColour() {
        // Drawn straight into a bitmap under native graphics mode, so the pixel colours are real.
        GaugeView gauge = new GaugeView(app);
        // layout gives the gauge a 300 × 300 frame without any parent view.
        gauge.layout(0, 0, 300, 300);
        gauge.setTargetValue(25);
        gauge.setScaleProgressColor(Color.RED);
        gauge.setScaleProgressDimColor(Color.BLUE);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        gauge.draw(new Canvas(bitmap));
        // tick 0 at the top, tick 50 at the bottom
        assertEquals(Color.RED, bitmap.getPixel(150, 12));
        assertEquals(Color.BLUE, bitmap.getPixel(150, 288));
    }

    @Test
    public void scanCountsTheAppsAndOptimizeClearsTheIssuesAndReplaysTheWheels() {
        install("com.game");
        install("com.chat");
        // Three processes from two installed packages: com.game and com.game:push count as one
        // app, so the screen reports 2+ issues.
        start("com.game", "com.game:push", "com.chat");

        View issues = activity.findViewById(R.id.layout_power_issue);
        assertEquals(View.VISIBLE, issues.getVisibility());
        assertEquals("2+ " + activity.getString(R.string.power_issue), text(R.id.tv_power_issue));
        assertEquals(activity.getString(R.string.lp_resolve_btn_txt), text(R.id.tv_optimize));

        // Optimize must start FastChargeActivity for a result with request code 0, OPTIMIZE=true
        // and KILL=false. The click time in ms is stored under NEW_VALUE_6 and checked to be less
        // than a second old.
        activity.findViewById(R.id.btn_optimize).performClick();
        ShadowActivity.IntentForResult optimize = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FastChargeActivity.class.getName(), optimize.intent.getComponent().getClassName());
        assertEquals(0, optimize.requestCode);
        assertTrue(optimize.intent.getBooleanExtra("OPTIMIZE", false));
        assertFalse(optimize.intent.getBooleanExtra("KILL", true));
        assertTrue(System.currentTimeMillis() - Long.parseLong(store.getValue("NEW_VALUE_6")) < 1000);

        // cancelled: nothing changes
        shadowOf(activity).receiveResult(optimize.intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, issues.getVisibility());

        // Free memory falls to a quarter of the total before the OK result, so the replayed wheels
        // settle on 75% used.
        freeMemory(totalMemoryMb() / 4);
        shadowOf(activity).receiveResult(optimize.intent, Activity.RESULT_OK, null);
        // OK hides the issues at once as INVISIBLE, which keeps their space. The RAM text still
        // reads 50% until a second of replay shows 75%.
        assertEquals(View.INVISIBLE, issues.getVisibility());
        assertEquals("50%", text(R.id.tv_ram_info));
        idle(1000);
        assertEquals("75%", text(R.id.tv_ram_info));
    }

    @Test
    public void theCardsOpenTheirCleanersAndADoneCleanerReplaysTheWheels() {
        install("com.game");
        start("com.game");

        activity.findViewById(R.id.fl_ram_info).performClick();
        // The RAM card opens CleanRAMActivity for a result with request code 1, unlike optimize's
        // 0.
        ShadowActivity.IntentForResult clean = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CleanRAMActivity.class.getName(), clean.intent.getComponent().getClassName());
        assertEquals(1, clean.requestCode);

        freeMemory(totalMemoryMb() / 4);
        // After the cleaner's OK, one second of replay shows the new 75%, while the power issues
        // keep showing.
        shadowOf(activity).receiveResult(clean.intent, Activity.RESULT_OK, null);
        idle(1000);
        assertEquals("75%", text(R.id.tv_ram_info));
        // the issues stay until optimize
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_power_issue).getVisibility());
    }

    private int tint(int image) {
        // Returns 1 when the image carries the accent colour as a SRC_ATOP filter, the "on" look,
        // and 0 otherwise. It is an int so it fits the int tables below; PorterDuffColorFilter
        // equality compares colour and mode.
        PorterDuffColorFilter on = new PorterDuffColorFilter(ThemeColors.accentColor, PorterDuff.Mode.SRC_ATOP);
        return on.equals(((ImageView) activity.findViewById(image)).getColorFilter()) ? 1 : 0;
    }

    private int icon(int image) {
        // The resource id the image's drawable was created from, as recorded by the drawable
        // shadow.
        return shadowOf(((ImageView) activity.findViewById(image)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private int system(String name) {
        // Returns -1 when the setting is unset, so a toggle that never wrote the setting fails the
        // equality checks.
        return Settings.System.getInt(app.getContentResolver(), name, -1);
    }

    @Test
    public void eachQuickToggleSwitchesItsSettingAndItsIcon() {
        start();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on first, so the first click must turn it off and drop the tint.
        wifi.setWifiEnabled(true);
        click(R.id.button_wifi);
        assertFalse(wifi.isWifiEnabled());
        assertEquals(0, tint(R.id.image_wifi));
        click(R.id.button_wifi);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(1, tint(R.id.image_wifi));

        // sound: normal, silent, vibrate, normal
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Each row holds the ringer mode after one more click, the icon id it must show and its
        // tint flag. Starting from normal, the clicks step through silent, vibrate and back to
        // normal.
        int[][] sound = {{AudioManager.RINGER_MODE_SILENT, R.drawable.ic_silent, 0},
                {AudioManager.RINGER_MODE_VIBRATE, R.drawable.ic_vibration, 1},
                {AudioManager.RINGER_MODE_NORMAL, R.drawable.ic_volume_on, 1}};
        for (int[] step : sound) {
            click(R.id.button_sound);
            assertEquals(step[0], audio.getRingerMode());
            assertEquals(step[1], icon(R.id.image_sound));
            assertEquals(step[2], tint(R.id.image_sound));
        }

        // timeout: an odd value starts the cycle at 15 s
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 20000);
        // Each row holds the timeout in ms after one more click and its icon; after 30 minutes the
        // next click wraps to 15 s.
        int[][] timeouts = {{15000, R.drawable.timeout_15s}, {30000, R.drawable.timeout_30s}, {60000, R.drawable.timeout_1m},
                {120000, R.drawable.timeout_2m}, {300000, R.drawable.timeout_5m}, {600000, R.drawable.timeout_10m},
                {1800000, R.drawable.timeout_30m}, {15000, R.drawable.timeout_15s}};
        for (int[] step : timeouts) {
            click(R.id.button_lock_screen);
            assertEquals(step[0], system(Settings.System.SCREEN_OFF_TIMEOUT));
            assertEquals(step[1], icon(R.id.image_lock_screen));
        }

        // The starting state is read first, so the check holds whichever state the shadow adapter
        // begins in; master sync is checked the same way.
        boolean bluetooth = android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled();
        click(R.id.button_bluetooth);
        assertEquals(!bluetooth, android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(bluetooth ? 0 : 1, tint(R.id.image_bluetooth));

        boolean sync = android.content.ContentResolver.getMasterSyncAutomatically();
        click(R.id.button_sync);
        assertEquals(!sync, android.content.ContentResolver.getMasterSyncAutomatically());
        assertEquals(sync ? 0 : 1, tint(R.id.image_sync));

        // Brightness starts in manual mode, so one click must set automatic with its icon and the
        // next must restore manual.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        click(R.id.button_brightness);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(R.drawable.ic_brightness_auto, icon(R.id.image_brightness));
        click(R.id.button_brightness);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, system(Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(R.drawable.ic_brightness, icon(R.id.image_brightness));

        // Rotation starts off, so the click must set it to 1 and tint the icon.
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        click(R.id.button_rotate);
        assertEquals(1, system(Settings.System.ACCELEROMETER_ROTATION));
        assertEquals(1, tint(R.id.image_rotate));

        // data, GPS and airplane mode: their system screens
        String[][] screens = {{"button_data", Settings.ACTION_DATA_ROAMING_SETTINGS},
                {"button_gps", Settings.ACTION_LOCATION_SOURCE_SETTINGS}, {"button_air", Settings.ACTION_AIRPLANE_MODE_SETTINGS}};
        for (String[] screen : screens) {
            // Ids are looked up by name at run time; each click must start the system settings
            // screen with the listed action.
            click(activity.getResources().getIdentifier(screen[0], "id", activity.getPackageName()));
            assertEquals(screen[1], shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void theChargingStagesShowTheirTips() {
        start();
        int[][] tips = {{R.id.ll_btn_charging_tip, R.string.charging_tip_1}, {R.id.quick_chaging, R.string.charging_tip_2},
                {R.id.full_charging, R.string.charging_tip_3}, {R.id.trickle_charging, R.string.charging_tip_4}};
        for (int[] tip : tips) {
            // Each stage's dialog is dismissed before the next stage is clicked, so only one tip
            // dialog is open at a time.
            click(tip[0]);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(tip[1]), shadowOf(dialog).getMessage().toString());
            dialog.dismiss();
        }
    }

    @Test
    public void whatsNewShowsUntilItIsClosedAndBackHidesItForNow() {
        // "NULL" makes the what's-new panel show when the screen opens.
        store.setValue("NEW_VALUE_7", "NULL");
        start();
        View whatsNew = activity.findViewById(R.id.layout_what_new);
        assertEquals(View.VISIBLE, whatsNew.getVisibility());
        // Back while the panel shows only hides it and does not exit.
        activity.onBackPressed();
        assertEquals(View.GONE, whatsNew.getVisibility());
        assertFalse(activity.isFinishing());

        // A fresh activity shows the panel again, so back saved nothing.
        start();
        whatsNew = activity.findViewById(R.id.layout_what_new);
        assertEquals(View.VISIBLE, whatsNew.getVisibility());
        // btn_close hides the panel and saves that, so the third start keeps it hidden.
        click(R.id.btn_close);
        assertEquals(View.GONE, whatsNew.getVisibility());

        start();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_what_new).getVisibility());

        // "turn on now" also turns smart charge on
        store.setValue("NEW_VALUE_7", "NULL");
        // NEW_VALUE_3 starts at "false", so a later "true" can only come from the btn_open_now
        // click.
        store.setValue("NEW_VALUE_3", "false");
        start();
        click(R.id.btn_open_now);
        assertEquals(View.GONE, activity.findViewById(R.id.layout_what_new).getVisibility());
        // btn_open_now writes "true" under both keys: the panel's flag and smart charge.
        assertEquals("true", store.getValue("NEW_VALUE_7"));
        assertEquals("true", store.getValue("NEW_VALUE_3"));
    }
}
