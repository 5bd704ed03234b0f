/*
 * Checks the automatic save-mode settings screen: the auto-run switch, the mode it runs and the
 * battery level that triggers it. Mode 2 is renamed first so the screen's display of the chosen
 * mode can be told apart from the default Normal Mode text. The test picks from the two dialogs
 * and flips the switch. It then destroys the screen and builds a new one, so every shown value
 * must be reloaded from the store. Finally it shows that the mode row is inert while auto-run is
 * off, and that the auto-start row turns it back on.
 */
package mr.battery.dr.activity;

import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.DataRecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveModeSettingActivityTest {

    private static String text(SaveModeSettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void storesTheAutoRunItsModeAndLevelAndShowsThemAgain() {
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication());
        // Renames mode id 2 to Night; saveMode with these arguments writes the record back under
        // that id, given the Night text checked below.
        DataRecord night = store.getRecords("2").get(0);
        night.setName("Night");
        store.saveMode(night, false, 0);
        ActivityController<SaveModeSettingActivity> first = Robolectric.buildActivity(SaveModeSettingActivity.class).setup();
        SaveModeSettingActivity settings = first.get();
        assertEquals(settings.getString(R.string.mode_normal), text(settings, R.id.tv_saving_mode_content));
        // With nothing stored yet, the screen shows the Normal Mode label and a 20% trigger level.
        assertEquals("20%", text(settings, R.id.tv_saving_when_content));

        settings.findViewById(R.id.ll_saving_mode_content).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        settings.findViewById(R.id.ll_saving_when_content).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // Item 3 of the mode dialog is stored as "4" and shown as Night, and item 3 of the level
        // dialog is stored as "40%".
        assertEquals("4", store.getValue("SAVE_MODE_WILL_RUN"));
        assertEquals("40%", store.getValue("BATTERY_SAVE_LEVEL"));
        assertEquals("Night", text(settings, R.id.tv_saving_mode_content));
        assertEquals("40%", text(settings, R.id.tv_saving_when_content));

        ((SwitchButton) settings.findViewById(R.id.switch_auto_start_save_mode)).setChecked(false);
        assertEquals("false", store.getValue("AUTO_RUN_BATTERY_SAVE"));
        // Fully tears down the first screen so the second one has to read everything back from the
        // store.
        first.pause().stop().destroy();

        SaveModeSettingActivity again = Robolectric.buildActivity(SaveModeSettingActivity.class).setup().get();
        assertFalse(((SwitchButton) again.findViewById(R.id.switch_auto_start_save_mode)).isChecked());
        assertEquals(again.getString(R.string.disable), text(again, R.id.tv_auto_run_save_mode_content));
        assertEquals("Night", text(again, R.id.tv_saving_mode_content));
        assertEquals("40%", text(again, R.id.tv_saving_when_content));
        // while off, the mode can't be picked; the row turns it back on
        ShadowDialog.reset();
        again.findViewById(R.id.ll_saving_mode_content).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        again.findViewById(R.id.ll_auto_start_save_mode).performClick();
        assertEquals("true", store.getValue("AUTO_RUN_BATTERY_SAVE"));
        store.close();
    }
}
