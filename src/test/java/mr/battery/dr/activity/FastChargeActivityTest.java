/*
 * Robolectric tests run the optimize flow of FastChargeActivity. They check which processes it
 * stops and which device settings it changes, as chosen by four stored switches. Before each test,
 * Wi-Fi, Bluetooth and sync are switched on and brightness is set to manual, so every change the
 * optimize makes can be seen. The optimize helper writes the switches, starts the screen and lets
 * two seconds of looper time pass before the checks.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.ThemeColors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRunningApps.class)
public class FastChargeActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Before
    public void settingsOn() {
        wifi.setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ContentResolver.setMasterSyncAutomatically(true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    /** Stores the four fast-charge switches as FastChargeSettingActivity does, and runs the optimize screen. */
    private FastChargeActivity optimize(String keepWifi, String other) {
        PreferenceStore store = new PreferenceStore(app);
        // SKIP_WIFI_ON takes its own value while the other three keys share one, so a test can set
        // Wi-Fi apart from Bluetooth, sync and brightness.
        store.setValue("SKIP_WIFI_ON", keepWifi);
        store.setValue("MEMORY_REMINDER", other);
        store.setValue("MEMORY_REMINDER_LEVEL", other);
        store.setValue("AUTO_BRIGHTESS_ON", other);
        store.close();
        // as the main screen's optimize button starts it
        Intent intent = new Intent(app, FastChargeActivity.class).putExtra("KILL", false).putExtra("OPTIMIZE", true);
        FastChargeActivity activity = Robolectric.buildActivity(FastChargeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return activity;
    }

    private int brightnessMode() {
        // The default of -1 matches neither mode, so a setting that was never written fails both
        // brightness checks.
        return Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
    }

    @Test
    public void optimizeStopsTheAppsNotInTheWhitelistAppliesTheSettingsAndReturnsOk() {
        PreferenceStore store = new PreferenceStore(app);
        store.addPackage("com.kept");
        store.close();
        ShadowRunningApps.run(app, "com.other", "com.kept", "mr.battery.dr:monitor");
        // problemFixed is static and outlives a single test, so it is cleared here to show that
        // the done button is what sets it.
        ThemeColors.problemFixed = false;

        // SKIP_WIFI_ON is false and the others are true, so Wi-Fi, Bluetooth and sync are expected
        // off and brightness automatic.
        FastChargeActivity activity = optimize("false", "true");

        assertEquals(Arrays.asList("com.kept", "mr.battery.dr:monitor"), ShadowRunningApps.running(app));
        assertFalse(wifi.isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, brightnessMode());
        assertEquals(activity.getString(R.string.optimized), ((TextView) activity.findViewById(R.id.tv_fast_charge_info)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_btn_done).getVisibility());

        activity.findViewById(R.id.ll_btn_done).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(ThemeColors.problemFixed);
    }

    @Test
    public void settingsSwitchedOffInTheFastChargeSettingsAreLeftAlone() {
        // No processes are running, so this test sees only the settings.
        ShadowRunningApps.run(app);

        // The reverse choice, SKIP_WIFI_ON true with the others false, leaves every setting as the
        // setup left it.
        optimize("true", "false");

        assertTrue(wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, brightnessMode());
    }
}
