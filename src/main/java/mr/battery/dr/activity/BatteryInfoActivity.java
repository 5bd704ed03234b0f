/*
 * Shows a battery and CPU dashboard: the sticky battery-changed broadcast fills the battery text
 * fields and sets targets for two ProgressWheel gauges, while CpuTemperature supplies model,
 * cores, clock range, temperature and load for two more. Gauge motion comes from AsyncTask sweeps
 * on the thread pool, each stepping an angle field up past its target and back down while
 * publishing a text label to the UI thread. The receiver and the sweeps share the angle, target
 * and sweeping fields, so a broadcast writes a gauge's angle directly only when neither battery
 * sweep is running. The order is onCreate reading the unit preference, building views, theming and
 * starting the CPU sweeps; onStart then registering the receiver; and the end of the CPU
 * temperature sweep starting a one-second polling task that runs until finish or onDestroy cancels
 * it or an error ends it. When PurchaseManager allows, a banner and an interstitial are loaded,
 * and a loaded interstitial is shown before the saver screen opens.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import mr.battery.dr.AdEventListener;
import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.CpuTemperature;
import mr.battery.dr.util.ProgressWheel;
import mr.battery.dr.util.PurchaseManager;
import mr.battery.dr.util.ThemeColors;

/**
 * Each task below is a non-static inner class, so it reads and writes this activity's fields
 * directly; that shared state is how the receiver, the sweeps and the poller coordinate without
 * passing values to each other.
 */
public class BatteryInfoActivity extends Activity {

    /**
     * Step delay for the gauge sweeps: the climb past a target sleeps a quarter of it (5 ms per
     * degree) and the settle back down sleeps the full 20 ms per degree.
     */
    private static final int ANIMATION_INTERVAL_MS = 20;
    /**
     * Sleep between two LiveStatsTask reads of CPU load, temperature and clock values.
     */
    private static final int CPU_POLL_INTERVAL_MS  = 1000;

    private FrameLayout    backButtonLayout;
    private TextView       batteryPercentText;
    private TextView       tempText;
    private TextView       cpuTempText;
    private TextView       cpuInfoText;
    private TextView       voltageText;
    private TextView       healthText;
    private TextView       batteryTypeText;
    private TextView       currentPowerText;
    private TextView       maxPowerText;
    private TextView       chargeCountText;
    private TextView       batteryStatusText;
    private TextView       chargingStatusText;
    private TextView       saveBatteryButton;
    private TextView       coolDownButton;
    private FrameLayout    chargeCountLayout;
    private ProgressWheel  batteryWheel;
    private ProgressWheel  tempWheel;
    private ProgressWheel  cpuTempWheel;
    private ProgressWheel  cpuWheel;
    /**
     * Built once in loadStaticInfo and started from CpuTempSweepTask.onPostExecute; an AsyncTask
     * can execute only once, so polling again after a cancel would need a new instance.
     */
    private LiveStatsTask  cpuInfoTask;
    private PreferenceStore preferences;
    private ScrollView     scrollView;
    private ImageView      batteryTitleIcon;
    private ImageView      cpuTitleIcon;
    private TextView       batteryTitleText;
    private TextView       cpuTitleText;
    private int            iconBackgroundRes;
    /**
     * Angles in degrees currently drawn on each wheel, 360 being a full circle; the sweep tasks
     * move them one degree per step, while the receiver and the poller set them outright.
     */
    private int            batteryAngle    = 0;
    private int            tempAngle       = 0;
    private int            cpuAngle        = 0;
    private int            cpuTempAngle    = 0;
    /**
     * Angles each gauge should come to rest on; the sweep loops reread these on every step, so a
     * newer broadcast arriving mid-sweep moves the stopping point.
     */
    private int            batteryTargetAngle = 0;
    private double         tempTargetAngle    = 0;
    private double         cpuTempTargetAngle = 0;
    private double         cpuTargetAngle     = 0;
    private TextView       modelText;
    private TextView       coresText;
    private TextView       clockRangeText;
    private TextView       cpu0Text, cpu1Text, cpu2Text, cpu3Text;
    private TextView       cpu4Text, cpu5Text, cpu6Text, cpu7Text;
    private FrameLayout    clockToggleLayout;
    private ImageView      clockToggleIcon;
    private LinearLayout   clockRow2, clockRow4, clockRow6, clockRow8;
    /**
     * Number of per-core clock rows the toggle may reveal, replaced by the core count in
     * loadStaticInfo; 8 holds only until that call.
     */
    private int            clockRowCount  = 8;
    /**
     * True while the extra clock rows are shown; the toggle click flips it.
     */
    private boolean        clockExpanded  = false;
    private AdView         adView;
    private FrameLayout    adContainer;
    private InterstitialAd interstitialAd;

    private float cpuTemp;
    private float cpuLoad;
    private int   batteryLevel  = 0;
    private int   temperatureRaw;
    private int   voltageRaw;
    private int   plugType      = 0;
    /**
     * Capacity figure read once from ThemeColors when the activity is constructed and shown with
     * R.string.battery_capacity_unit; the receiver scales it by the battery level.
     */
    private int   batteryCapacity = (int) ThemeColors.batteryCapacity;
    private String technology;
    /**
     * Set by the interstitial listener once an ad loads and cleared by the save-battery tap that
     * uses it.
     */
    private boolean adReady    = false;
    /**
     * True when the TEMP_UNIT preference parses to 1, otherwise Fahrenheit; it picks both the
     * gauge scale (a full circle is 100 °C or 212 °F) and the label format.
     */
    private boolean useCelsius = true;
    /**
     * Only the first battery broadcast animates the battery and temperature wheels from zero;
     * later ones, even after a stop and restart, jump straight to the value.
     */
    private boolean initialSweep  = true;
    /**
     * Written by the sweep tasks on their background threads; while one is true, the receiver and
     * loadStaticInfo leave that wheel to the running sweep, and onBackPressed also checks the CPU
     * temperature flag.
     */
    private boolean batterySweeping = false;
    private boolean tempSweeping    = false;
    private boolean cpuTempSweeping = false;
    private boolean cpuSweeping     = false;

