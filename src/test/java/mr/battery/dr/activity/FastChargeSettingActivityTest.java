/*
 * One Robolectric test checks that FastChargeSettingActivity writes its five switches to
 * PreferenceStore and shows the stored values again on a new screen. The test taps the rows in
 * ROWS, reads back the switches in SWITCHES and checks the keys in KEYS in storage.
 */
package mr.battery.dr.activity;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FastChargeSettingActivityTest {

    private static final int[] ROWS = {R.id.ll_auto_start_on, R.id.ll_wifi_on, R.id.ll_brightness_on, R.id.ll_bluetooth_on, R.id.ll_sync_on};
    private static final int[] SWITCHES = {R.id.switch_auto_start_on, R.id.switch_enable_wifi_on, R.id.switch_enable_brightness_on,
            R.id.switch_enable_bluetooth_on, R.id.switch_enable_sync_on};
    private static final String[] KEYS = {"AUTO_OPEN_BATTERY_DOCTTOR", "SKIP_WIFI_ON", "AUTO_BRIGHTESS_ON", "MEMORY_REMINDER", "MEMORY_REMINDER_LEVEL"};

    /**
     * Returns the checked state of each switch, in the order of SWITCHES.
     */
    private boolean[] switches(FastChargeSettingActivity activity) {
        boolean[] checked = new boolean[SWITCHES.length];
        for (int i = 0; i < SWITCHES.length; i++) {
            checked[i] = ((SwitchButton) activity.findViewById(SWITCHES[i])).isChecked();
        }
        return checked;
    }

    @Test
    public void savesItsSwitchesAndShowsThemAgain() {
        PreferenceStore store = new PreferenceStore(org.robolectric.RuntimeEnvironment.getApplication());
        // unset, auto brightness is on both for this screen and for the optimize, which applies only "true"
        assertEquals("true", store.getValue("AUTO_BRIGHTESS_ON"));
        // Every key starts as false, so every switch should start off, matching the all-false
        // array below.
        for (String key : KEYS) {
            store.setValue(key, "false");
        }
        ActivityController<FastChargeSettingActivity> first = Robolectric.buildActivity(FastChargeSettingActivity.class).setup();
        assertArrayEquals(new boolean[5], switches(first.get()));

        // The other rows follow only while the auto start is on.
        first.get().findViewById(R.id.ll_wifi_on).performClick();
        // The Wi-Fi tap is ignored while auto start is off, so its key keeps the false written
        // above.
        assertEquals("false", store.getValue("SKIP_WIFI_ON"));
        // The auto-start row comes first in ROWS, so it is turned on before the others are tapped;
        // each tap then turns its switch from false to true.
        for (int row : ROWS) {
            first.get().findViewById(row).performClick();
        }
        for (String key : KEYS) {
            assertEquals(key, "true", store.getValue(key));
        }
        // The first screen is destroyed before a second one reads the stored values.
        first.pause().stop().destroy();

        FastChargeSettingActivity again = Robolectric.buildActivity(FastChargeSettingActivity.class).setup().get();
        assertArrayEquals(new boolean[]{true, true, true, true, true}, switches(again));
        store.close();
    }
}
