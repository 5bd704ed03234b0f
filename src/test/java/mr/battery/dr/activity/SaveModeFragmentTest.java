/*
 * Drives the battery saver's mode list end to end: listing, adding, editing, deleting and
 * activating modes. Each test opens BatterySaverActivity and reaches its fragment through the
 * static SaveModeFragment.instance. Changes go through AddModeActivity, which is started for a
 * result. The test builds that screen from the captured intent, taps done and hands its result
 * back to the saver. Outcomes are then read from a PreferenceStore on the application and from the
 * list rows. Each test starts from the three built-in modes; some tests first add copies of the
 * third mode so that a fourth, deletable mode exists.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.nispok.snackbar.SnackbarManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.DataRecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaveModeFragmentTest {

    private BatterySaverActivity saver;
    private PreferenceStore store;

    @Before
    public void setUp() {
        store = new PreferenceStore(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        store.close();
    }

    /**
     * The main looper is idled so work posted during startup has run before rows are read.
     */
    private void open() {
        saver = Robolectric.buildActivity(BatterySaverActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Measures and lays out the list at a fixed 480×800 so the ListView creates its child views;
     * without this, getChildAt returns null. Positions are those of visible children, which covers
     * the up to four or five rows used here.
     */
    private View row(int position) {
        ListView list = (ListView) saver.findViewById(R.id.list_view_save_mode);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private String name(int position) {
        return ((TextView) row(position).findViewById(R.id.mode_name)).getText().toString();
    }

    /** Opens AddModeActivity as the fragment started it. */
    private AddModeActivity addModeScreen(ShadowActivity.IntentForResult started) {
        assertEquals(6, started.requestCode);
        assertEquals(AddModeActivity.class.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(AddModeActivity.class, started.intent).setup().get();
    }

    /** Taps done and hands the screen's result back to the battery saver. */
    private void done(AddModeActivity add, ShadowActivity.IntentForResult started) {
        add.findViewById(R.id.btn_done).performClick();
        assertTrue(add.isFinishing());
        shadowOf(saver).receiveResult(started.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    /**
     * Clicks an item of the newest alert dialog, which is the one the last row click opened.
     */
    private void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private boolean checked(Activity activity, int id) {
        return ((SwitchButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void listsTheStoredModes() {
        open();
        // The three built-in modes fill the list before anything is added.
        assertEquals(3, ((ListView) SaveModeFragment.instance.getView().findViewById(R.id.list_view_save_mode)).getCount());
        assertEquals("Normal Mode", name(0));
        assertEquals("Extra Mode", name(2));
        // the built-in modes can't be deleted
        assertEquals(View.GONE, row(0).findViewById(R.id.btn_delete_mode).getVisibility());
    }

    @Test
    public void addsAModeWithItsSettings() {
        open();
        SaveModeFragment.instance.getView().findViewById(R.id.btn_add).performClick();
        ShadowActivity.IntentForResult started = shadowOf(saver).getNextStartedActivityForResult();
        AddModeActivity add = addModeScreen(started);

        ((EditText) add.findViewById(R.id.title_name)).setText("Night");
        // Each click flips one setting from its default. The checks below show WiFi and sound
        // ending off, while mobile data, Bluetooth, sync and haptic end on.
        for (int id : new int[]{R.id.fl_wifi, R.id.fl_mobile_data, R.id.fl_bluetooth, R.id.fl_sync, R.id.fl_haptic, R.id.fl_sound}) {
            add.findViewById(id).performClick();
        }
        add.findViewById(R.id.fl_brightness).performClick();
        // Brightness item 0 is shown as Auto and stored as "1000"; timeout item 4 is shown as 5
        // minutes and stored as "5m".
        pick(0);
        add.findViewById(R.id.fl_screen_time_out).performClick();
        pick(4);
        assertEquals(add.getString(R.string.auto), ((TextView) add.findViewById(R.id.mode_brightness)).getText().toString());
        assertEquals(add.getString(R.string.timeout_5m), ((TextView) add.findViewById(R.id.mode_screen_timeout)).getText().toString());
        done(add, started);

        ArrayList<DataRecord> modes = store.getSaveModes();
        // The new mode is the last one stored and appears in row 3, after the three built-ins.
        DataRecord mode = modes.get(modes.size() - 1);
        assertEquals("Night", mode.getName());
        assertEquals("0", mode.getWifi());
        assertEquals("1", mode.getMobileData());
        assertEquals("1", mode.getBluetooth());
        assertEquals("1", mode.getSync());
        assertEquals("1", mode.getHaptic());
        assertEquals("0", mode.getRinger());
        assertEquals("1000", mode.getBrightness());
        assertEquals("5m", mode.getTimeout());
        assertEquals("Night", name(3));
    }

    @Test
    public void anEmptyNameShowsTheSnackbarAndSavesNothing() {
        open();
        SaveModeFragment.instance.getView().findViewById(R.id.btn_add).performClick();
        AddModeActivity add = addModeScreen(shadowOf(saver).getNextStartedActivityForResult());

        add.findViewById(R.id.btn_done).performClick();
        // Idling lets the snackbar be shown before SnackbarManager is asked for it.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(add.isFinishing());
        assertEquals(add.getString(R.string.please_enter_name_mode), SnackbarManager.getCurrentSnackbar().getText().toString());
        assertEquals(3, store.getSaveModes().size());
    }

    @Test
    public void editsAMode() {
        // A copy of mode 3 with ringer "2" is saved; the records lookup below finds it under id
        // "4". This gives an editable fourth row.
        DataRecord extra = store.getRecords("3").get(0);
        extra.setRinger("2");
        store.saveMode(extra, false, 0);
        open();
        row(3).findViewById(R.id.btn_edit_mode).performClick();
        ShadowActivity.IntentForResult started = shadowOf(saver).getNextStartedActivityForResult();
        AddModeActivity add = addModeScreen(started);
        assertEquals("Extra Mode", ((EditText) add.findViewById(R.id.title_name)).getText().toString());
        // The copied Extra Mode has WiFi off, so the single WiFi click below turns it on.
        assertFalse(checked(add, R.id.switch_enable_wifi));

        ((EditText) add.findViewById(R.id.title_name)).setText("Travel");
        add.findViewById(R.id.fl_wifi).performClick();
        done(add, started);

        DataRecord mode = store.getRecords("4").get(0);
        assertEquals("Travel", mode.getName());
        assertEquals("1", mode.getWifi());
        // The timeout and ringer were not touched, so they keep the copy's "15s" and "2". The
        // count staying at 4 shows the edit replaced the record rather than adding one.
        assertEquals("15s", mode.getTimeout());
        // its sound, shown on and left alone, stays the normal ringer
        assertEquals("2", mode.getRinger());
        assertEquals(4, store.getSaveModes().size());
        assertEquals("Travel", name(3));
    }

    @Test
    public void deletingAModeRepointsTheSchedulesAndTheAutoRunAtBuiltInModes() {
        // Creates a deletable mode 4. Then it sets one schedule entry whose fifth and sixth fields
        // name mode 4, and sets mode 4 as the auto-run mode.
        store.saveMode(store.getRecords("3").get(0), false, 0);
        store.setValue("NEW_VALUE_1", "true_22_0_6_0_4_4@false_0_0_8_0_3_1@");
        store.setValue("SAVE_MODE_WILL_RUN", "4");
        open();

        row(3).findViewById(R.id.btn_delete_mode).performClick();

        assertTrue(store.getRecords("4").isEmpty());
        assertEquals(3, SaveModeFragment.saveModes.size());
        // After the delete, the schedule's switch field moves from 4 to 2 and its recovery field
        // from 4 to 1. The disabled second entry, which used modes 3 and 1, is left as it was.
        assertEquals("true_22_0_6_0_2_1@false_0_0_8_0_3_1@", store.getValue("NEW_VALUE_1"));
        // The auto-run mode falls back from the deleted "4" to "1".
        assertEquals("1", store.getValue("SAVE_MODE_WILL_RUN"));
    }

    @Test
    public void activatingAModeAppliesItAndMarksItRunning() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // WiFi starts on so that applying mode 2, which turns it off, is observable.
        wifi.setWifiEnabled(true);
        open();

        row(1).performClick();

        assertFalse(wifi.isWifiEnabled());
        // Row 1 applies a silent ringer, a 15000 ms screen timeout and brightness 25 to the
        // system.
        assertEquals(AudioManager.RINGER_MODE_SILENT, ((AudioManager) saver.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
        assertEquals(15000, Settings.System.getInt(saver.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        assertEquals(25, Settings.System.getInt(saver.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(R.drawable.radio_button_checked, shadowOf(((ImageView) row(1).findViewById(R.id.icon_mode_check)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.radio_button_uncheck, shadowOf(((ImageView) row(0).findViewById(R.id.icon_mode_check)).getDrawable()).getCreatedFromResId());
        assertEquals("true", store.getValue("SAVE_IS_RUNNING"));
        // Position 1 is stored as mode id "2", and the running flag is set.
        assertEquals("2", store.getValue("SAVE_MODE_WILL_RUN"));
    }

    @Test
    public void aRecreatedScreensRowsActOnItsOwnList() {
        // The activity is recreated before any row is used. The click must therefore reach the
        // store through the new screen's fragment and list.
        saver = Robolectric.buildActivity(BatterySaverActivity.class).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();

        row(1).performClick();

        assertEquals("true", store.getValue("SAVE_IS_RUNNING"));
        assertEquals("2", store.getValue("SAVE_MODE_WILL_RUN"));
    }

    @Test
    public void theRunningModeIsKeptByIdOnceIdsAndPositionsDiffer() {
        // Adds a copy as id 4, deletes it and adds it again, so the copy now sits at position 3
        // but has id 5. This way a position-based lookup would store the wrong value.
        DataRecord extra = store.getRecords("3").get(0);
        store.saveMode(extra, false, 0);
        store.deleteMode(4);
        store.saveMode(extra, false, 0);
        open();

        row(3).performClick();
        assertEquals("5", store.getValue("SAVE_MODE_WILL_RUN"));

        // A second open builds a fresh activity into saver, so the check marks come from the
        // stored id, not from the earlier screen's state.
        open();
        assertEquals(R.drawable.radio_button_checked, shadowOf(((ImageView) row(3).findViewById(R.id.icon_mode_check)).getDrawable()).getCreatedFromResId());
    }
}
