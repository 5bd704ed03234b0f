/*
 * Checks that the scheduled-mode alarms change device settings. setUp stores a two-entry schedule
 * and turns the radios and sync on. Each test then sends one alarm straight to AlarmReceiverStart
 * or AlarmReceiverEnd and reads back, through Robolectric's system services, the Wi-Fi, sync,
 * Bluetooth, ringer, haptic feedback, screen timeout and brightness settings that the enabled
 * entry's mode should leave.
 */
package mr.battery.dr.widget;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mr.battery.dr.storage.PreferenceStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private Application app;
    private WifiManager wifi;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Radios and sync start on so that the start test can see the receiver turn them off. The
        // end test sets them off again itself.
        wifi.setWifiEnabled(true);
        ContentResolver.setMasterSyncAutomatically(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        // The second entry is enabled: it switches to mode 2 (Sleep) at its start and back to 1 (Normal) at its end.
        PreferenceStore store = new PreferenceStore(app);
        // Entries end with '@' and their fields are split by '_'. The first entry begins with
        // false, so it must have no effect; only the second entry, which begins with true, should
        // act.
        store.setValue("NEW_VALUE_1", "false_0_0_8_0_3_3@true_22_30_7_0_2_1@");
        store.close();
    }

    /**
     * The intent names the receiver class, so it reaches that receiver alone. Idling the main
     * looper runs onReceive, and anything it posts, before the assertions read the settings.
     */
    private void alarm(Class<?> receiver) {
        app.sendBroadcast(new Intent(app, receiver));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startAppliesTheEnabledEntrysStartMode() throws Exception {
        alarm(AlarmReceiverStart.class);

        // Every check here is the Sleep state: all three radios and sync off, ringer silent,
        // haptics 0, a 15000 ms timeout, and a manual brightness of 25.
        assertFalse(wifi.isWifiEnabled());
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED));
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
        assertEquals(25, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void endAppliesTheEnabledEntrysEndMode() throws Exception {
        // Setting the ringer to silent first means the NORMAL check below can only pass if the
        // receiver changed the ringer.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // as the start's Sleep mode left them
        wifi.setWifiEnabled(false);
        ContentResolver.setMasterSyncAutomatically(false);
        BluetoothAdapter.getDefaultAdapter().disable();

        alarm(AlarmReceiverEnd.class);

        assertTrue(wifi.isWifiEnabled());
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // Normal mode restores haptics to 1, a 60000 ms timeout and automatic brightness. No
        // brightness level is checked here, since automatic mode does not use one.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED));
        assertEquals(60000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }
}