    // ── Battery broadcast receiver ────────────────────────────────────────────

    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // Runs on the main thread for each battery broadcast, the first arriving as soon as
        // onStart registers, because this broadcast is sticky. It refreshes every battery text and
        // colour and either starts the gauge animation or sets the gauges directly.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stops handling once no application context is reachable.
            if (context == null || getApplicationContext() == null) return;

            batteryLevel    = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            plugType        = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            temperatureRaw  = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            voltageRaw      = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            // The technology string is shown as given; a null value leaves the type field blank,
            // as TextView treats null text as empty.
            technology      = intent.getExtras().getString(BatteryManager.EXTRA_TECHNOLOGY);

            // Kept apart from plugType because a full battery overrides the charging texts chosen
            // further down.
            boolean isFull  = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                                    == BatteryManager.BATTERY_STATUS_FULL;

            // Readings above 100 are taken as millivolts and shown in volts with one decimal, so
            // 4123 becomes 4.1; smaller readings are printed as they are, padded to two places.
            if (voltageRaw > 100) {
                voltageText.setText(String.format("%.1f", voltageRaw / 1000f)
                        + getString(R.string.voltage_unit));
            } else {
                voltageText.setText(String.format("%2d", voltageRaw)
                        + getString(R.string.voltage_unit));
            }

