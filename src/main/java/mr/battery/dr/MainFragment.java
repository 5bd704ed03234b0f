/*
 * Drives the main dashboard screen: battery, power-issue, RAM, storage and CPU wheels with their
 * labels, a row of quick-setting toggles, three charge-stage indicators and banner ads.
 * onCreateView binds the views and applies theme colors and fonts. It then calls initData, which
 * starts the issue scan and two CountDownTimers; when resolveTimer ends, startAllAnimations
 * launches one AsyncTask per wheel to sweep it toward a target angle computed by the update
 * methods. Between onResume and onPause a battery broadcast receiver refreshes the static
 * ThemeColors battery fields and sets each wheel directly once its task has finished. An OK result
 * from the optimize or cleaning screens replays the animations through delayTimer.
 */
package mr.battery.dr;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import mr.battery.dr.activity.BatteryChargeHistory;
import mr.battery.dr.activity.BatteryInfoActivity;
import mr.battery.dr.activity.CleanJunkActivity;
import mr.battery.dr.activity.CleanRAMActivity;
import mr.battery.dr.activity.CoolDownCPUActivity;
import mr.battery.dr.activity.FastChargeActivity;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.junk.SizeFormatter;
import mr.battery.dr.util.DateUtils;
import mr.battery.dr.util.DeviceSettings;
import mr.battery.dr.util.GaugeView;
import mr.battery.dr.util.ProgressWheel;
import mr.battery.dr.util.PurchaseManager;
import mr.battery.dr.util.ThemeColors;
import mr.battery.dr.util.WaveDrawable;
import mr.battery.dr.util.CpuTemperature;

import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
import static android.provider.Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;

/**
 * Main screen fragment of the main activity
 */
