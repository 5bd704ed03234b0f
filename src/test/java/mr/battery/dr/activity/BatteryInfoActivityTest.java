/*
 * Tests the battery and CPU info screen under Robolectric. Before each test, the CpuFiles helper
 * is given a four-core CPU clocked from 300 to 1900 MHz and running at 1200 MHz, a thermal zone at
 * 45 °C, and a proc/stat line. The battery helper sends a sticky ACTION_BATTERY_CHANGED broadcast
 * and idles the main looper, so a screen that is already open receives it at once, and one opened
 * later receives it when it registers. Checks that wait on the animated wheels or on the periodic
 * CPU refresh poll through until. close finishes the activity, closes the CPU files and resets the
 * static ThemeColors.batteryCapacity that one test sets.
 */
package mr.battery.dr.activity;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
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

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.CpuFiles;
import mr.battery.dr.util.ProgressWheel;
import mr.battery.dr.util.ThemeColors;

import static android.os.BatteryManager.BATTERY_STATUS_DISCHARGING;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatteryInfoActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private CpuFiles cpu;
    /**
     * Kept in a field so text, textColor and degrees can read its views and close can finish it.
     */
    private BatteryInfoActivity activity;

    @Before
    public void fourCoresAt45Degrees() throws Exception {
        cpu = new CpuFiles();
        // The model label drops the trailing " rev 1", so this line shows as "Qualcomm MSM8998".
        cpu.set("proc/cpuinfo", "processor\t: 0\nHardware\t: Qualcomm MSM8998 rev 1\n");
        for (int core = 0; core < 4; core++) {
            cpu.set("sys/devices/system/cpu/cpu" + core + "/cpufreq/cpuinfo_min_freq", "300000");
            cpu.set("sys/devices/system/cpu/cpu" + core + "/cpufreq/cpuinfo_max_freq", "1900000");
            cpu.set("sys/devices/system/cpu/cpu" + core + "/cpufreq/scaling_cur_freq", "1200000");
        }
        cpu.set("sys/class/thermal/thermal_zone0/type", "cpu-thermal");
        // The temperature is written in thousandths of a degree: 45000 shows as 45 °C, or 113.0°F
        // (45 * 9 / 5 + 32) in the Fahrenheit test.
        cpu.set("sys/class/thermal/thermal_zone0/temp", "45000");
        // With the line the refresh test writes later, the counters move by 50, 35 and 15, so 85
        // of 100 ticks are busy, giving the expected "85.0%".
        cpu.set("proc/stat", "cpu  1000 0 1000 8000 0 0 0 0\n");
    }

    @After
    public void close() {
        if (activity != null) activity.finish();
        cpu.close();
        // batteryCapacity is static, so without this reset the 3000 mAh set by one test would leak
        // into the next.
        ThemeColors.batteryCapacity = 0;
    }

    /**
     * Temperature is in tenths of a degree (250 is 25.0 °C), and the scale is fixed at 100 so
     * level is the percentage directly.
     */
    private void battery(int level, int tenths, int millivolts, int plugged, int status) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenths).putExtra(BatteryManager.EXTRA_VOLTAGE, millivolts)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion").putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD));
        // Runs the receivers on the main thread, so the labels are updated once this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BatteryInfoActivity open() {
        return activity = Robolectric.buildActivity(BatteryInfoActivity.class).setup().get();
    }

    /** Lets the screen's tasks run (each step may send a broadcast) until the condition holds. */
    private void until(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds. The real sleep lets background threads
        // advance, and idle runs whatever they posted to the main looper. The final assertion
        // fails the test if the condition never holds.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int textColor(int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    /** The degrees a wheel shows. */
    private int degrees(int id) {
        try {
            // Reads the wheel's private progress field by reflection. A missing field becomes an
            // AssertionError, so the test fails instead of throwing a checked exception.
            Field progress = ProgressWheel.class.getDeclaredField("progress");
            progress.setAccessible(true);
            return progress.getInt(activity.findViewById(id));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void batteryWheelAndLabelFollowTheLevelOrangeBelow30() throws Exception {
        battery(20, 250, 4123, 0, BATTERY_STATUS_DISCHARGING);
        open();
        // A level of 20 is below 30, so the label starts deep orange.
        assertEquals(app.getColor(R.color.color_deep_orange), textColor(R.id.tv_battery_info));

        // the first sweep, still running or not, ends on the new level too
        battery(80, 250, 4123, 0, BATTERY_STATUS_DISCHARGING);
        // 80% of a 360-degree wheel is 288 degrees.
        until(() -> text(R.id.tv_battery_info).equals(" 80%") && degrees(R.id.progress_battery_info) == 288);
        assertEquals(app.getColor(R.color.color_tv_battery_normal), textColor(R.id.tv_battery_info));
    }

    @Test
    public void temperatureInCelsiusTurnsOrangeAbove50Degrees() throws Exception {
        battery(57, 500, 4123, 0, BATTERY_STATUS_DISCHARGING);
        open();
        // 500 tenths is 50.0 °C, which is not above 50, so the label starts blue.
        assertEquals(app.getColor(R.color.color_blue_1), textColor(R.id.tv_tem));

        // once the first sweep is over, the label shows the reading itself
        until(() -> {
            // The reading is sent in every round, so some broadcast always comes after the sweep
            // ends, whenever that happens.
            battery(57, 505, 4123, 0, BATTERY_STATUS_DISCHARGING);
            return text(R.id.tv_tem).equals("50.5°C");
        });
        assertEquals(app.getColor(R.color.color_deep_orange), textColor(R.id.tv_tem));
    }

    @Test
    public void temperaturesInFahrenheitWhenTempUnitIs2() throws Exception {
        PreferenceStore store = new PreferenceStore(app);
        // The unit is stored before the screen opens, so it is read on creation: the 25.0 °C
        // battery reading shows as 77.0°F and the 45 °C CPU as 113.0°F.
        store.setValue("TEMP_UNIT", "2");
        store.close();
        battery(57, 250, 4123, 0, BATTERY_STATUS_DISCHARGING);
        open();
        until(() -> {
            battery(57, 250, 4123, 0, BATTERY_STATUS_DISCHARGING);
            return text(R.id.tv_tem).equals("77.0°F") && text(R.id.tv_tem_cpu).equals("113.0°F");
        });
    }

    @Test
    public void showsVoltageInVoltsAndTechnology() {
        battery(57, 250, 4123, 0, BATTERY_STATUS_DISCHARGING);
        open();
        // 4123 mV is shown in volts with one decimal.
        assertEquals("4.1V", text(R.id.tv_voltage));
        assertEquals("Li-ion", text(R.id.tv_battery_type));
        assertEquals("Good", text(R.id.tv_health));

        // a reading already in volts is shown as it is
        battery(57, 250, 4, 0, BATTERY_STATUS_DISCHARGING);
        assertEquals(" 4V", text(R.id.tv_voltage));
    }

    @Test
    public void showsStatusUnpluggedAcUsbAndFull() {
        battery(57, 250, 4123, 0, BATTERY_STATUS_DISCHARGING);
        open();
        // With nothing plugged in, the charger label reads "Not charging".
        assertEquals("Discharging", text(R.id.tv_battery_status));
        assertEquals("Not charging", text(R.id.tv_charging_status));

        battery(57, 250, 4123, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("Charging", text(R.id.tv_battery_status));
        assertEquals("AC charger", text(R.id.tv_charging_status));

        battery(57, 250, 4123, BatteryManager.BATTERY_PLUGGED_USB, BatteryManager.BATTERY_STATUS_CHARGING);
        assertEquals("Charging", text(R.id.tv_battery_status));
        assertEquals("USB", text(R.id.tv_charging_status));

        // When the battery is full, the charger label reads "Not charging" even though AC is
        // plugged in.
        battery(100, 250, 4123, BatteryManager.BATTERY_PLUGGED_AC, BatteryManager.BATTERY_STATUS_FULL);
        assertEquals("Full", text(R.id.tv_battery_status));
        assertEquals("Not charging", text(R.id.tv_charging_status));
    }

    @Test
    public void showsCurrentAndMaximumCapacity() {
        ThemeColors.batteryCapacity = 3000;
        battery(57, 250, 4123, 0, BATTERY_STATUS_DISCHARGING);
        open();
        // 57% of 3000 mAh is 1710 mAh.
        assertEquals(" 1710mAh", text(R.id.tv_current_power));
        assertEquals(" 3000mAh", text(R.id.tv_max_power));
    }

    @Test
    public void showsCpuModelCoresAndClockRange() {
        open();
        assertEquals("Qualcomm MSM8998", text(R.id.tv_model));
        assertEquals(" 4", text(R.id.tv_cores));
        // The frequency files hold kHz: 300000 shows as 300 MHz.
        assertEquals("300 MHz - 1900 MHz", text(R.id.tv_clock_range));
    }

    @Test
    public void aOneWordCpuModelIsShownWhole() throws Exception {
        // This Hardware value has no suffix after it, so nothing is cut from it.
        cpu.set("proc/cpuinfo", "Hardware\t: MT6765\n");
        open();
        assertEquals("MT6765", text(R.id.tv_model));
    }

    @Test
    public void cpuTemperatureLoadAndClocksAreRefreshedWhileShown() throws Exception {
        open();
        // Waits for the first refresh before changing any files, so the later values can only come
        // from a refresh that follows.
        until(() -> text(R.id.tv_cpu0).equals("1200 MHz"));
        assertEquals(app.getColor(R.color.color_blue_1), textColor(R.id.tv_tem_cpu));

        // 65000 is 65.0 °C, above the threshold at which the CPU temperature turns deep orange.
        cpu.set("sys/class/thermal/thermal_zone0/temp", "65000");
        cpu.set("sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "1800000");
        cpu.set("proc/stat", "cpu  1050 0 1035 8015 0 0 0 0\n");
        until(() -> text(R.id.tv_tem_cpu).equals("65.0°C") && text(R.id.tv_cpu_info).equals("85.0%"));
        assertEquals("1800 MHz", text(R.id.tv_cpu0));
        assertEquals(app.getColor(R.color.color_deep_orange), textColor(R.id.tv_tem_cpu));
        assertEquals(app.getColor(R.color.color_deep_orange), textColor(R.id.tv_cpu_info));
    }

    @Test
    public void aScreenDestroyedWithoutFinishingStopsRefreshing() throws Exception {
        // The controller is kept so the screen can be stepped through pause, stop and destroy
        // without calling finish.
        ActivityController<BatteryInfoActivity> controller = Robolectric.buildActivity(BatteryInfoActivity.class).setup();
        activity = controller.get();
        until(() -> text(R.id.tv_cpu0).equals("1200 MHz"));
        // as on a rotation
        controller.pause().stop().destroy();
        cpu.set("sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "1800000");
        // About two seconds in which a still-running refresh would pick up 1800 MHz; the label
        // staying at 1200 MHz shows it stopped.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1200 MHz", text(R.id.tv_cpu0));
    }

    @Test
    public void perCoreClockRowsExpandAndCollapse() {
        open();
        View toggle = activity.findViewById(R.id.ll_current_clock_btn);
        ImageView icon = activity.findViewById(R.id.img_current_clock_btn);

        // With four cores, the first click shows rows 2 and 4, leaves row 6 hidden, and flips the
        // icon to the up arrow; a second click hides them again.
        toggle.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_current_clock_2).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_current_clock_4).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_current_clock_6).getVisibility());
        assertEquals(R.drawable.viewe_up_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());

        toggle.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.ll_current_clock_2).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_current_clock_4).getVisibility());
        assertEquals(R.drawable.view_down_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void saveBatteryAndCoolDownOpenTheirScreensAndBackLeaves() throws Exception {
        open().findViewById(R.id.btn_save_battery).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees the
        // cool-down intent.
        assertEquals(BatterySaverActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.btn_cool_down).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoolDownCPUActivity.class.getName(), started.getComponent().getClassName());
        // The default here is true, so reading false shows the screen put KILL as false.
        assertFalse(started.getBooleanExtra("KILL", true));

        // back waits for the CPU temperature wheel's first sweep
        until(() -> {
            // The click sits inside the loop so back is tried again each round until the screen
            // finishes.
            activity.findViewById(R.id.icon_back).performClick();
            return activity.isFinishing();
        });
    }
}