            batteryTypeText.setText(technology);
            // Health codes not listed here, and a missing extra, fall to the unknown text.
            switch (intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN)) {
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    healthText.setText(R.string.health_good);
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    healthText.setText(R.string.health_overheat);
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    healthText.setText(R.string.health_dead);
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    healthText.setText(R.string.health_over_voltage);
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    healthText.setText(R.string.health_failure);
                    break;
                case BatteryManager.BATTERY_HEALTH_COLD:
                    healthText.setText(R.string.health_cold);
                    break;
                default:
                    healthText.setText(R.string.health_unknown);
            }

            // Integer maths: level 57 gives 57 * 360 / 100 = 20520 / 100 = 205 degrees, which the
            // label turns back into round(205 / 360 * 100) = 57%.
            batteryTargetAngle = batteryLevel * 360 / 100;

            // Temperature extras are tenths of a degree Celsius and a full circle is 1000 tenths
            // (100 °C): 325 gives 325 * 360 / 1000 = 117 degrees after integer division. In
            // Fahrenheit, 1.8 * 325 + 320 = 905 tenths (90.5 °F), scaled against 2120 tenths (212
            // °F), gives about 153.7 degrees.
            if (useCelsius) {
                tempTargetAngle = temperatureRaw * 360 / 1000;
            } else {
                double fahrenheit = 1.8 * temperatureRaw + 320;
                tempTargetAngle = fahrenheit * 360 / 2120;
            }

            // Sweeps start on the first broadcast and only if neither battery sweep is already
            // running; both begin from zero, so each angle and wheel is reset before its task is
            // launched.
            if (initialSweep && !batterySweeping && !tempSweeping) {
                initialSweep = false;
                batteryAngle = 0;
                batteryWheel.resetProgress();
                new BatterySweepTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                tempAngle = 0;
                tempWheel.resetProgress();
                new TempSweepTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (!batterySweeping && !tempSweeping) {
                // With no sweep running, the wheel and percent label jump straight to the new
                // target; while a sweep runs this is skipped and the sweep follows the updated
                // target instead.
                batteryAngle = batteryTargetAngle;
                batteryPercentText.setText(
                        String.format("%3d", Math.round(batteryAngle / 360f * 100))
                        + "%");
                batteryWheel.setProgress(batteryAngle);
                // The double target is truncated here, so 153.7 degrees is drawn as 153; the text
                // below is computed from the raw tenths, not from this angle.
                tempAngle = (int) tempTargetAngle;
                if (useCelsius) {
                    double celsius = temperatureRaw;
                    tempText.setText(String.format("%.1f°C", celsius / 10));
                } else {
                    double fahrenheit = 32 + 1.8 * temperatureRaw / 10;
                    tempText.setText(String.format("%.1f°F", fahrenheit));
                }
                tempWheel.setProgress(tempAngle);
            }

            // Tenths of a degree: above 500 (50.0 °C) turns orange.
            if (temperatureRaw > 500) {
                tempWheel.setBarColor(getResources().getColor(R.color.color_deep_orange));
                tempWheel.setRimColor(getResources().getColor(R.color.color_deep_orange_dim));
                tempText.setTextColor(getResources().getColor(R.color.color_deep_orange));
            } else {
                tempWheel.setBarColor(getResources().getColor(R.color.color_blue_1));
                tempWheel.setRimColor(getResources().getColor(R.color.color_blue_1_dim));
                tempText.setTextColor(getResources().getColor(R.color.color_blue_1));
            }

            // Below 30% the battery wheel and percent text turn orange; like the temperature check
            // above, it runs on every broadcast, including during a sweep.
            if (batteryLevel < 30) {
                batteryWheel.setBarColor(getResources().getColor(R.color.color_deep_orange));
                batteryWheel.setRimColor(getResources().getColor(R.color.color_deep_orange_dim));
                batteryPercentText.setTextColor(getResources().getColor(R.color.color_deep_orange));
            } else {
                batteryWheel.setBarColor(getResources().getColor(R.color.color_tv_battery_normal));
                batteryWheel.setRimColor(getResources().getColor(R.color.color_tv_battery_normal_dim));
                batteryPercentText.setTextColor(getResources().getColor(R.color.color_tv_battery_normal));
            }

            // Only unplugged, AC and USB have cases; any other plug value leaves both texts as the
            // last broadcast set them.
            switch (plugType) {
                case 0:
                    chargingStatusText.setText(R.string.charging_status_uncharge);
                    batteryStatusText.setText(R.string.batrery_status_discharging);
                    break;
                case BatteryManager.BATTERY_PLUGGED_AC:
                    chargingStatusText.setText(R.string.charging_status_ac_charge);
                    batteryStatusText.setText(R.string.battery_status_charging);
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    chargingStatusText.setText(R.string.charging_status_usb_charge);
                    batteryStatusText.setText(R.string.battery_status_charging);
                    break;
            }

            // Checked after the plug switch so that a full battery shows as not charging even
            // while it is still plugged in.
            if (isFull) {
                chargingStatusText.setText(R.string.charging_status_uncharge);
                batteryStatusText.setText(R.string.battery_full);
            }

            // Estimated charge is the capacity scaled by level: 3000 at 57% gives 3000 / 100.0 *
            // 57 = 1710, truncated to an int.
            int currentCapacity = (int) ((batteryCapacity / 100.0) * batteryLevel);
            currentPowerText.setText(
                    String.format("%5d", currentCapacity)
                    + getString(R.string.battery_capacity_unit));
            maxPowerText.setText(
                    String.format("%5d", batteryCapacity)
                    + getString(R.string.battery_capacity_unit));

            // The cable count comes from a device file read through CpuTemperature.readFile; its
            // result is checked right after.
            chargeCountText.setText(
                    CpuTemperature.readFile("/efs/FactoryApp/batt_cable_count"));
            // An empty result hides the whole charge-count row; nothing in this class shows it
            // again once gone.
            if (chargeCountText.getText().toString().length() == 0) {
                chargeCountLayout.setVisibility(View.GONE);
            }
        }
    };

    // ── Click handler ─────────────────────────────────────────────────────────

    View.OnClickListener clickListener = new View.OnClickListener() {
        // One listener serves the back icon, both action buttons and the clock toggle, telling
        // them apart by view id.
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {

                case R.id.icon_back:
                    onBackPressed();
                    break;

                case R.id.btn_save_battery:
                    // A loaded interstitial is spent on this tap: the flag is cleared first, and
                    // the saver screen then opens from the ad's onAdClosed callback rather than
                    // here.
                    if (adReady) {
                        adReady = false;
                        if (PurchaseManager.isInAppShown(getApplicationContext())) {
                            interstitialAd.show();
                        }
                    } else {
                        // With no ad ready the saver screen opens at once, using the same slide-in
                        // animation that the ad path uses after the ad closes.
                        intent = new Intent(getApplicationContext(), BatterySaverActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                    }
                    break;

                case R.id.btn_cool_down:
                    intent = new Intent(getApplicationContext(), CoolDownCPUActivity.class);
                    intent.putExtra("KILL", false);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                    break;

                case R.id.ll_current_clock_btn:
                    if (!clockExpanded) {
                        clockToggleIcon.setImageResource(R.drawable.viewe_up_icon);
                        // Rows are revealed by core count: 2 cores show one row and 8 show all
                        // four. A count other than 2, 4, 6 or 8 reveals no row, though the icon
                        // and the flag still change.
                        switch (clockRowCount) {
                            case 2:
                                clockRow2.setVisibility(View.VISIBLE);
                                break;
                            case 4:
                                clockRow2.setVisibility(View.VISIBLE);
                                clockRow4.setVisibility(View.VISIBLE);
                                break;
                            case 6:
                                clockRow2.setVisibility(View.VISIBLE);
                                clockRow4.setVisibility(View.VISIBLE);
                                clockRow6.setVisibility(View.VISIBLE);
                                break;
                            case 8:
                                clockRow2.setVisibility(View.VISIBLE);
                                clockRow4.setVisibility(View.VISIBLE);
                                clockRow6.setVisibility(View.VISIBLE);
                                clockRow8.setVisibility(View.VISIBLE);
                                break;
                        }
                        clockExpanded = true;
                        // The scroll is posted so it runs after the newly visible rows have been
                        // laid out; called directly, it would use the old, shorter content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    } else {
                        // Collapsing hides all four rows whatever the count, which covers every
                        // set of rows the expand branch can show.
                        clockToggleIcon.setImageResource(R.drawable.view_down_icon);
                        clockRow2.setVisibility(View.GONE);
                        clockRow4.setVisibility(View.GONE);
                        clockRow6.setVisibility(View.GONE);
                        clockRow8.setVisibility(View.GONE);
                        clockExpanded = false;
                    }
                    break;
            }
        }
    };

    // ── View initialisation ───────────────────────────────────────────────────

    private void initViews() {
        // Both typefaces are built from app assets on each call, so these paths must match files
        // shipped in the assets folder.
        Typeface fontRegular = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface fontBold    = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        // Progress wheels
        batteryWheel = (ProgressWheel) findViewById(R.id.progress_battery_info);
        tempWheel    = (ProgressWheel) findViewById(R.id.progress_bar_temp);
        cpuTempWheel = (ProgressWheel) findViewById(R.id.progress_bar_temp_cpu);
        cpuWheel     = (ProgressWheel) findViewById(R.id.progress_cpu_info);

        // setupWheel runs on each gauge before any padding, colour or progress call made later in
        // this method, by the receiver or by the tasks.
        batteryWheel.setupWheel();
        tempWheel.setupWheel();
        cpuTempWheel.setupWheel();
        cpuWheel.setupWheel();

        // Only the battery and temperature wheels get zero padding; the two CPU wheels keep their
        // own.
        initWheels();

        // Back button
        backButtonLayout = (FrameLayout) findViewById(R.id.icon_back);
        backButtonLayout.setOnClickListener(clickListener);

        // Ads
        adView      = (AdView)      findViewById(R.id.adView);
        adContainer = (FrameLayout) findViewById(R.id.view_ad);

        // Clock expand section
        clockToggleIcon   = (ImageView)    findViewById(R.id.img_current_clock_btn);
        chargeCountLayout = (FrameLayout)  findViewById(R.id.fl_charge_count);
        clockToggleLayout = (FrameLayout)  findViewById(R.id.ll_current_clock_btn);
        clockRow2         = (LinearLayout) findViewById(R.id.ll_current_clock_2);
        clockRow4         = (LinearLayout) findViewById(R.id.ll_current_clock_4);
        clockRow6         = (LinearLayout) findViewById(R.id.ll_current_clock_6);
        clockRow8         = (LinearLayout) findViewById(R.id.ll_current_clock_8);
        clockToggleLayout.setOnClickListener(clickListener);

        // Scroll view
        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        // Section title icons
        batteryTitleIcon = (ImageView) findViewById(R.id.image_battery_title);
        cpuTitleIcon     = (ImageView) findViewById(R.id.image_cpu_title);

        // Percent / temp / info readouts
        batteryPercentText = (TextView) findViewById(R.id.tv_battery_info);
        tempText    = (TextView) findViewById(R.id.tv_tem);
        cpuTempText = (TextView) findViewById(R.id.tv_tem_cpu);
        cpuInfoText = (TextView) findViewById(R.id.tv_cpu_info);

        // Stat value TextViews
        voltageText        = (TextView) findViewById(R.id.tv_voltage);
        healthText         = (TextView) findViewById(R.id.tv_health);
        batteryTypeText    = (TextView) findViewById(R.id.tv_battery_type);
        currentPowerText   = (TextView) findViewById(R.id.tv_current_power);
        maxPowerText       = (TextView) findViewById(R.id.tv_max_power);
        chargeCountText    = (TextView) findViewById(R.id.tv_charge_count);
        batteryStatusText  = (TextView) findViewById(R.id.tv_battery_status);
        chargingStatusText = (TextView) findViewById(R.id.tv_charging_status);
        saveBatteryButton  = (TextView) findViewById(R.id.btn_save_battery);
        coolDownButton     = (TextView) findViewById(R.id.btn_cool_down);

        // Section header label TextViews
        batteryTitleText = (TextView) findViewById(R.id.tv_battery_title);
        cpuTitleText     = (TextView) findViewById(R.id.tv_cpu_title);

        // CPU static info
        modelText      = (TextView) findViewById(R.id.tv_model);
        coresText      = (TextView) findViewById(R.id.tv_cores);
        clockRangeText = (TextView) findViewById(R.id.tv_clock_range);
        cpu0Text = (TextView) findViewById(R.id.tv_cpu0);
        cpu1Text = (TextView) findViewById(R.id.tv_cpu1);
        cpu2Text = (TextView) findViewById(R.id.tv_cpu2);
        cpu3Text = (TextView) findViewById(R.id.tv_cpu3);
        cpu4Text = (TextView) findViewById(R.id.tv_cpu4);
        cpu5Text = (TextView) findViewById(R.id.tv_cpu5);
        cpu6Text = (TextView) findViewById(R.id.tv_cpu6);
        cpu7Text = (TextView) findViewById(R.id.tv_cpu7);

        // ── Font assignment ───────────────────────────────────────────────────

        // Bold font for wheel labels and all section-title TextViews
        ((TextView) findViewById(R.id.tv_battery)).setTypeface(fontBold);
        ((TextView) findViewById(R.id.tv_temperature)).setTypeface(fontBold);
        ((TextView) findViewById(R.id.tv_cpu_percent)).setTypeface(fontBold);
        ((TextView) findViewById(R.id.tv_temperature_cpu)).setTypeface(fontBold);
        ((TextView) findViewById(R.id.title_name)).setTypeface(fontBold);
        batteryTitleText.setTypeface(fontBold);
        cpuTitleText.setTypeface(fontBold);

        // Regular font everywhere else
        batteryPercentText.setTypeface(fontRegular);
        tempText.setTypeface(fontRegular);
        cpuTempText.setTypeface(fontRegular);
        cpuInfoText.setTypeface(fontRegular);
        voltageText.setTypeface(fontRegular);
        healthText.setTypeface(fontRegular);
        batteryTypeText.setTypeface(fontRegular);
        currentPowerText.setTypeface(fontRegular);
        maxPowerText.setTypeface(fontRegular);
        chargeCountText.setTypeface(fontRegular);
        batteryStatusText.setTypeface(fontRegular);
        chargingStatusText.setTypeface(fontRegular);
        saveBatteryButton.setTypeface(fontRegular);
        coolDownButton.setTypeface(fontRegular);
        modelText.setTypeface(fontRegular);
        coresText.setTypeface(fontRegular);
        clockRangeText.setTypeface(fontRegular);
        cpu0Text.setTypeface(fontRegular);
        cpu1Text.setTypeface(fontRegular);
        cpu2Text.setTypeface(fontRegular);
        cpu3Text.setTypeface(fontRegular);
        cpu4Text.setTypeface(fontRegular);
        cpu5Text.setTypeface(fontRegular);
        cpu6Text.setTypeface(fontRegular);
        cpu7Text.setTypeface(fontRegular);

        // Label TextViews
        ((TextView) findViewById(R.id.tv_health_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_voltage_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_battery_type_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_battery_status_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_charging_status_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_current_power_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_max_power_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_model_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_cores_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_clock_range_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_current_clock_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_cpu0_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_cpu1_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_cpu2_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_cpu3_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_cpu4_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_cpu5_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_cpu6_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_cpu7_name)).setTypeface(fontRegular);
        ((TextView) findViewById(R.id.tv_charge_count_name)).setTypeface(fontRegular);

        // ── Theme + static data ───────────────────────────────────────────────

        applyTheme();
        // applyTheme and loadStaticInfo come last because both write to text views and wheels
        // found above; loadStaticInfo also launches the CPU sweeps and, through them, the later
        // polling.
        loadStaticInfo();

        // A TextView must be selected for marquee scrolling to run, so a long health text can
        // scroll if the layout sets that ellipsize mode.
        healthText.setSelected(true);

        saveBatteryButton.setOnClickListener(clickListener);
        coolDownButton.setOnClickListener(clickListener);
    }

    /**
     * Clears the padding of the battery and temperature wheels; it is called after setupWheel.
     */
    private void initWheels() {
        batteryWheel.setWheelPadding(0, 0, 0, 0);
        tempWheel.setWheelPadding(0, 0, 0, 0);
    }

    // ── Theme ─────────────────────────────────────────────────────────────────

    public void applyTheme() {
        // Theme values must be loaded before primaryColor and textColor are read below;
        // onActivityResult calls this method again so a changed theme is picked up.
        ThemeColors.load(this);

        // On Lollipop and later the window paints the status bar itself; older versions instead
        // size and colour a placeholder view under a translucent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeColors.primaryColor);
        } else {
            tintStatusBar(findViewById(R.id.statusBarBackground), ThemeColors.primaryColor);
        }

        findViewById(R.id.frameview).setBackgroundColor(ThemeColors.primaryColor);
        saveBatteryButton.setTextColor(ThemeColors.textColor);
        coolDownButton.setTextColor(ThemeColors.textColor);
        voltageText.setTextColor(ThemeColors.textColor);
        healthText.setTextColor(ThemeColors.textColor);
        batteryTypeText.setTextColor(ThemeColors.textColor);
        currentPowerText.setTextColor(ThemeColors.textColor);
        maxPowerText.setTextColor(ThemeColors.textColor);
        chargeCountText.setTextColor(ThemeColors.textColor);
        batteryStatusText.setTextColor(ThemeColors.textColor);
        chargingStatusText.setTextColor(ThemeColors.textColor);
        modelText.setTextColor(ThemeColors.textColor);
        coresText.setTextColor(ThemeColors.textColor);
        clockRangeText.setTextColor(ThemeColors.textColor);
        cpu0Text.setTextColor(ThemeColors.textColor);
        cpu1Text.setTextColor(ThemeColors.textColor);
        cpu2Text.setTextColor(ThemeColors.textColor);
        cpu3Text.setTextColor(ThemeColors.textColor);
        cpu4Text.setTextColor(ThemeColors.textColor);
        cpu5Text.setTextColor(ThemeColors.textColor);
        cpu6Text.setTextColor(ThemeColors.textColor);
        cpu7Text.setTextColor(ThemeColors.textColor);

        // Both section icons are tinted with the theme text colour over the same gray background.
        iconBackgroundRes = R.drawable.icon_gray_bg;
        batteryTitleIcon.setColorFilter(ThemeColors.textColor);
        batteryTitleIcon.setBackgroundResource(iconBackgroundRes);
        cpuTitleIcon.setColorFilter(ThemeColors.textColor);
        cpuTitleIcon.setBackgroundResource(iconBackgroundRes);
    }

    /**
     * Makes the status bar translucent and sizes the given view to its height so the view shows
     * through in the chosen colour; below KitKat it does nothing.
     */
    public void tintStatusBar(View view, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // A height of 0, when the system dimension is not found, collapses the view.
            int height = statusBarHeight();
            view.getLayoutParams().height = height;
            view.setBackgroundColor(color);
        }
    }

    // ── CPU static info ───────────────────────────────────────────────────────

    public void loadStaticInfo() {
        // Created here but not executed; CpuTempSweepTask starts it once its sweep ends.
        cpuInfoTask = new LiveStatsTask();

        // Loads the CPU data that the getters below read, so it must come before them.
        CpuTemperature.loadCpuInfo();
        // "N/A" or a one-word model is shown on its own. Of a longer model string the first two
        // space-separated words are shown.
        String[] cpuModelParts = CpuTemperature.getCpuModel().split(" ");

        if (cpuModelParts.length < 2) {
            modelText.setText(cpuModelParts[0]);
        } else {
            modelText.setText(cpuModelParts[0] + " " + cpuModelParts[1]);
        }

        // The core count drives both the cores text and how many clock rows the toggle reveals.
        clockRowCount = CpuTemperature.getCoreCount();
        coresText.setText(String.format("%2d", clockRowCount));

        clockRangeText.setText(CpuTemperature.getClockRange());

        // CPU temperature is in tenths of a degree Celsius, as the 60-degree check below shows;
        // readings under 10 fall back to the battery temperature field.
        cpuTemp = (float) CpuTemperature.getCpuTemperature();
        cpuLoad = CpuTemperature.getCpuUsage();
        if (cpuTemp < 10) cpuTemp = temperatureRaw;

        // Same scale as the battery temperature gauge: 450 tenths (45.0 °C) gives 450 * 360 / 1000
        // = 162 degrees; in Fahrenheit, (320 + 810) * 360 / 2120 is about 191.9 degrees.
        if (useCelsius) {
            cpuTempTargetAngle = cpuTemp * 360f / 1000f;
        } else {
            cpuTempTargetAngle = (320 + 1.8 * cpuTemp) * 360 / 2120;
        }
        // Load is a percentage: 80% maps to 80 * 360 / 100 = 288 degrees.
        cpuTargetAngle = cpuLoad * 360f / 100f;

        // Dividing tenths by 10 compares whole degrees, so 600 or more (60.0 °C) turns the CPU
        // temperature wheel and text orange.
        if (cpuTemp / 10f >= 60) {
            cpuTempWheel.setBarColor(getResources().getColor(R.color.color_deep_orange));
            cpuTempWheel.setRimColor(getResources().getColor(R.color.color_deep_orange_dim));
            cpuTempText.setTextColor(getResources().getColor(R.color.color_deep_orange));
        } else {
            cpuTempWheel.setBarColor(getResources().getColor(R.color.color_blue_1));
            cpuTempWheel.setRimColor(getResources().getColor(R.color.color_blue_1_dim));
            cpuTempText.setTextColor(getResources().getColor(R.color.color_blue_1));
        }

        // A load of 80% or more turns the load wheel and text orange; the poller repeats both
        // colour checks on each tick.
        if (cpuLoad >= 80) {
            cpuWheel.setBarColor(getResources().getColor(R.color.color_deep_orange));
            cpuWheel.setRimColor(getResources().getColor(R.color.color_deep_orange_dim));
            cpuInfoText.setTextColor(getResources().getColor(R.color.color_deep_orange));
        } else {
            cpuWheel.setBarColor(getResources().getColor(R.color.color_tv_battery_normal));
            cpuWheel.setRimColor(getResources().getColor(R.color.color_tv_battery_normal_dim));
            cpuInfoText.setTextColor(getResources().getColor(R.color.color_tv_battery_normal));
        }

        // Both CPU sweeps restart from zero, and the step is skipped while either CPU sweep has
        // its flag set.
        if (!cpuTempSweeping && !cpuSweeping) {
            cpuTempAngle = 0;
            cpuTempWheel.resetProgress();
            new CpuTempSweepTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            cpuAngle = 0;
            cpuWheel.resetProgress();
            new CpuLoadSweepTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // ── Ads ───────────────────────────────────────────────────────────────────

    public void initAds() {
        // The banner's container is made visible only after a banner has loaded; a failed load is
        // only passed to the base listener.
        adView.setAdListener(new AdEventListener(getApplicationContext()) {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
        });
        // The request marks the device named by R.string.test_id as a test device.
        adView.loadAd(new AdRequest.Builder()
                .addTestDevice(getString(R.string.test_id))
                .build());

        // The interstitial is loaded once here; adReady tells the save-battery tap whether it can
        // be shown.
        interstitialAd = new InterstitialAd(BatteryInfoActivity.this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ad_interstitial_unit_id));
        // The onAdClosed callback opens the same saver screen as a tap made without a ready ad.
        interstitialAd.setAdListener(new AdEventListener(BatteryInfoActivity.this) {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Runs when the interstitial finishes loading; until then, save-battery taps go
                // straight to the saver screen.
                adReady = true;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdClosed() {
                Intent intent = new Intent(getApplicationContext(), BatterySaverActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
            }
        });
        // This is the only interstitial load request in the class, so after the ad is shown
        // adReady stays false and later taps open the saver screen directly.
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    // ── Utilities ─────────────────────────────────────────────────────────────

    public int statusBarHeight() {
        // Looks up the framework's status_bar_height dimension by name; an id of 0 means it is
        // absent, and 0 pixels is returned.
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    @Override
    public void finish() {
        // Stops the polling loop when the screen finishes; cancel(true) also interrupts its sleep.
        super.finish();
        cpuInfoTask.cancel(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 2 reapplies the theme, rereads the temperature unit and redraws both
        // temperature labels from the stored tenths. Wheel angles are not rescaled here; the
        // battery gauge follows on the next broadcast and the CPU gauge on the next poll.
        if (requestCode == 2) {
            applyTheme();
            // Parsed as an int, so the stored value must be numeric; 1 means Celsius and any other
            // number Fahrenheit.
            useCelsius = Integer.parseInt(preferences.getValue("TEMP_UNIT")) == 1;
            if (useCelsius) {
                double celsius = temperatureRaw;
                tempText.setText(String.format("%.1f°C", celsius / 10));
            } else {
                double fahrenheit = 32 + 1.8 * temperatureRaw / 10;
                tempText.setText(String.format("%.1f°F", fahrenheit));
            }
            if (useCelsius) {
                double celsius = cpuTemp;
                cpuTempText.setText(String.format("%.1f°C", celsius / 10));
            } else {
                double fahrenheit = 32 + 1.8 * cpuTemp / 10;
                cpuTempText.setText(String.format("%.1f°F", fahrenheit));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the CPU temperature sweep runs, so the screen cannot close during
        // it.
        if (!cpuTempSweeping) {
            // Set before super.onBackPressed, whose finish sends the result.
            setResult(Activity.RESULT_OK, new Intent());
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_out_left, R.anim.fade_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_info);
        preferences = new PreferenceStore(getApplicationContext());
        // Read before initViews because loadStaticInfo, reached from there, already uses
        // useCelsius for the CPU gauge scale and the sweep labels.
        useCelsius  = Integer.parseInt(preferences.getValue("TEMP_UNIT")) == 1;
        initViews();
        // Ads are set up only when PurchaseManager allows; otherwise interstitialAd stays null and
        // adReady stays false, so save-battery always opens the saver screen directly.
        if (PurchaseManager.isInAppShown(getApplicationContext())) {
            initAds();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // finish() stops the polling too, but a screen destroyed without it (a rotation) must not
        // leave it running.
        if (cpuInfoTask != null) {
            cpuInfoTask.cancel(true);
        }
        if (preferences != null) {
            // The store is closed and its field cleared once the poller has been told to stop.
            preferences.close();
            preferences = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only for the visible period; since the broadcast is sticky, the current
        // battery state arrives right after this call.
        registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering in the matching stop callback keeps registrations balanced across repeated
        // starts and stops.
        unregisterReceiver(batteryReceiver);
    }

    // ── LiveStatsTask — polls CPU temp + load every second ───────────────────

    public class LiveStatsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Labels are formatted on the background thread and handed to onProgressUpdate through
         * these fields, which shows whatever pair was stored last.
         */
        String tempLabel;
        String loadLabel;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Loops until cancelled; each pass sleeps a second, rereads load and temperature,
                // updates angles and labels, and posts one progress update.
                while (!this.isCancelled()) {
                    try {
                        // cancel(true) interrupts this sleep, but the exception is only printed,
                        // so the body runs once more before isCancelled ends the loop.
                        Thread.sleep(CPU_POLL_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Unlike the sweeps, polling sets the angle straight to the target with no
                    // animation.
                    cpuLoad        = CpuTemperature.getCpuUsage();
                    cpuTargetAngle = cpuLoad * 360f / 100f;
                    cpuAngle       = (int) cpuTargetAngle;

                    cpuTemp = (float) CpuTemperature.getCpuTemperature();
                    // Same fallback as loadStaticInfo: a reading below 10 tenths is replaced by
                    // the latest battery temperature, which the receiver keeps updating.
                    if (cpuTemp < 10) cpuTemp = temperatureRaw;

                    // The angle follows useCelsius on each tick, so a unit change made in
                    // onActivityResult is applied at the next poll.
                    if (useCelsius) {
                        cpuTempTargetAngle = cpuTemp * 360f / 1000f;
                    } else {
                        cpuTempTargetAngle = (320 + cpuTemp * 1.8) * 360 / 2120;
                    }
                    cpuTempAngle = (int) cpuTempTargetAngle;

                    // Load is shown to one decimal, 37.25 as 37.3%; the temperature label divides
                    // tenths by 10, so 452 becomes 45.2°C, or 32 + 81.36 = 113.4°F.
                    double loadPercent = cpuLoad;
                    if (useCelsius) {
                        double celsius = cpuTemp;
                        setLabels(
                                String.format("%.1f°C", celsius / 10),
                                String.format("%.1f", loadPercent) + "%");
                    } else {
                        double fahrenheit = 32 + cpuTemp * 1.8 / 10;
                        setLabels(
                                String.format("%.1f°F", fahrenheit),
                                String.format("%.1f", loadPercent) + "%");
                    }
                    // Asks for onProgressUpdate on the main thread, where the labels stored just
                    // above are shown.
                    publishProgress();

                    // Wheel progress is set from this background thread, after the progress update
                    // has been requested.
                    cpuTempWheel.setProgress(cpuTempAngle);
                    cpuWheel.setProgress(cpuAngle);
                }
            } catch (Exception e) {
                // any error ends polling silently
            }
            return null;
        }

        public void setLabels(String tempLabel, String loadLabel) {
            this.tempLabel = tempLabel;
            this.loadLabel = loadLabel;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Runs on the main thread after a cancelled doInBackground returns, in place of
            // onPostExecute.
            cpuInfoTask.cancel(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Reached only when doInBackground returns without cancellation, which here means an
            // exception ended the loop; onDestroy's null check then skips its cancel.
            cpuInfoTask = null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Runs on the main thread: shows the stored labels, rereads all eight per-core
            // frequency strings and repeats the 60-degree and 80% colour checks from
            // loadStaticInfo.
            cpuTempText.setText(tempLabel);
            cpuInfoText.setText(loadLabel);

            cpu0Text.setText(CpuTemperature.getCpu0Frequency());
            cpu1Text.setText(CpuTemperature.getCpu1Frequency());
            cpu2Text.setText(CpuTemperature.getCpu2Frequency());
            cpu3Text.setText(CpuTemperature.getCpu3Frequency());
            cpu4Text.setText(CpuTemperature.getCpu4Frequency());
            cpu5Text.setText(CpuTemperature.getCpu5Frequency());
            cpu6Text.setText(CpuTemperature.getCpu6Frequency());
            cpu7Text.setText(CpuTemperature.getCpu7Frequency());

            if (cpuTemp / 10f >= 60) {
                cpuTempWheel.setBarColor(getResources().getColor(R.color.color_deep_orange));
                cpuTempWheel.setRimColor(getResources().getColor(R.color.color_deep_orange_dim));
                cpuTempText.setTextColor(getResources().getColor(R.color.color_deep_orange));
            } else {
                cpuTempWheel.setBarColor(getResources().getColor(R.color.color_blue_1));
                cpuTempWheel.setRimColor(getResources().getColor(R.color.color_blue_1_dim));
                cpuTempText.setTextColor(getResources().getColor(R.color.color_blue_1));
            }

            if (cpuLoad >= 80) {
                cpuWheel.setBarColor(getResources().getColor(R.color.color_deep_orange));
                cpuWheel.setRimColor(getResources().getColor(R.color.color_deep_orange_dim));
                cpuInfoText.setTextColor(getResources().getColor(R.color.color_deep_orange));
            } else {
                cpuWheel.setBarColor(getResources().getColor(R.color.color_tv_battery_normal));
                cpuWheel.setRimColor(getResources().getColor(R.color.color_tv_battery_normal_dim));
                cpuInfoText.setTextColor(getResources().getColor(R.color.color_tv_battery_normal));
            }
        }
    }

    // ── BatterySweepTask ──────────────────────────────────────────────────────

    public class BatterySweepTask extends AsyncTask<Void, Void, Void> {
        /**
         * Label text handed from the background loop to onProgressUpdate.
         */
        String label;

        @Override
        protected Void doInBackground(Void... params) {
            // Set when background work starts, not when the task is created, so the flag turns
            // true only once a pool thread picks the task up.
            batterySweeping = true;
            // The overshoot is 360 minus the target, capped at 20: a 205-degree target climbs to
            // 225 and settles back, while a 350-degree target peaks at 360, so for targets up to
            // 360 the sweep never passes a full circle.
            int extra = 360 - batteryTargetAngle;
            if (extra > 20) extra = 20;

            // overshoot the target slightly, then settle back onto it
            while (batteryAngle < batteryTargetAngle + extra) {
                // Each step moves the wheel and the angle field by one degree together, keeping
                // the two in step.
                batteryWheel.incrementProgress();
                batteryAngle++;
                publishProgress();
                setLabel(
                        String.format("%3d",
                                Math.round(batteryAngle / 360f * 100))
                        + "%");
                try {
                    // The climb sleeps 5 ms per degree, so 225 steps take about 1.1 s of sleep;
                    // the settle below is four times slower per step.
                    Thread.sleep(ANIMATION_INTERVAL_MS / 4);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Settles down to the target, which is reread on each step, so a smaller target from a
            // later broadcast lengthens this descent.
            while (batteryAngle > batteryTargetAngle) {
                batteryWheel.decrementProgress();
                batteryAngle--;
                publishProgress();
                setLabel(
                        String.format("%3d",
                                Math.round(batteryAngle / 360f * 100))
                        + "%");
                try {
                    Thread.sleep(ANIMATION_INTERVAL_MS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Cleared only after both loops finish, letting the next broadcast write the wheel
            // directly.
            batterySweeping = false;
            return null;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Shows the most recently stored percent label.
            batteryPercentText.setText(label);
        }
    }

    // ── TempSweepTask ─────────────────────────────────────────────────────────

    public class TempSweepTask extends AsyncTask<Void, Void, Void> {
        /**
         * Label text passed from the background loop to onProgressUpdate.
         */
        String label;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                tempSweeping = true;
                // Same overshoot rule as the battery sweep, with the double target cut to an int:
                // a target of 117.0 gives extra 20 and a peak of 137.
                int extra = (int) (360 - tempTargetAngle);
                if (extra > 20) extra = 20;

                // The target is truncated each time it is compared, so a target of 153.7 settles
                // at 153.
                while (tempAngle < (int) tempTargetAngle + extra) {
                    tempWheel.incrementProgress();
                    tempAngle++;
                    publishProgress();
                    if (useCelsius) {
                        // The label is computed from the angle, not the reading: 117 degrees shows
                        // 117 * 100 / 360 = 32.5°C, and in Fahrenheit 153 degrees shows 153 * 212
                        // / 360 = 90.1°F.
                        setLabel(
                                String.format("%.1f°C",
                                        tempAngle * 100.0 / 360.0));
                    } else {
                        setLabel(
                                String.format("%.1f°F",
                                        tempAngle * 212.0 / 360.0));
                    }
                    try {
                        Thread.sleep(ANIMATION_INTERVAL_MS / 4);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Slower settle back down onto the truncated target, at 20 ms per degree.
                while (tempAngle > (int) tempTargetAngle) {
                    tempWheel.decrementProgress();
                    tempAngle--;
                    publishProgress();
                    if (useCelsius) {
                        setLabel(
                                String.format("%.1f°C",
                                        tempAngle * 100.0 / 360.0));
                    } else {
                        setLabel(
                                String.format("%.1f°F",
                                        tempAngle * 212.0 / 360.0));
                    }
                    try {
                        Thread.sleep(ANIMATION_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Cleared after both loops complete; the receiver then writes the temperature
                // wheel and its reading directly.
                tempSweeping = false;
            } catch (Exception e) {
                // any error ends the animation silently
            }
            return null;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Shows the latest angle-based temperature label.
            tempText.setText(label);
        }
    }

    // ── CpuTempSweepTask ──────────────────────────────────────────────────────

    public class CpuTempSweepTask extends AsyncTask<Void, Void, Void> {
        /**
         * Label handed to onProgressUpdate, following the same pattern as the battery-side
         * temperature sweep.
         */
        String label;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // While this flag is true, onBackPressed does nothing and loadStaticInfo starts no
                // new CPU sweep.
                cpuTempSweeping = true;
                int extra = (int) (360 - cpuTempTargetAngle);
                if (extra > 20) extra = 20;

                // Climbs past the truncated target by the capped overshoot, then settles, as in
                // TempSweepTask; 162 degrees shows 162 * 100 / 360 = 45.0°C.
                while (cpuTempAngle < (int) cpuTempTargetAngle + extra) {
                    cpuTempWheel.incrementProgress();
                    cpuTempAngle++;
                    publishProgress();
                    if (useCelsius) {
                        setLabel(
                                String.format("%.1f°C",
                                        cpuTempAngle * 100.0 / 360.0));
                    } else {
                        setLabel(
                                String.format("%.1f°F",
                                        cpuTempAngle * 212.0 / 360.0));
                    }
                    try {
                        Thread.sleep(ANIMATION_INTERVAL_MS / 4);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                while (cpuTempAngle > (int) cpuTempTargetAngle) {
                    cpuTempWheel.decrementProgress();
                    cpuTempAngle--;
                    publishProgress();
                    if (useCelsius) {
                        setLabel(
                                String.format("%.1f°C",
                                        cpuTempAngle * 100.0 / 360.0));
                    } else {
                        setLabel(
                                String.format("%.1f°F",
                                        cpuTempAngle * 212.0 / 360.0));
                    }
                    try {
                        Thread.sleep(ANIMATION_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Cleared after both loops, which lets back close the screen again.
                cpuTempSweeping = false;
            } catch (Exception e) {
                // any error ends the animation silently
            }
            return null;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // start live polling once the sweep has finished
            if (getApplicationContext() != null) {
                // Once this sweep ends, the poller created in loadStaticInfo takes over both CPU
                // gauges; it starts whether or not the load sweep has finished.
                cpuInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Shows the latest angle-based CPU temperature label.
            cpuTempText.setText(label);
        }
    }

    // ── CpuLoadSweepTask ──────────────────────────────────────────────────────

    public class CpuLoadSweepTask extends AsyncTask<Void, Void, Void> {
        /**
         * Label handed to onProgressUpdate, a whole-number percentage without padding.
         */
        String label;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                cpuSweeping = true;
                // Same overshoot rule: a 288-degree target (80%) gets extra 20 and peaks at 308.
                int extra = (int) (360 - cpuTargetAngle);
                if (extra > 20) extra = 20;

                // The int angle is compared with the double target without truncation: for 288.9
                // the climb stops at 309 and the settle at 288, whose label is round(288 / 360 *
                // 100) = 80%.
                while (cpuAngle < cpuTargetAngle + extra) {
                    cpuWheel.incrementProgress();
                    cpuAngle++;
                    publishProgress();
                    // The label is derived from the angle, so a peak of 309 degrees briefly shows
                    // round(85.83) = 86%.
                    setLabel(
                            Math.round(cpuAngle / 360f * 100) + "%");
                    try {
                        Thread.sleep(ANIMATION_INTERVAL_MS / 4);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Settles at 20 ms per degree onto the target, which is reread on each step.
                while (cpuAngle > cpuTargetAngle) {
                    cpuWheel.decrementProgress();
                    cpuAngle--;
                    publishProgress();
                    setLabel(
                            Math.round(cpuAngle / 360f * 100) + "%");
                    try {
                        Thread.sleep(ANIMATION_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Cleared after both loops; loadStaticInfo checks it together with cpuTempSweeping
                // before starting new CPU sweeps.
                cpuSweeping = false;
            } catch (Exception e) {
                // any error ends the animation silently
            }
            return null;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Shows the latest load label during the sweep; the poller overwrites it once it runs.
            cpuInfoText.setText(label);
        }
    }
}