public class MainFragment extends Fragment {
    private static ActivityQC mainActivity;
    /**
     * Set from the plug type in batteryReceiver; applyFontsAndText uses it to choose between the
     * charging-left and time-left labels.
     */
    private boolean isCharging = false;
    private TextView optimizeText;
    private TextView batteryPercentText;
    private TextView powerIssueText;
    private TextView timeHourText;
    private TextView timeMinuteText;
    private TextView ramUsedText;
    private TextView ramTotalText;
    private TextView ramPercentText;
    private TextView storageTotalText;
    private TextView storageUsedText;
    private TextView storagePercentText;
    private TextView cpuTempText;
    private TextView batteryTempValueText;
    private TextView voltageText;
    private TextView capacityText;
    private View rootView;
    private GaugeView batteryGauge;
    private ProgressWheel batteryWheel;
    private ProgressWheel powerIssueWheel;
    private ProgressWheel ramWheel;
    private ProgressWheel storageWheel;
    private ProgressWheel cpuWheel;
    private LinearLayout optimizeButton;
    private LinearLayout powerIssueLayout;
    private View powerIssueIcon;
    ViewPager chartPager;
    CircleIndicator chartIndicator;
    TextView dateText;
    // true while the matching animation task runs
    private boolean batteryAnimRunning = true;
    private boolean issueAnimRunning = true;
    private boolean ramAnimRunning = true;
    private boolean storageAnimRunning = true;
    private boolean cpuAnimRunning = true;
    /**
     * Set by either banner listener once an ad loads while isInAppShown holds; the battery and
     * issue animation tasks read it to decide whether to show adContainer when they finish.
     */
    private boolean adShown = false;
    /**
     * Set when resolveTimer ends. IssueScanTask.onPostExecute shows the issue count only after
     * this, so whichever of the scan and the timer finishes last puts the count on screen.
     */
    private boolean timerFinished = false;
    private int activeColor;
    private int inactiveColor;
    /**
     * Degrees Celsius from updateCpuInfo; it is converted to Fahrenheit only when shown.
     */
    private float cpuTemp;
    private DeviceSettings batterySettings;
    private boolean useCelsius = true;
    private float chargeScale = 12f; // minutes per battery percent for the time-left estimate
    /**
     * Each progress/target pair below holds a wheel angle from 0 to 360. The task for that wheel
     * moves the progress toward the target, and the receiver sets the wheel straight to the target
     * once that task is done.
     */
    private int issueProgress;
    private int batteryProgress;
    private int batteryTargetAngle;
    private int issueTargetAngle;
    private int issueCount = 0;
    private int ramProgress;
    private int ramTargetAngle;
    private int storageProgress;
    private int storageTargetAngle;
    private int cpuProgress;
    private int cpuTargetAngle;
    /**
     * RAM figures in MB, filled by updateRamInfo.
     */
    private long availMemMb = 0;
    private long totalMemMb = 0;
    /**
     * Storage figures in bytes, internal plus non-emulated external, filled by updateStorageInfo.
     */
    private long availStorageBytes = 0;
    private long totalStorageBytes = 0;
    private FrameLayout adContainer;
    private int optimizeBgRes;
    private AppActionDialog chargingTipDialog;
    private com.facebook.ads.AdView fbBannerAd;
    private RelativeLayout fbAdContainer;
    private AdView adView;
    private Animation blinkAnim;
    private Animation railAnim;
    private WaveDrawable waveDrawable;
    /**
     * Fires once, 1.5 s after initData starts it, and stops the spinning that bindViews started on
     * the four side wheels, plus any spin on batteryWheel. onTick does nothing because only the
     * end matters.
     */
    private final CountDownTimer resetTimer = new CountDownTimer(1500, 100) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            powerIssueWheel.stopSpinning();
            powerIssueWheel.setSpinningRight(false);
            batteryWheel.stopSpinning();
            ramWheel.stopSpinning();
            storageWheel.stopSpinning();
            cpuWheel.stopSpinning();
        }
    };
    /**
     * Started from onActivityResult when a cleaning or optimize screen returns OK; it waits 600 ms
     * and then replays every wheel animation with fresh RAM and storage targets.
     */
    private final CountDownTimer delayTimer = new CountDownTimer(600, 50) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            startAllAnimations();
        }
    };
    /**
     * Started by initData. After 4 s it marks timerFinished and starts the first wheel animations.
     * If the scan has already counted issues, the power-issue row and the resolve label appear
     * here; with a count of zero the row keeps its layout visibility.
     */
    private final CountDownTimer resolveTimer = new CountDownTimer(4000, 100) {
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            timerFinished = true;
            startAllAnimations();
            if (issueCount > 0) {
                powerIssueLayout.setVisibility(View.VISIBLE);
                optimizeText.setText(getString(R.string.lp_resolve_btn_txt));
                powerIssueText.setText(String.format("%d", issueCount) + "+ " + getString(R.string.power_issue));
            }
        }
    };
    private RelativeLayout whatsNewLayout;
    /**
     * Registered in onResume for ACTION_BATTERY_CHANGED and removed in onPause, so updates arrive
     * only while the screen is resumed.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the update when isRemoving() is true or getActivity() is null. The style methods
            // and info updates below fetch resources through getActivity().
            if (context != null && intent != null && !isRemoving()) {
                if (getActivity() == null) {
                    return;
                }
                // The readings go into static ThemeColors fields, which applyChargingStyle,
                // updateBatteryInfo, updateCpuInfo and BatteryAnimTask read later. A missing extra
                // reads as 0, or -1 for the status, which never equals BATTERY_STATUS_FULL.
                ThemeColors.batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                ThemeColors.plugType = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                ThemeColors.temperatureRaw = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                ThemeColors.voltageRaw = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                ThemeColors.fullyCharged = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_FULL;
                isCharging = ThemeColors.plugType > 0;
                ((TextView) rootView.findViewById(R.id.tv_time_left_text)).setText(isCharging ? R.string.charging_left : R.string.time_left);
                // chargeScale is minutes per percent: 12 on battery, 1.5 on AC and 3.0 on USB. A
                // plug type that is positive but neither AC nor USB keeps the previous chargeScale
                // and charge-stage style.
                if (ThemeColors.plugType <= 0) {
                    chargeScale = 12f;
                    applyUnpluggedStyle();
                } else if (ThemeColors.plugType == BatteryManager.BATTERY_PLUGGED_AC) {
                    chargeScale = 1.5f;
                    applyChargingStyle();
                } else if (ThemeColors.plugType == BatteryManager.BATTERY_PLUGGED_USB) {
                    chargeScale = 3.0f;
                    applyChargingStyle();
                }
                // A full battery still on the charger shows 00:00 and the fully charged style. A
                // full battery off the charger keeps the 12 minutes per percent of the unplugged
                // case.
                if (ThemeColors.fullyCharged) {
                    if (ThemeColors.plugType <= 0) {
                        chargeScale = 12f;
                    } else {
                        chargeScale = 0f;
                        applyFullyChargedStyle();
                    }
                }
                // The angle is the empty part of the circle: level 75 gives 360 - 27000 / 100 =
                // 90, level 0 gives 360 and level 100 gives 0. The clamp keeps a level above 100
                // from going negative.
                batteryTargetAngle = 360 - (ThemeColors.batteryLevel * 360 / 100);
                batteryTargetAngle = batteryTargetAngle < 0 ? 0 : batteryTargetAngle;
                // While BatteryAnimTask runs, it owns the wheel and the labels, so the receiver
                // writes them only after the flag is cleared.
                if (!batteryAnimRunning) {
                    // Update UI without animation
                    batteryWheel.setProgress(batteryTargetAngle);
                    batteryPercentText.setText(String.format("%d", ThemeColors.batteryLevel) + "%");
                    // While charging, the estimate counts the percent still missing. At 40% on AC
                    // this gives (101 - 40) * 1.5 = 91.5, cut to 91 minutes and shown as 01:31. On
                    // battery, 75% gives 75 * 12 = 900, shown as 15:00.
                    int batteryPercent = ThemeColors.batteryLevel;
                    if (ThemeColors.plugType > 0 && !ThemeColors.fullyCharged) {
                        batteryPercent = 101 - ThemeColors.batteryLevel;
                    }
                    updateTimeLeft((int) (batteryPercent * chargeScale));
                }
                if (!ramAnimRunning) {
                    updateRamInfo();
                    ramWheel.setProgress(ramTargetAngle);
                    // The percent comes from the angle, not from the MB values: angle 227 gives
                    // 227 / 360 * 100 = 63.05, shown as 63%.
                    ramPercentText.setText(String.format("%d", (int) ((float) ramTargetAngle / 360 * 100)) + "%");
                }
                if (!storageAnimRunning) {
                    updateStorageInfo();
                    storageWheel.setProgress(storageTargetAngle);
                    storagePercentText.setText(String.format("%d", (int) ((float) storageTargetAngle / 360 * 100)) + "%");
                }
                if (!cpuAnimRunning) {
                    // updateCpuInfo refreshes cpuTemp and cpuTargetAngle. The label shows whole
                    // degrees; Fahrenheit is 32 + 1.8 * C, so 45 C shows as 113°F, padded to three
                    // characters by %3d.
                    updateCpuInfo();
                    cpuWheel.setProgress(cpuTargetAngle);
                    if (useCelsius) {
                        double temp = cpuTemp;
                        cpuTempText.setText(String.format("%d", (int) (temp)) + "°C");
                    } else {
                        double temp = 32.0f + 1.8f * cpuTemp;
                        cpuTempText.setText(String.format("%3d", (int) temp) + "°F");
                    }
                }
                // Temperature, voltage and capacity have no animation, so they are rewritten on
                // every broadcast.
                updateBatteryInfo();
            }
        }
    };
    private PackageManager packageManager;
    private RelativeLayout ramInfoLayout;
    private RelativeLayout storageInfoLayout;
    private RelativeLayout cpuInfoLayout;
    private LinearLayout batteryMoreInfoLayout;
    private RelativeLayout batteryUsageInfoLayout;
    private RelativeLayout viewBatteryInfoLayout;
    private FrameLayout menuButton;
    private FrameLayout getProButton;
    /**
     * Quick setting buttons
     */
    private FrameLayout wifiButton;
    private FrameLayout soundButton;
    private FrameLayout lockScreenButton;
    private FrameLayout bluetoothButton;
    private FrameLayout syncButton;
    private FrameLayout brightnessButton;
    private FrameLayout dataButton;
    private FrameLayout rotateButton;
    private FrameLayout gpsButton;
    private FrameLayout airButton;
    private ImageView wifiImage;
    private ImageView soundImage;
    private ImageView lockScreenImage;
    private ImageView bluetoothImage;
    private ImageView syncImage;
    private ImageView brightnessImage;
    private ImageView dataImage;
    private ImageView rotateImage;
    private ImageView gpsImage;
    private ImageView airImage;
    /**
     * Handles the quick-setting row. Each toggle reads the current state from batterySettings,
     * writes the opposite and recolors its icon with activeColor or inactiveColor, so
     * applyThemeColors must have set those colors first. Data, GPS and airplane recolor nothing
     * here: they start the data roaming settings screen or call openLocationSettings and
     * openAirplaneSettings, and refreshToggles corrects their icons on the next onResume.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int ringerMode;
            switch (v.getId()) {
                case R.id.button_wifi:
                    if (batterySettings.isWifiEnabled()) {
                        batterySettings.setWifiEnabled(false);
                        wifiImage.setColorFilter(inactiveColor);
                    } else {
                        batterySettings.setWifiEnabled(true);
                        wifiImage.setColorFilter(activeColor);
                    }
                    break;
                case R.id.button_sound:
                    // The ringer cycles silent to vibrate to normal and back to silent; only the
                    // silent state uses inactiveColor. A mode outside these three leaves the icon
                    // and the mode unchanged.
                    ringerMode = batterySettings.getRingerMode();
                    switch (ringerMode) {
                        case AudioManager.RINGER_MODE_SILENT:
                            soundImage.setImageResource(R.drawable.ic_vibration);
                            batterySettings.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                            soundImage.setColorFilter(activeColor);
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                            soundImage.setImageResource(R.drawable.ic_volume_on);
                            soundImage.setColorFilter(activeColor);
                            batterySettings.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            soundImage.setImageResource(R.drawable.ic_silent);
                            soundImage.setColorFilter(inactiveColor);
                            batterySettings.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                            break;
                    }
                    break;
                case R.id.button_lock_screen:
                    // The timeout steps through 15 s, 30 s, 1 m, 2 m, 5 m, 10 m and 30 m, then
                    // wraps to 15 s, and the icon shows the new value. Any other current value,
                    // such as 45000, is reset to 15 s and drawn with inactiveColor.
                    int timeout = batterySettings.getScreenOffTimeout(getContext());
                    lockScreenImage.setColorFilter(activeColor);
                    switch (timeout) {
                        case 15000:
                            lockScreenImage.setImageResource(R.drawable.timeout_30s);
                            batterySettings.setScreenOffTimeout(getContext(), 30000);
                            break;
                        case 30000:
                            lockScreenImage.setImageResource(R.drawable.timeout_1m);
                            batterySettings.setScreenOffTimeout(getContext(), 60000);
                            break;
                        case 60000:
                            lockScreenImage.setImageResource(R.drawable.timeout_2m);
                            batterySettings.setScreenOffTimeout(getContext(), 120000);
                            break;
                        case 120000:
                            lockScreenImage.setImageResource(R.drawable.timeout_5m);
                            batterySettings.setScreenOffTimeout(getContext(), 300000);
                            break;
                        case 300000:
                            lockScreenImage.setImageResource(R.drawable.timeout_10m);
                            batterySettings.setScreenOffTimeout(getContext(), 600000);
                            break;
                        case 600000:
                            // fall back to 15s when 30m is not accepted
                            batterySettings.setScreenOffTimeout(getContext(), 1800000);
                            if (batterySettings.getScreenOffTimeout(getContext()) == 1800000) {
                                lockScreenImage.setImageResource(R.drawable.timeout_30m);
                            } else {
                                batterySettings.setScreenOffTimeout(getContext(), 15000);
                                lockScreenImage.setImageResource(R.drawable.timeout_15s);
                            }
                            break;
                        case 1800000:
                            lockScreenImage.setImageResource(R.drawable.timeout_15s);
                            batterySettings.setScreenOffTimeout(getContext(), 15000);
                            break;
                        default:
                            lockScreenImage.setImageResource(R.drawable.timeout_15s);
                            batterySettings.setScreenOffTimeout(getContext(), 15000);
                            lockScreenImage.setColorFilter(inactiveColor);
                            break;
                    }
                    break;
                case R.id.button_bluetooth:
                    if (batterySettings.isBluetoothEnabled()) {
                        batterySettings.setBluetoothEnabled(false);
                        bluetoothImage.setColorFilter(inactiveColor);
                    } else {
                        batterySettings.setBluetoothEnabled(true);
                        bluetoothImage.setColorFilter(activeColor);
                    }
                    break;
                case R.id.button_sync:
                    if (batterySettings.isMasterSyncEnabled()) {
                        batterySettings.setMasterSync(false);
                        syncImage.setColorFilter(inactiveColor);
                    } else {
                        batterySettings.setMasterSync(true);
                        syncImage.setColorFilter(activeColor);
                    }
                    break;
                case R.id.button_brightness:
                    // Brightness counts as active in both modes, so only the icon changes and the
                    // color stays activeColor.
                    if (batterySettings.getBrightnessMode() == SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                        batterySettings.setBrightnessMode(SCREEN_BRIGHTNESS_MODE_MANUAL);
                        brightnessImage.setImageResource(R.drawable.ic_brightness);
                    } else {
                        batterySettings.setBrightnessMode(SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        brightnessImage.setImageResource(R.drawable.ic_brightness_auto);
                    }
                    brightnessImage.setColorFilter(activeColor);
                    break;
                case R.id.button_data:
                    // The activity is started with FLAG_ACTIVITY_NEW_TASK. Mobile data is not
                    // switched here, and dataImage keeps its color until refreshToggles reads
                    // isMobileDataEnabled again.
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
                    startActivity(intent);
                    break;
                case R.id.button_rotate:
                    // Auto rotation counts as on only when it reads 1; any other value is treated
                    // as off, so the click turns it on.
                    if (batterySettings.getAutoRotation() == 1) {
                        batterySettings.setAutoRotation(0);
                        rotateImage.setColorFilter(inactiveColor);
                    } else {
                        batterySettings.setAutoRotation(1);
                        rotateImage.setColorFilter(activeColor);
                    }
                    break;
                case R.id.button_gps:
                    batterySettings.openLocationSettings();
                    break;
                case R.id.button_air:
                    batterySettings.openAirplaneSettings();
                    break;
            }
        }
    };
    private PreferenceStore preferenceStore;
    private LinearLayout chargingTipLayout;
    /**
     * mainActivity is static, so the latest call decides which activity gets openDrawer() from every
     * instance's menu button.
     */
    public static MainFragment newInstance(ActivityQC activity) {
        // The arguments bundle is empty; the fragment reads nothing from it.
        Bundle args = new Bundle();
        MainFragment fragment = new MainFragment();
        fragment.setArguments(args);
        mainActivity = activity;
        return fragment;
    }

    /**
     * Resets all three charge stages to the idle look: cyan backgrounds at full opacity, all four
     * bars dim, and each stage icon black at 20% alpha running railAnim, so no stage blinks. Its
     * colors come through getActivity(), so it must run only while the fragment is attached, which
     * batteryReceiver checks.
     */
    private void applyUnpluggedStyle() {
        quickChargingLayout.setBackgroundResource(R.drawable.icon_shape_progress_cyan);
        fullChargingLayout.setBackgroundResource(R.drawable.icon_shape_progress_cyan);
        trickleChargingLayout.setBackgroundResource(R.drawable.icon_shape_progress_cyan);
        quickChargingLayout.setAlpha(1f);
        fullChargingLayout.setAlpha(1f);
        trickleChargingLayout.setAlpha(1f);
        chargeBar1.setBackgroundColor(getActivity().getResources().getColor(R.color.color_progress_charge_dim));
        chargeBar2.setBackgroundColor(getActivity().getResources().getColor(R.color.color_progress_charge_dim));
        chargeBar3.setBackgroundColor(getActivity().getResources().getColor(R.color.color_progress_charge_dim));
        chargeBar4.setBackgroundColor(getActivity().getResources().getColor(R.color.color_progress_charge_dim));
        chargeBar1.setAlpha(1f);
        chargeBar2.setAlpha(1f);
        chargeBar3.setAlpha(1f);
        chargeBar4.setAlpha(1f);

        quickChargingImage.setColorFilter(getResources().getColor(R.color.color_black));
        fullChargingImage.setColorFilter(getResources().getColor(R.color.color_black));
        trickleChargingImage.setColorFilter(getResources().getColor(R.color.color_black));
        quickChargingImage.setAlpha(0.2f);
        fullChargingImage.setAlpha(0.2f);
        trickleChargingImage.setAlpha(0.2f);
        quickChargingImage.startAnimation(railAnim);
        fullChargingImage.startAnimation(railAnim);
        trickleChargingImage.startAnimation(railAnim);

    }

    /**
     * This updateRamInfo method for update ram info
     */
    private void updateRamInfo() {
        // availMem is in bytes, and dividing by 0x100000 (1,048,576) gives MB. The total comes
        // from readTotalMemory, the MemTotal line of /proc/meminfo, rather than from MemoryInfo.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        availMemMb = memoryInfo.availMem / 0x100000L;
        totalMemMb = readTotalMemory();
        double totalMb = totalMemMb;
        // Values under 1024 MB are shown in MB and larger ones in GB; for example, 3800 MB is
        // formatted from 3800 / 1024 ≈ 3.71.
        if (totalMb < 1024) {
            ramTotalText.setText(SizeFormatter.formatNumber(totalMb) + getString(R.string.mb));
        } else {
            ramTotalText.setText(String.format(SizeFormatter.formatNumber(totalMb / 1024)) + getString(R.string.gb));
        }
        // Set used & percent
        double usedMb = totalMemMb - availMemMb;
        if (usedMb < 1024) {
            ramUsedText.setText(SizeFormatter.formatNumber(usedMb) + getString(R.string.mb));
        } else {
            ramUsedText.setText(SizeFormatter.formatNumber(usedMb / 1024) + getString(R.string.gb));
        }
        // The used share becomes an angle: 2400 MB used of 3800 gives 2400 / 3800 * 360 = 227.4,
        // cut to 227. RamAnimTask and batteryReceiver both read this target.
        ramTargetAngle = (int) (usedMb / totalMb * 360);
    }

    /**
     * This updateBatteryInfo method for update battery information
     */

    private void updateBatteryInfo() {

        // temperatureRaw is in tenths of a degree Celsius: 315 shows 31.5°C, or 1.8 * 315 / 10 +
        // 32 = 88.7°F.
        if (useCelsius) {
            double temp = ThemeColors.temperatureRaw;
            batteryTempValueText.setText(String.format("%.1f", (float) temp / 10.0f) + "°C");
        } else {
            double temp = 1.8 * ThemeColors.temperatureRaw / 10 + 32;
            batteryTempValueText.setText(String.format("%.1f", (float) temp) + "°F");
        }

        // Readings above 100 are taken as millivolts, so 4200 shows 4.2. Smaller readings are
        // shown as they are, so 4 shows 4.0.
        if (ThemeColors.voltageRaw > 100) {
            voltageText.setText(String.format("%.1f", ThemeColors.voltageRaw / 1000f) + " " + getString(R.string.voltage_unit));
        } else {
            voltageText.setText(String.format("%.1f", ThemeColors.voltageRaw * 1f) + " " + getString(R.string.voltage_unit));
        }

        // Remaining capacity is the rated capacity scaled by the level: 3000 at 75% gives 3000 /
        // 100 * 75 = 2250.
        capacityText.setText(String.format("%d", (int) ((float) ThemeColors.batteryCapacity / 100f * ThemeColors.batteryLevel)) + " " + getString(R.string.battery_capacity_unit));
    }

    /**
     * This updateStorageInfo method for update storage information
     */
    private void updateStorageInfo() {
        // Measures the data partition with StatFs. Block size and counts are held in long
        // variables before multiplying, so large partitions do not overflow int. Any failure is
        // swallowed, which leaves the previous byte counts, texts and storageTargetAngle in place.
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            long availableBlocks = stat.getAvailableBlocks();
            // Set internal storage
            availStorageBytes = availableBlocks * blockSize;
            totalStorageBytes = totalBlocks * blockSize;
            // Append external storage
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // External storage is added only when it is not emulated, because emulated
                // external storage sits on the data partition already measured above.
                if (!Environment.isExternalStorageEmulated()) {
                    StatFs extStat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
                    totalStorageBytes += (long) extStat.getBlockCount() * extStat.getBlockSize();
                    availStorageBytes += (long) extStat.getAvailableBlocks() * extStat.getBlockSize();
                }
            }
            // Set total
            double totalMb = totalStorageBytes / 1048576d;
            if (totalMb < 1024) {
                storageTotalText.setText(SizeFormatter.formatNumber(totalMb) + getString(R.string.mb));
            } else {
                storageTotalText.setText(String.format(SizeFormatter.formatNumber(totalMb / 1024)) + getString(R.string.gb));
            }
            // Set used & percent
            double usedMb = (totalStorageBytes - availStorageBytes) / 1048576d;
            if (usedMb < 1024) {
                storageUsedText.setText(SizeFormatter.formatNumber(usedMb) + getString(R.string.mb));
            } else {
                storageUsedText.setText(SizeFormatter.formatNumber(usedMb / 1024) + getString(R.string.gb));

            }
            // The used share becomes an angle: 20 GB used of 64 GB gives 20 / 64 * 360 = 112.5,
            // cut to 112.
            storageTargetAngle = (int) (usedMb / totalMb * 360);
        } catch (Exception ignored) {
        }
    }

    /**
     * This updateCpuInfo method for update Cpu information
     */
    private void updateCpuInfo() {
        CpuTemperature.loadCpuInfo();
        // The reading from CpuTemperature is divided by 10, so 450 becomes 45.0. It must follow
        // loadCpuInfo on the line above.
        cpuTemp = (float) CpuTemperature.getCpuTemperature() / 10f;

        // fall back to the battery temperature when the reading is implausible
        if (cpuTemp < 10.0f) {
            // temperatureRaw / 10 is integer division, so 315 gives 31, not 31.5.
            cpuTemp = ThemeColors.temperatureRaw / 10;
        }

        // The angle maps the full circle to 100°C or 212°F. 45°C gives 45 * 3.6 = 162; in
        // Fahrenheit, 45°C is 113°F, giving 113 * 360 / 212 = 191.9, cut to 191.
        if (useCelsius) {
            cpuTargetAngle = (int) (cpuTemp * 360f / 100f);
        } else {
            cpuTargetAngle = (int) ((32f + 1.8f * cpuTemp) * 360f / 212f);
        }
    }

    /**
     * This applyThemeColors for themes
     */
    public void applyThemeColors() {
        // Sets activeColor and inactiveColor, which refreshToggles and buttonClickListener depend
        // on, so it must run before either. onCreateView and onResume both call it before those
        // are used.
        optimizeBgRes = R.drawable.pd_button_optimize_bg_orange;
        activeColor = ThemeColors.accentColor;
        inactiveColor = getActivity().getResources().getColor(R.color.color_icon_setting_off);
        ((ImageView) rootView.findViewById(R.id.img_menu)).setColorFilter(getActivity().getResources().getColor(R.color.color_gauge_progress));
        ((ImageView) rootView.findViewById(R.id.title_name_img)).setColorFilter(getActivity().getResources().getColor(R.color.color_white_2));
        optimizeText.setTextColor(getActivity().getResources().getColor(R.color.color_white_2));
        batteryGauge.setScaleProgressColor(getActivity().getResources().getColor(R.color.color_gauge_progress));
        batteryWheel.setBarColor(ThemeColors.barColor);
        optimizeButton.setBackgroundResource(optimizeBgRes);
        rootView.findViewById(R.id.layout_action_bar).setBackgroundColor(ThemeColors.cardBgColor);
        rootView.findViewById(R.id.layout_main_info).setBackgroundColor(ThemeColors.cardBgColor);
    }

    /**
     * Hides "What's New" if it is shown; returns true if it was shown
     */

    public boolean dismissWhatsNew() {
        // Unlike the close and open-now buttons, this does not store NEW_VALUE_7, so the panel
        // appears again at the next onCreateView.
        boolean needDismiss = true;
        if (whatsNewLayout.getVisibility() == View.VISIBLE) {
            whatsNewLayout.setVisibility(View.GONE);
        } else {
            needDismiss = false;
        }
        return needDismiss;
    }

    /**
     * Initializes data
     */
    public void initData() {
        // batterySettings is created here, so initData must run before onResume calls
        // refreshToggles and before any quick-setting click. updateCpuInfo fills cpuTargetAngle,
        // which startAllAnimations uses without refreshing it.
        batterySettings = new DeviceSettings(getActivity());
        updateCpuInfo();
        issueCount = 0;
        // The scan runs on the pool executor only while ThemeColors.problemFixed is false.
        // Otherwise issueCount stays 0, and the issue wheel later sits at a full 360.
        if (!ThemeColors.problemFixed) {
            // scan for potential power issue apps
            new IssueScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // batteryProgress starts at 360, which the percent formula in BatteryAnimTask reads as 0%,
        // until the real level is animated in.
        batteryGauge.setTargetValue(100.0f);
        batteryWheel.setWheelPadding(0, 0, 0, 0);
        batteryProgress = 360;
        // Both timers start together: resetTimer stops the spinners at 1.5 s, and resolveTimer
        // starts the real animations at 4 s.
        resetTimer.start();
        resolveTimer.start();
        waveDrawable = new WaveDrawable(getActivity().getResources().getColor(R.color.color_white), getActivity().getResources().getDimensionPixelSize(R.dimen.ic_power_issue_width_hight) / 2, 0.2f);
        powerIssueIcon.setBackgroundDrawable(waveDrawable);
        waveDrawable.setWaveInterpolator(new LinearInterpolator());
        waveDrawable.startAnimation();
    }


    /**
     * Repaints every quick-setting icon from the current system state, including the three that
     * clicks only hand off to settings screens. It needs batterySettings from initData and the
     * colors from applyThemeColors.
     */
    public void refreshToggles() {
        if (batterySettings.isWifiEnabled()) {
            wifiImage.setColorFilter(activeColor);
        } else {
            wifiImage.setColorFilter(inactiveColor);
        }
        if (batterySettings.isMobileDataEnabled()) {
            dataImage.setColorFilter(activeColor);
        } else {
            dataImage.setColorFilter(inactiveColor);
        }
        if (batterySettings.isMasterSyncEnabled()) {
            syncImage.setColorFilter(activeColor);
        } else {
            syncImage.setColorFilter(inactiveColor);
        }
        if (batterySettings.isBluetoothEnabled()) {
            bluetoothImage.setColorFilter(activeColor);
        } else {
            bluetoothImage.setColorFilter(inactiveColor);
        }
        if (batterySettings.getBrightnessMode() == SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            brightnessImage.setImageResource(R.drawable.ic_brightness_auto);
        } else {
            brightnessImage.setImageResource(R.drawable.ic_brightness);
        }
        brightnessImage.setColorFilter(activeColor);
        if (batterySettings.getAutoRotation() == 1) {
            rotateImage.setColorFilter(activeColor);
        } else {
            rotateImage.setColorFilter(inactiveColor);
        }
        if (batterySettings.isAirplaneModeOn()) {
            airImage.setColorFilter(activeColor);
        } else {
            airImage.setColorFilter(inactiveColor);
        }
        if (batterySettings.isGpsEnabled()) {
            gpsImage.setColorFilter(activeColor);
        } else {
            gpsImage.setColorFilter(inactiveColor);
        }
        // The timeout icon matches only the exact steps that the lock-screen button cycles
        // through; any other value keeps the previous icon and turns inactiveColor.
        int timeout = batterySettings.getScreenOffTimeout(getContext());
        lockScreenImage.setColorFilter(activeColor);
        switch (timeout) {
            case 15000:
                lockScreenImage.setImageResource(R.drawable.timeout_15s);
                break;
            case 30000:
                lockScreenImage.setImageResource(R.drawable.timeout_30s);
                break;
            case 60000:
                lockScreenImage.setImageResource(R.drawable.timeout_1m);
                break;

            case 120000:
                lockScreenImage.setImageResource(R.drawable.timeout_2m);
                break;

            case 300000:
                lockScreenImage.setImageResource(R.drawable.timeout_5m);
                break;
            case 600000:
                lockScreenImage.setImageResource(R.drawable.timeout_10m);
                break;
            case 1800000:
                lockScreenImage.setImageResource(R.drawable.timeout_30m);
                break;
            default:
                lockScreenImage.setColorFilter(inactiveColor);
                break;
        }
        // Vibrate and normal only recolor and keep whatever icon is already set; silent also swaps
        // in ic_silent.
        switch (batterySettings.getRingerMode()) {
            case AudioManager.RINGER_MODE_VIBRATE:
                soundImage.setColorFilter(activeColor);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                soundImage.setColorFilter(activeColor);
                break;
            case AudioManager.RINGER_MODE_SILENT:
                soundImage.setImageResource(R.drawable.ic_silent);
                soundImage.setColorFilter(inactiveColor);
                break;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: bindViews reads rootView, so it follows the inflate;
        // applyThemeColors precedes initData so the toggle colors exist; and initData needs the
        // wheels and icon that bindViews found.
        rootView = inflater.inflate(R.layout.main_fragment, container, false);
        preferenceStore = new PreferenceStore(getActivity());
        adView = (AdView)
                rootView.findViewById(R.id.adView);
        adContainer = (FrameLayout) rootView.findViewById(R.id.view_ad);
        fbAdContainer = (RelativeLayout) rootView.findViewById(R.id.adFBView);

        blinkAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.blink);
        railAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.rail);
        bindViews(rootView);
        batteryWheel.setProgress(360);
        getProButton = (FrameLayout) rootView.findViewById(R.id.icon_get_pro);
        getProButton.setOnClickListener(itemClickListener);
        // Ads and the get-pro button appear only while PurchaseManager.isInAppShown is true;
        // otherwise the banner is never requested.
        if (PurchaseManager.isInAppShown(getActivity())) {
            getProButton.setVisibility(View.VISIBLE);
            loadAds();
        }
        try {
            // A TEMP_UNIT of 1 selects Celsius and any other number selects Fahrenheit. The CPU
            // label starts at 0 in that unit until CpuAnimTask writes it.
            if (Integer.parseInt(preferenceStore.getValue("TEMP_UNIT")) == 1) {
                useCelsius = true;
                cpuTempText.setText(String.format("%d", 0) + "°C");
            } else {
                useCelsius = false;
                cpuTempText.setText(String.format("%d", 0) + "°F");
            }
        } catch (Exception ignored) {
            useCelsius = false; // use Fahrenheit as default
            cpuTempText.setText(String.format("%d", 0) + "°F");
        }
        // All percent labels start at 0%, matching the wheels before the first animation.
        storagePercentText.setText(String.format("%d", 0) + "%");
        ramPercentText.setText(String.format("%d", 0) + "%");
        batteryPercentText.setText(String.format("%d", 0) + "%");
        applyThemeColors();
        applyFontsAndText();
        initData();
        rootView.findViewById(R.id.layout_battery_usage_info).setVisibility(View.GONE);
        dateText.setText(DateUtils.today());
        // Show "What's New" until it has been dismissed
        if (!preferenceStore.getValue("NEW_VALUE_7").equalsIgnoreCase("true")) {
            whatsNewLayout.setVisibility(View.VISIBLE);
            whatsNewLayout.bringToFront();
        }
        return rootView;
    }


    /**
     * Apply fonts and text values
     */
    public void applyFontsAndText() {
        /*
        Set text view cards
         */
        if (isCharging) {
            ((TextView) rootView.findViewById(R.id.tv_time_left_text)).setText((R.string.charging_left));
        } else {
            ((TextView) rootView.findViewById(R.id.tv_time_left_text)).setText((R.string.time_left));
        }
        ((TextView) rootView.findViewById(R.id.tv_time_h_unit)).setText((R.string.home_digital_time_hour));
        ((TextView) rootView.findViewById(R.id.tv_time_m_unit)).setText((R.string.home_digital_time_minute));
        // The issue text depends on ThemeColors.problemFixed. When it is false, the label is built
        // from issueCount, which is 0 until the scan finishes, so it reads "0+ " followed by the
        // power_issue string.
        if (ThemeColors.problemFixed) {
            powerIssueText.setText((R.string.prolem_has_been_fixed));
            optimizeText.setText(getString(R.string.btn_optimize));
        } else {
            optimizeText.setText(getString(R.string.lp_resolve_btn_txt));
            powerIssueText.setText(String.format("%d", issueCount) + "+ " + getString(R.string.power_issue));
        }
        ((TextView) rootView.findViewById(R.id.tv_battery)).setText((R.string.battery));
        ((TextView) rootView.findViewById(R.id.tv_cpu)).setText((R.string.cpu));
        ((TextView) rootView.findViewById(R.id.tv_storage)).setText((R.string.storage));
        ((TextView) rootView.findViewById(R.id.tv_ram)).setText((R.string.ram));
        ((TextView) rootView.findViewById(R.id.tv_battery_temp)).setText((R.string.temperature));
        ((TextView) rootView.findViewById(R.id.tv_battery_von)).setText((R.string.voltage));
        ((TextView) rootView.findViewById(R.id.tv_battery_cap)).setText((R.string.battery_info_capacity));
        ((TextView) rootView.findViewById(R.id.battery_trend)).setText((R.string.scenery_card_battery_title));
        ((TextView) rootView.findViewById(R.id.tv_quick_charging)).setText((R.string.fast_charging));
        ((TextView) rootView.findViewById(R.id.tv_full_charging)).setText((R.string.full_charging));
        ((TextView) rootView.findViewById(R.id.tv_trickle_charging)).setText((R.string.trickle_charging));

        /**
         * Set fonts
         */
        ((TextView) rootView.findViewById(R.id.tv_time_h_unit)).setText((R.string.home_digital_time_hour));
        ((TextView) rootView.findViewById(R.id.tv_time_m_unit)).setText((R.string.home_digital_time_minute));
        // The three typefaces are loaded from asset fonts on every call, and onResume calls this
        // each time the screen resumes.
        Typeface mediumType = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        Typeface regularType = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface spaceType = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        ((TextView) rootView.findViewById(R.id.tv_battery_percent)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_time_left_text)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_time_h)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_time_h_unit)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_time_m)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_time_m_unit)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_battery)).setTypeface(mediumType);
        ((TextView) rootView.findViewById(R.id.tv_optimize)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_storage_info)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_storage)).setTypeface(mediumType);
        ((TextView) rootView.findViewById(R.id.tv_cpu_info)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_cpu)).setTypeface(mediumType);
        ((TextView) rootView.findViewById(R.id.tv_ram_info)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_ram)).setTypeface(mediumType);
        ((TextView) rootView.findViewById(R.id.tv_storage_current)).setTypeface(regularType, Typeface.BOLD);
        ((TextView) rootView.findViewById(R.id.tv_storage_total)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_ram_current)).setTypeface(regularType, Typeface.BOLD);
        ((TextView) rootView.findViewById(R.id.tv_ram_total)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_battery_temp_value)).setTypeface(regularType, Typeface.BOLD);
        ((TextView) rootView.findViewById(R.id.tv_battery_temp)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_battery_von_value)).setTypeface(regularType, Typeface.BOLD);
        ((TextView) rootView.findViewById(R.id.tv_battery_von)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_battery_cap_value)).setTypeface(regularType, Typeface.BOLD);
        ((TextView) rootView.findViewById(R.id.tv_battery_cap)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.battery_trend)).setTypeface(mediumType);
        ((TextView) rootView.findViewById(R.id.date)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_quick_charging)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_full_charging)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_trickle_charging)).setTypeface(regularType);
        ((ImageView) rootView.findViewById(R.id.title_img)).setColorFilter(Color.WHITE);
        ((ImageView) rootView.findViewById(R.id.img_close)).setColorFilter(Color.WHITE);

        /**
         * Set "What's new"
         */
        ((TextView) rootView.findViewById(R.id.tv_what_new)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_smart_lock)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_1)).setTypeface(mediumType);
        ((TextView) rootView.findViewById(R.id.tv_1_content)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_2)).setTypeface(mediumType);
        ((TextView) rootView.findViewById(R.id.tv_2_content)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_3)).setTypeface(mediumType);
        ((TextView) rootView.findViewById(R.id.tv_3_content)).setTypeface(regularType);
        ((TextView) rootView.findViewById(R.id.tv_open_now)).setTypeface(mediumType);

        /**
         * Set Ad
         */
        ((TextView) rootView.findViewById(R.id.tv_ad_notice)).setTypeface(spaceType);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 0 matches the optimize launch, and 1 matches the RAM, junk and CPU launches
        // in itemClickListener. After a successful optimize, the issue count is cleared and its
        // row hidden, so the replayed issue wheel targets 360 and does not move.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                issueCount = 0;
                powerIssueLayout.setVisibility(View.INVISIBLE);
                delayTimer.start();
            }
        } else if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                delayTimer.start();
            }
        }// 12 = BatteryInfoActivity, not handled
    }

    private FrameLayout quickChargingLayout, fullChargingLayout, trickleChargingLayout;
    private ImageView quickChargingImage, fullChargingImage, trickleChargingImage;
    private View chargeBar1, chargeBar2, chargeBar3, chargeBar4;

    /**
     * Highlights the charging stage for the current battery level
     */
    public void applyChargingStyle() {
        // The stage follows the level. Under 80, the quick stage blinks; from 80 to 94, the full
        // stage blinks with bars 1 and 2 filled; at 95 or more, the trickle stage blinks with all
        // four bars filled. At 85%, for example, the second branch runs. Each branch sets every
        // layout, bar and icon, so nothing from an earlier call carries over.
        if (ThemeColors.batteryLevel < 80) {
            quickChargingLayout.setBackgroundResource(ThemeColors.progressDrawable);
            fullChargingLayout.setBackgroundResource(R.drawable.icon_shape_progress_cyan);
            trickleChargingLayout.setBackgroundResource(R.drawable.icon_shape_progress_cyan);
            quickChargingLayout.setAlpha(0.6f);
            fullChargingLayout.setAlpha(1.0f);
            trickleChargingLayout.setAlpha(1.0f);

            chargeBar1.setBackgroundColor(getActivity().getResources().getColor(R.color.color_progress_charge_dim));
            chargeBar2.setBackgroundColor(getActivity().getResources().getColor(R.color.color_progress_charge_dim));
            chargeBar3.setBackgroundColor(getActivity().getResources().getColor(R.color.color_progress_charge_dim));
            chargeBar4.setBackgroundColor(getActivity().getResources().getColor(R.color.color_progress_charge_dim));
            chargeBar1.setAlpha(1f);
            chargeBar2.setAlpha(1f);
            chargeBar3.setAlpha(1f);
            chargeBar4.setAlpha(1f);
            quickChargingImage.setColorFilter(getResources().getColor(R.color.color_text_progress_charge));
            fullChargingImage.setColorFilter(getResources().getColor(R.color.color_black));
            trickleChargingImage.setColorFilter(getResources().getColor(R.color.color_black));
            quickChargingImage.setAlpha(1f);
            fullChargingImage.setAlpha(0.2f);
            trickleChargingImage.setAlpha(0.2f);
            quickChargingImage.startAnimation(blinkAnim);
            fullChargingImage.startAnimation(railAnim);
            trickleChargingImage.startAnimation(railAnim);
        } else if (ThemeColors.batteryLevel < 95) {
            quickChargingLayout.setBackgroundResource(ThemeColors.progressDrawable);
            fullChargingLayout.setBackgroundResource(ThemeColors.progressDrawable);
            trickleChargingLayout.setBackgroundResource(R.drawable.icon_shape_progress_cyan);
            quickChargingLayout.setAlpha(0.6f);
            fullChargingLayout.setAlpha(0.6f);
            trickleChargingLayout.setAlpha(1.0f);
            chargeBar1.setBackgroundColor(ThemeColors.cardBgColor);
            chargeBar2.setBackgroundColor(ThemeColors.cardBgColor);
            chargeBar3.setBackgroundColor(getActivity().getResources().getColor(R.color.color_progress_charge_dim));
            chargeBar4.setBackgroundColor(getActivity().getResources().getColor(R.color.color_progress_charge_dim));
            chargeBar1.setAlpha(0.6f);
            chargeBar2.setAlpha(0.6f);
            chargeBar3.setAlpha(1f);
            chargeBar4.setAlpha(1f);

            quickChargingImage.setColorFilter(getResources().getColor(R.color.color_text_progress_charge));
            fullChargingImage.setColorFilter(getResources().getColor(R.color.color_text_progress_charge));
            trickleChargingImage.setColorFilter(getResources().getColor(R.color.color_black));
            quickChargingImage.setAlpha(1f);
            fullChargingImage.setAlpha(1f);
            trickleChargingImage.setAlpha(0.2f);
            quickChargingImage.startAnimation(railAnim);
            fullChargingImage.startAnimation(blinkAnim);
            trickleChargingImage.startAnimation(railAnim);

        } else {// 95% and above
            quickChargingLayout.setBackgroundResource(ThemeColors.progressDrawable);
            fullChargingLayout.setBackgroundResource(ThemeColors.progressDrawable);
            trickleChargingLayout.setBackgroundResource(ThemeColors.progressDrawable);
            quickChargingLayout.setAlpha(0.6f);
            fullChargingLayout.setAlpha(0.6f);
            trickleChargingLayout.setAlpha(0.6f);

            chargeBar1.setBackgroundColor(ThemeColors.cardBgColor);
            chargeBar2.setBackgroundColor(ThemeColors.cardBgColor);
            chargeBar3.setBackgroundColor(ThemeColors.cardBgColor);
            chargeBar4.setBackgroundColor(ThemeColors.cardBgColor);
            chargeBar1.setAlpha(0.6f);
            chargeBar2.setAlpha(0.6f);
            chargeBar3.setAlpha(0.6f);
            chargeBar4.setAlpha(0.6f);
            quickChargingImage.setColorFilter(getResources().getColor(R.color.color_text_progress_charge));
            fullChargingImage.setColorFilter(getResources().getColor(R.color.color_text_progress_charge));
            trickleChargingImage.setColorFilter(getResources().getColor(R.color.color_text_progress_charge));
            quickChargingImage.setAlpha(1f);
            fullChargingImage.setAlpha(1f);
            trickleChargingImage.setAlpha(1f);
            quickChargingImage.startAnimation(railAnim);
            fullChargingImage.startAnimation(railAnim);
            trickleChargingImage.startAnimation(blinkAnim);
        }
    }

    /**
     * Same look as the 95%-and-above charging branch, except all three icons run railAnim, so none
     * blinks.
     */
    public void applyFullyChargedStyle() {
        quickChargingLayout.setBackgroundResource(ThemeColors.progressDrawable);
        fullChargingLayout.setBackgroundResource(ThemeColors.progressDrawable);
        trickleChargingLayout.setBackgroundResource(ThemeColors.progressDrawable);
        quickChargingLayout.setAlpha(0.6f);
        fullChargingLayout.setAlpha(0.6f);
        trickleChargingLayout.setAlpha(0.6f);
        chargeBar1.setBackgroundColor(ThemeColors.cardBgColor);
        chargeBar2.setBackgroundColor(ThemeColors.cardBgColor);
        chargeBar3.setBackgroundColor(ThemeColors.cardBgColor);
        chargeBar4.setBackgroundColor(ThemeColors.cardBgColor);
        chargeBar1.setAlpha(0.6f);
        chargeBar2.setAlpha(0.6f);
        chargeBar3.setAlpha(0.6f);
        chargeBar4.setAlpha(0.6f);
        quickChargingImage.setColorFilter(getResources().getColor(R.color.color_text_progress_charge));
        fullChargingImage.setColorFilter(getResources().getColor(R.color.color_text_progress_charge));
        trickleChargingImage.setColorFilter(getResources().getColor(R.color.color_text_progress_charge));
        quickChargingImage.setAlpha(1f);
        fullChargingImage.setAlpha(1f);
        trickleChargingImage.setAlpha(1f);
        quickChargingImage.startAnimation(railAnim);
        fullChargingImage.startAnimation(railAnim);
        trickleChargingImage.startAnimation(railAnim);
    }

    /**
     * Routes taps on the cards, stage icons, menu and get-pro buttons. Charge-stage taps and the
     * tip button open AppActionDialog with an index from 1 to 4. Screens are started through the
     * activity: cleaning with request code 1, battery info with 12 and optimize with 0, matching
     * onActivityResult.
     */
    View.OnClickListener itemClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            // Any exception in a click, including a null getActivity(), is swallowed and the tap does
            // nothing.
            try {
                switch (view.getId()) {
                    case R.id.quick_chaging:
                        chargingTipDialog = new AppActionDialog(getActivity());
                        chargingTipDialog.show(2);
                        break;
                    case R.id.full_charging:
                        chargingTipDialog = new AppActionDialog(getActivity());
                        chargingTipDialog.show(3);
                        break;
                    case R.id.trickle_charging:
                        chargingTipDialog = new AppActionDialog(getActivity());
                        chargingTipDialog.show(4);
                        break;
                    case R.id.btn_menu:
                        // Uses the static activity stored by the latest newInstance call.
                        mainActivity.openDrawer();
                        break;
                    case R.id.icon_get_pro:
                        // purchasePro runs only when ActivityQC.resultHandler is set; otherwise
                        // the tap does nothing.
                        if (ActivityQC.resultHandler != null) {
                            ActivityQC.resultHandler.purchasePro();
                        }
                        break;

                    case R.id.layout_battery_usage_info:
                        Intent batteryUsageIntent = new Intent(getActivity(), BatteryChargeHistory.class);
                        // Each screen launched from here gets KILL=false, except
                        // BatteryInfoActivity, which gets no extras.
                        batteryUsageIntent.putExtra("KILL", false);
                        getActivity().startActivity(batteryUsageIntent);
                        getActivity().overridePendingTransition(R.anim.slide_in_left,
                                R.anim.fade_out);
                        break;
                    case R.id.fl_ram_info:
                        Intent cleanRamIntent = new Intent(getActivity(), CleanRAMActivity.class);
                        cleanRamIntent.putExtra("KILL", false);
                        getActivity().startActivityForResult(cleanRamIntent, 1);
                        getActivity().overridePendingTransition(R.anim.slide_in_left,
                                R.anim.fade_out);
                        break;
                    case R.id.fl_storage_info:
                        Intent cleanJunkIntent = new Intent(getActivity(), CleanJunkActivity.class);
                        cleanJunkIntent.putExtra("KILL", false);
                        getActivity().startActivityForResult(cleanJunkIntent, 1);
                        getActivity().overridePendingTransition(R.anim.slide_in_left,
                                R.anim.fade_out);
                        break;
                    case R.id.fl_cpu_info:
                        Intent coolDownCPUIntent = new Intent(getActivity(), CoolDownCPUActivity.class);
                        coolDownCPUIntent.putExtra("KILL", false);
                        getActivity().startActivityForResult(coolDownCPUIntent, 1);
                        getActivity().overridePendingTransition(R.anim.slide_in_left,
                                R.anim.fade_out);
                        break;
                    case R.id.layout_battety_more_info:
                        Intent batteryInfoIntent = new Intent(getActivity(), BatteryInfoActivity.class);
                        getActivity().startActivityForResult(batteryInfoIntent, 12);
                        getActivity().overridePendingTransition(R.anim.slide_in_left,
                                R.anim.fade_out);
                        break;
                    case R.id.ll_btn_charging_tip:
                        chargingTipDialog = new AppActionDialog(getActivity());
                        chargingTipDialog.show(1);
                        break;
                    case R.id.layout_view_battery_info:
                    case R.id.btn_optimize:
                        // Both the view-battery card and the optimize button store the current
                        // time in milliseconds as a string under NEW_VALUE_6, then open
                        // FastChargeActivity with OPTIMIZE=true and request code 0.
                        preferenceStore.setValue("NEW_VALUE_6", System.currentTimeMillis() + "");
                        Intent intent = new Intent(getActivity(), FastChargeActivity.class);
                        intent.putExtra("KILL", false);
                        intent.putExtra("OPTIMIZE", true);
                        getActivity().startActivityForResult(intent, 0);
                        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                        break;
                }
            } catch (Exception ignored) {
            }
        }
    };

    /**
     * Loads Banner ads
     */
    public void loadAds() {
        // Skipped when getActivity() is null.
        if (getActivity() != null) {
            // isInAppShown is checked again when the ad arrives, so if it turned false during the
            // request, adContainer stays hidden and adShown stays false.
            adView.setAdListener(new AdEventListener(getActivity().getApplicationContext()) {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (PurchaseManager.isInAppShown(MainFragment.this.getActivity())) {
                        adContainer.setVisibility(View.VISIBLE);
                        adShown = true;
                    }
                }

                @Override
                public void onAdFailedToLoad(int adError) {
                    super.onAdFailedToLoad(adError);
                    // fall back to the Facebook banner
                    loadFacebookAd();
                }
            });

            // The request registers the device id from R.string.test_id as a test device.
            adView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().addTestDevice(getString(R.string.test_id)).build());

        }
    }

    /**
     * Runs only as the fallback when the other banner fails. Its onAdLoaded callback shows adContainer
     * under the same isInAppShown check.
     */
    public void loadFacebookAd() {
        // The banner uses the placement id from R.string.facebook_ads_banner at 50dp height and
        // joins fbAdContainer. Its listener is set before loadAd, so the load callback reaches it.
        // onError does nothing, so adContainer stays hidden when both banners fail.
        fbBannerAd = new com.facebook.ads.AdView(getActivity(), getString(R.string.facebook_ads_banner), com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        fbAdContainer.addView(fbBannerAd);
        fbBannerAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                if (PurchaseManager.isInAppShown(MainFragment.this.getActivity())) {
                    adContainer.setVisibility(View.VISIBLE);
                    adShown = true;
                }
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
            }
        });
        fbBannerAd.loadAd();
    }

    /**
     * Starts all animations
     */
    public void startAllAnimations() {
        // Each wheel is reset to its start position, and its task is launched on the pool
        // executor, so all five run at once. RAM and storage targets are refreshed here, while
        // batteryTargetAngle comes from the latest broadcast and cpuTargetAngle from the latest
        // updateCpuInfo.
        batteryWheel.setProgress(360);
        batteryProgress = 360;
        new BatteryAnimTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        issueProgress = 0;
        // The issue angle shrinks as the count grows and reaches 0 at 50: 10 issues give 360 - 10
        // / 50 * 360 = 288, and no issues give 360. The two clamps keep it within 0 to 360.
        issueTargetAngle = 360 - (int) ((float) issueCount / 50 * 360);
        issueTargetAngle = issueTargetAngle < 0 ? 0 : issueTargetAngle;
        issueTargetAngle = issueTargetAngle > 360 ? 360 : issueTargetAngle;
        powerIssueWheel.setProgress(0);
        new PowerIssueAnimTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        ramProgress = 0;
        updateRamInfo();
        ramWheel.setProgress(0);
        new RamAnimTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        storageProgress = 0;
        updateStorageInfo();
        storageWheel.setProgress(0);
        new StorageAnimTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        cpuProgress = 0;
        cpuWheel.setProgress(0);
        new CpuAnimTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reads total memory in MB from the meminfo file
     *
     * @return total memory in MB, or -1 on read failure
     */
    public long readTotalMemory() {
        long total = -1;
        try {
            // The first /proc/meminfo line has the form "MemTotal: 3891200 kB". Splitting on
            // whitespace makes index 1 the kB figure, and dividing by 1024 gives 3800 MB. An
            // IOException leaves the result at -1.
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
            int totalMb = Integer.valueOf(reader.readLine().split("\\s+")[1]).intValue() / 1024;
            reader.close();
            total = totalMb;
        } catch (IOException ignored) {
        }
        return total;
    }

    /**
     * Bind view method for listener button, action, actionbar, footer
     */
    public void bindViews(View view) {
        // Some views are read from the parameter and others from rootView, so rootView must
        // already be set, as onCreateView does before calling this.
        whatsNewLayout = (RelativeLayout) view.findViewById(R.id.layout_what_new);
        batteryGauge = (GaugeView) view.findViewById(R.id.gauge_view_battery_info);
        batteryWheel = (ProgressWheel) view.findViewById(R.id.progress_bar_battery_info);
        powerIssueWheel = (ProgressWheel) view.findViewById(R.id.progress_bar_power_issue_info);
        ramWheel = (ProgressWheel) view.findViewById(R.id.progress_bar_ram_info);
        storageWheel = (ProgressWheel) view.findViewById(R.id.progress_storage_info);
        cpuWheel = (ProgressWheel) view.findViewById(R.id.progress_cpu_info);
        // The four side wheels spin until resetTimer stops them 1.5 s after initData; batteryWheel
        // is not started here.
        powerIssueWheel.startSpinning();
        ramWheel.startSpinning();
        storageWheel.startSpinning();
        cpuWheel.startSpinning();
        optimizeButton = (LinearLayout) view.findViewById(R.id.btn_optimize);
        powerIssueLayout = (LinearLayout) view.findViewById(R.id.layout_power_issue);
        menuButton = (FrameLayout) view.findViewById(R.id.btn_menu);
        ramInfoLayout = (RelativeLayout) view.findViewById(R.id.fl_ram_info);
        storageInfoLayout = (RelativeLayout) view.findViewById(R.id.fl_storage_info);
        batteryMoreInfoLayout = (LinearLayout) view.findViewById(R.id.layout_battety_more_info);
        cpuInfoLayout = (RelativeLayout) view.findViewById(R.id.fl_cpu_info);
        viewBatteryInfoLayout = (RelativeLayout) view.findViewById(R.id.layout_view_battery_info);
        powerIssueIcon = view.findViewById(R.id.ic_power_issue);
        optimizeText = (TextView) view.findViewById(R.id.tv_optimize);
        batteryPercentText = (TextView) view.findViewById(R.id.tv_battery_percent);
        powerIssueText = (TextView) view.findViewById(R.id.tv_power_issue);
        timeHourText = (TextView) view.findViewById(R.id.tv_time_h);
        timeMinuteText = (TextView) view.findViewById(R.id.tv_time_m);
        ramUsedText = (TextView) view.findViewById(R.id.tv_ram_current);
        ramTotalText = (TextView) view.findViewById(R.id.tv_ram_total);
        ramPercentText = (TextView) view.findViewById(R.id.tv_ram_info);
        storageTotalText = (TextView) view.findViewById(R.id.tv_storage_total);
        storageUsedText = (TextView) view.findViewById(R.id.tv_storage_current);
        storagePercentText = (TextView) view.findViewById(R.id.tv_storage_info);
        cpuTempText = (TextView) view.findViewById(R.id.tv_cpu_info);
        batteryTempValueText = (TextView) view.findViewById(R.id.tv_battery_temp_value);
        voltageText = (TextView) view.findViewById(R.id.tv_battery_von_value);
        capacityText = (TextView) view.findViewById(R.id.tv_battery_cap_value);

        /*
        Menubar
         */
        wifiButton = (FrameLayout) view.findViewById(R.id.button_wifi);
        soundButton = (FrameLayout) view.findViewById(R.id.button_sound);
        lockScreenButton = (FrameLayout) view.findViewById(R.id.button_lock_screen);
        bluetoothButton = (FrameLayout) view.findViewById(R.id.button_bluetooth);
        syncButton = (FrameLayout) view.findViewById(R.id.button_sync);
        brightnessButton = (FrameLayout) view.findViewById(R.id.button_brightness);
        dataButton = (FrameLayout) view.findViewById(R.id.button_data);
        rotateButton = (FrameLayout) view.findViewById(R.id.button_rotate);
        gpsButton = (FrameLayout) view.findViewById(R.id.button_gps);
        airButton = (FrameLayout) view.findViewById(R.id.button_air);
        /*
        Image
         */
        brightnessImage = (ImageView) view.findViewById(R.id.image_brightness);
        soundImage = (ImageView) view.findViewById(R.id.image_sound);
        lockScreenImage = (ImageView) view.findViewById(R.id.image_lock_screen);
        rotateImage = (ImageView) view.findViewById(R.id.image_rotate);
        gpsImage = (ImageView) view.findViewById(R.id.image_gps);
        wifiImage = (ImageView) view.findViewById(R.id.image_wifi);
        dataImage = (ImageView) view.findViewById(R.id.image_data);
        syncImage = (ImageView) view.findViewById(R.id.image_sync);
        bluetoothImage = (ImageView) view.findViewById(R.id.image_bluetooth);
        airImage = (ImageView) view.findViewById(R.id.image_air);
        chartPager = (ViewPager) view.findViewById(R.id.chart);
        chartIndicator = (CircleIndicator) view.findViewById(R.id.indicator);
        /*
        Date text
         */
        dateText = (TextView) view.findViewById(R.id.date);
        // itemClickListener serves the cards, menu and optimize button, and buttonClickListener
        // below serves the quick-setting row.
        batteryUsageInfoLayout = (RelativeLayout) view.findViewById(R.id.layout_battery_usage_info);
        batteryUsageInfoLayout.setOnClickListener(itemClickListener);
        menuButton.setOnClickListener(itemClickListener);
        optimizeButton.setOnClickListener(itemClickListener);
        ramInfoLayout.setOnClickListener(itemClickListener);
        batteryMoreInfoLayout.setOnClickListener(itemClickListener);
        storageInfoLayout.setOnClickListener(itemClickListener);
        cpuInfoLayout.setOnClickListener(itemClickListener);
        viewBatteryInfoLayout.setOnClickListener(itemClickListener);
        /*
        Actions in short cut
         */
        wifiButton.setOnClickListener(buttonClickListener);
        soundButton.setOnClickListener(buttonClickListener);
        lockScreenButton.setOnClickListener(buttonClickListener);
        bluetoothButton.setOnClickListener(buttonClickListener);
        syncButton.setOnClickListener(buttonClickListener);
        brightnessButton.setOnClickListener(buttonClickListener);
        dataButton.setOnClickListener(buttonClickListener);
        rotateButton.setOnClickListener(buttonClickListener);
        gpsButton.setOnClickListener(buttonClickListener);
        airButton.setOnClickListener(buttonClickListener);


        quickChargingLayout = (FrameLayout) rootView.findViewById(R.id.quick_chaging);
        fullChargingLayout = (FrameLayout) rootView.findViewById(R.id.full_charging);
        trickleChargingLayout = (FrameLayout) rootView.findViewById(R.id.trickle_charging);
        quickChargingImage = (ImageView) rootView.findViewById(R.id.img_quick_charging);
        fullChargingImage = (ImageView) rootView.findViewById(R.id.img_full_charging);
        trickleChargingImage = (ImageView) rootView.findViewById(R.id.img_trickle_charging);
        chargeBar1 = rootView.findViewById(R.id.view1);
        chargeBar2 = rootView.findViewById(R.id.view2);
        chargeBar3 = rootView.findViewById(R.id.view3);
        chargeBar4 = rootView.findViewById(R.id.view4);

        chargingTipLayout = (LinearLayout) rootView.findViewById(R.id.ll_btn_charging_tip);
        chargingTipLayout.setOnClickListener(itemClickListener);
        quickChargingLayout.setOnClickListener(itemClickListener);
        fullChargingLayout.setOnClickListener(itemClickListener);
        trickleChargingLayout.setOnClickListener(itemClickListener);
        /*whatsnew close*/
        FrameLayout closeButton = (FrameLayout) rootView.findViewById(R.id.btn_close);
        // Closing stores NEW_VALUE_7 as "true" so onCreateView stops showing the panel; the
        // open-now button below also stores NEW_VALUE_3 as "true".
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide now
                preferenceStore.setValue("NEW_VALUE_7", "true");
                whatsNewLayout.setVisibility(View.GONE);
            }
        });
        FrameLayout btnOpen = (FrameLayout) rootView.findViewById(R.id.btn_open_now);
        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide now
                preferenceStore.setValue("NEW_VALUE_7", "true");
                preferenceStore.setValue("NEW_VALUE_3", "true");
                whatsNewLayout.setVisibility(View.GONE);
            }
        });
        // swallow clicks so they do not reach the views below
        whatsNewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Updates the time-left display
     *
     * @param minutes
     */
    public void updateTimeLeft(int minutes) {
        // Negative minutes show 00:00, 91 minutes show 01:31 and 1200 show 20:00. %02d pads but
        // does not cap, so 6000 minutes show 100 hours.
        int hrs = minutes / 60 < 0 ? 0 : minutes / 60;
        int mins = minutes % 60 < 0 ? 0 : minutes % 60;
        timeHourText.setText(String.format("%02d", hrs));
        timeMinuteText.setText(String.format("%02d", mins));
    }

    /**
     * Resume, pause and destroy lifecycle callbacks
     */
    @Override
    public void onResume() {
        super.onResume();
        // adView.resume pairs with adView.pause in onPause.
        adView.resume();
        // fetch cpu temperature setting
        try {
            // TEMP_UNIT is read again so that a unit changed on another screen applies on return.
            // The CPU label resets to 0 in that unit until CpuAnimTask or the next broadcast
            // writes it.
            if (Integer.parseInt(preferenceStore.getValue("TEMP_UNIT")) == 1) {
                useCelsius = true;
                cpuTempText.setText(String.format("%d", 0) + "°C");
            } else {
                useCelsius = false;
                cpuTempText.setText(String.format("%d", 0) + "°F");
            }
        } catch (Exception ignored) {
            useCelsius = false; // use Fahrenheit as default
            cpuTempText.setText(String.format("%d", 0) + "°F");
        }
        applyThemeColors();
        applyFontsAndText();
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the last battery
        // state to batteryReceiver without waiting for a change.
        getActivity().registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        refreshToggles();
        // Once problemFixed is set, the issue icon is hidden and the issue wheel is set to 360,
        // the same angle an issue count of 0 animates to.
        if (ThemeColors.problemFixed) {
            powerIssueText.setText((R.string.prolem_has_been_fixed));
            powerIssueIcon.setVisibility(View.GONE);
            optimizeText.setText(getString(R.string.btn_optimize));
            powerIssueWheel.setProgress(360);
        }

        // When isInAppShown is false, the ad container is hidden, even if a banner was shown
        // before.
        if (PurchaseManager.isInAppShown(getActivity())) {
            getProButton.setVisibility(View.VISIBLE);
        } else {
            if (adContainer != null) {
                adContainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        adView.pause();
        // Unregisters the receiver registered in onResume(). The two calls must stay paired, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(batteryReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Their callbacks replay the wheels through getActivity(), which is null once the screen
        // is gone.
        resolveTimer.cancel();
        delayTimer.cancel();
        // Both banners are destroyed here. preferenceStore is closed and then nulled, and the null
        // check skips the close when that has already happened.
        adView.destroy();
        if (fbBannerAd != null) {
            fbBannerAd.destroy();
        }
        if (preferenceStore != null) {
            preferenceStore.close();
            preferenceStore = null;
        }
    }

    /**
     * Following Async Task class for loading animations
     */
    public class IssueScanTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a pool thread and writes issueCount, which the main thread reads in
            // onPostExecute, resolveTimer and startAllAnimations. Any exception inside the try
            // ends the scan with the count reached so far.
            packageManager = getActivity().getPackageManager();
            issueCount = 0;
            try {
                // Above Lollipop, it groups running services by package name. It then looks up
                // each package by the process name of its first service, cut at the first ':', so
                // a process named app.pkg:sync maps to app.pkg.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    // above API 21, count running services of non-system apps
                    ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningServiceInfo> procList = manager.getRunningServices(Integer.MAX_VALUE);
                    // collect by package name and select the first process of the group
                    Hashtable<String, List<ActivityManager.RunningServiceInfo>> appMap =
                            new Hashtable<String, List<ActivityManager.RunningServiceInfo>>();
                    for (ActivityManager.RunningServiceInfo rsi : procList) {
                        String pkg = rsi.service.getPackageName();
                        if (appMap.get(pkg) == null) {
                            List<ActivityManager.RunningServiceInfo> list = new ArrayList<ActivityManager.RunningServiceInfo>();
                            list.add(rsi);
                            appMap.put(pkg, list);
                        } else {
                            List<ActivityManager.RunningServiceInfo> list = appMap.get(pkg);
                            list.add(rsi);
                        }
                    }
                    int total = 0;
                    for (Iterator<String> appMapIter = appMap.keySet().iterator(); appMapIter.hasNext(); ) {
                        List<ActivityManager.RunningServiceInfo> sublist = appMap.get(appMapIter.next());
                        try {
                            ApplicationInfo appInfo = packageManager.getApplicationInfo(sublist.get(0).process.split(":")[0],
                                    PackageManager.GET_META_DATA);
                            // A package whose ApplicationInfo lacks FLAG_SYSTEM counts as one
                            // issue however many services it runs; lookups that throw are skipped.
                            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                                issueCount++;
                            }
                        } catch (Exception ignored) {
                        }
                        total++;
                    }
                    appMap.clear();
                } else {
                    // On older levels, it walks running processes, skips any whose name contains
                    // this app's package name and counts non-system ones by process name. A
                    // process name that is not a package name fails the lookup and is not counted.
                    List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
                    for (ActivityManager.RunningAppProcessInfo info : processes) {
                        if (!info.processName.contains(getActivity().getPackageName())) {
                            try {
                                ApplicationInfo appInfo = packageManager.getApplicationInfo(info.processName,
                                        PackageManager.GET_META_DATA);
                                // count only non-system apps
                                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                                    issueCount++;
                                }
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // Skip this step
            }
            return null;
        }

        /**
         * Shows the issue count once the resolve timer has finished
         **/
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Shows the count only if resolveTimer has already finished; otherwise resolveTimer
            // shows it when it ends.
            if (timerFinished) {
                powerIssueLayout.setVisibility(View.VISIBLE);
                optimizeText.setText(getString(R.string.lp_resolve_btn_txt));
                powerIssueText.setText(String.format("%d", issueCount) + "+ " + getString(R.string.power_issue));
            }
        }
    }

    /**
     * Animates batteryWheel on a pool thread: a quick dip below the target, then a slower climb,
     * with each step posted so onProgressUpdate redraws the percent and time left on the main
     * thread.
     */
    public class BatteryAnimTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            batteryAnimRunning = true;
            int step = 30;
            // The dip depth is capped at the distance from the target to 0, so a target of 20
            // dips only 20 degrees and the percent shown never passes 100.
            int diff = batteryTargetAngle;
            if (diff <= 30) {
                step = diff;
            }
            // For a target of 90, the wheel starts at 90, drops 30 steps of 3 ms to 60, then
            // climbs 31 steps of 15 ms to 91. It ends one past the target because the loop runs
            // while progress is at most the target.
            batteryProgress = batteryTargetAngle;
            batteryWheel.setProgress(batteryProgress);
            while (batteryProgress > batteryTargetAngle - step) {
                batteryProgress--;
                batteryWheel.decrementProgress();
                publishProgress();
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            while (batteryProgress <= batteryTargetAngle) {
                batteryWheel.incrementProgress();
                batteryProgress++;
                publishProgress();
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clearing the flag hands the battery wheel and labels to batteryReceiver; the ad
            // container is shown here only if a banner has already loaded.
            batteryAnimRunning = false;
            if (!batteryAnimRunning && !batteryAnimRunning && adShown) {
                // Show if needed
                if (adContainer != null) {
                    adContainer.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Updates battery percent and time left
         */
        protected void onProgressUpdate(Void... progress) {
            // battery percent
            int percent = Math.round((float) (360 - batteryProgress) / 360 * 100);
            // The percent is the filled share of the circle: progress 60 gives round(300 / 360 *
            // 100) = 83, and 91 gives 75. For a 75% battery, the label rises to 83 during the dip
            // and falls back to 75.
            batteryPercentText.setText(String.format("%d", percent) + "%");
            int batteryPercent = percent;
            // Uses the same rule as batteryReceiver, so while charging the time counts the percent
            // still missing.
            if (ThemeColors.plugType > 0 && !ThemeColors.fullyCharged) {
                batteryPercent = 101 - percent;
            }
            updateTimeLeft((int) (batteryPercent * chargeScale));
        }
    }

    /**
     * Animates powerIssueWheel with no publishProgress and no label updates.
     */
    public class PowerIssueAnimTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The wheel rises from the target by up to 30 and falls back. For a target of 288, it
            // climbs to 318 in 3 ms steps and returns in 15 ms steps; for 360, the step is 0 and
            // nothing moves.
            issueAnimRunning = true;
            int step = 30;
            int diff = 360 - issueTargetAngle;
            if (diff <= 30) {
                step = diff;
            }
            issueProgress = issueTargetAngle;
            powerIssueWheel.setProgress(issueProgress);
            while (issueProgress < issueTargetAngle + step) {
                issueProgress++;
                powerIssueWheel.incrementProgress();
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            while (issueProgress > issueTargetAngle) {
                powerIssueWheel.decrementProgress();
                issueProgress--;
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            issueAnimRunning = false;
            // The ad container is shown when both the battery and issue tasks are done and a
            // banner has loaded, whichever of the two tasks finishes last.
            if (!batteryAnimRunning && !issueAnimRunning && adShown) {
                // Show if needed
                if (adContainer != null) {
                    adContainer.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
        }
    }

    public class CpuAnimTask extends AsyncTask<Void, Void, Void> {
        /**
         * Label text built on the pool thread through setMessage and shown by onProgressUpdate on
         * the main thread.
         */
        String message;

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The overshoot is capped by the room left below 360: a target of 345 rises 15 to 360,
            // and a target of 162 rises 30 to 192. Each then falls back to its target.
            cpuAnimRunning = true;
            int step = 30;
            int diff = 360 - cpuTargetAngle;
            if (diff <= 30) {
                step = diff;
            }
            cpuProgress = cpuTargetAngle;
            cpuWheel.setProgress(cpuProgress);
            while (cpuProgress < cpuTargetAngle + step) {
                cpuWheel.incrementProgress();
                cpuProgress++;
                publishProgress();
                if (useCelsius) {
                    // The label comes from the angle, not from cpuTemp. In Celsius, 162 shows 100
                    // * 162 / 360 = 45°C; in Fahrenheit, 191 shows 212 * 191 / 360 = 112.5, cut to
                    // 112°F.
                    double temp = 100.0 * cpuProgress / 360; // scale for Celsius
                    setMessage(String.format("%d", (int) (temp)) + "°C");
                } else {
                    double temp = 212.0 * cpuProgress / 360; // scale for Fahrenheit
                    setMessage(String.format("%d", (int) (temp)) + "°F");
                }
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            while (cpuProgress > cpuTargetAngle) {
                cpuWheel.decrementProgress();
                cpuProgress--;
                publishProgress();

                if (useCelsius) {
                    double temp = 100.0 * cpuProgress / 360; // scale for Celsius
                    setMessage(String.format("%d", (int) (temp)) + "°C");
                } else {
                    double temp = 212.0 * cpuProgress / 360; // scale for Fahrenheit
                    setMessage(String.format("%d", (int) (temp)) + "°F");
                }
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Once this is cleared, batteryReceiver writes cpuWheel and cpuTempText directly on
            // each broadcast.
            cpuAnimRunning = false;
        }

        /**
         * Shows the current label
         */
        protected void onProgressUpdate(Void... progress) {
            cpuTempText.setText(message);
        }
    }

    /**
     * Sweeps ramWheel from its target up by up to 30 and back, showing the percent for each angle.
     */
    public class RamAnimTask extends AsyncTask<Void, Void, Void> {
        String message;

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // For a target of 227, the wheel climbs to 257 and returns, with labels going from 257
            // / 360 * 100 = 71% back to 227 / 360 * 100 = 63%.
            ramAnimRunning = true;
            int step = 30;
            int diff = 360 - ramTargetAngle;
            if (diff <= 30) {
                step = diff;
            }
            ramProgress = ramTargetAngle;
            ramWheel.setProgress(ramProgress);
            while (ramProgress < ramTargetAngle + step) {
                ramWheel.incrementProgress();
                ramProgress++;
                publishProgress();
                setMessage(String.format("%d", (int) ((float) ramProgress / 360 * 100)) + "%");
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            while (ramProgress > ramTargetAngle) {
                ramWheel.decrementProgress();
                ramProgress--;
                publishProgress();
                setMessage(String.format("%d", (int) ((float) ramProgress / 360 * 100)) + "%");
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // After this, batteryReceiver calls updateRamInfo and sets the wheel and label itself
            // on each broadcast.
            ramAnimRunning = false;
        }

        /**
         * Shows the current label
         */
        protected void onProgressUpdate(Void... progress) {
            ramPercentText.setText(message);
        }
    }

    public class StorageAnimTask extends AsyncTask<Void, Void, Void> {
        String message;

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Same sweep as RamAnimTask, using storageTargetAngle: a target of 112 climbs to 142
            // and returns, with labels going from 39% back to 31%.
            storageAnimRunning = true;
            int step = 30;
            int diff = 360 - storageTargetAngle;
            if (diff <= 30) {
                step = diff;
            }
            storageProgress = storageTargetAngle;
            storageWheel.setProgress(storageProgress);
            while (storageProgress < storageTargetAngle + step) {
                storageWheel.incrementProgress();
                storageProgress++;
                publishProgress();
                setMessage(String.format("%d", (int) ((float) storageProgress / 360 * 100)) + "%");
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            while (storageProgress > storageTargetAngle) {
                storageWheel.decrementProgress();
                storageProgress--;
                publishProgress();
                setMessage(String.format("%d", (int) ((float) storageProgress / 360 * 100)) + "%");
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // After this, batteryReceiver refreshes storage figures, wheel and label on each
            // broadcast.
            storageAnimRunning = false;
        }

        /**
         * Shows the current label
         */
        protected void onProgressUpdate(Void... progress) {
            storagePercentText.setText(message);
        }
    }
}
