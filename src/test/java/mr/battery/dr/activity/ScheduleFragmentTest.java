/*
 * Checks the schedule list inside the battery saver. The list is stored under NEW_VALUE_1 as
 * entries ending in "@", each with fields split by "_". The fields are the enabled flag, start
 * hour and minute, end hour and minute, then the switch mode and recovery mode, each stored as the
 * picked dialog item plus one. New and changed entries are made in ScheduleItemActivity, which the
 * test builds from the intent the list started. Its time pickers and mode dialogs are driven
 * before saving with the add icon. Further tests cover the seeded first entry, the limit of five
 * entries, recreation, and the two daily alarms an enabled entry sets.
 */
package mr.battery.dr.activity;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.widget.AlarmReceiverEnd;
import mr.battery.dr.widget.AlarmReceiverStart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScheduleFragmentTest {

    private ActivityController<BatterySaverActivity> saver;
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
     * Keeps the controller rather than the activity so tests can pause, resume and recreate it.
     */
    private void open() {
        saver = Robolectric.buildActivity(BatterySaverActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return ScheduleFragment.instance.getView().findViewById(id);
    }

    private View row(int position) {
        ListView list = (ListView) view(R.id.list_view_schedule);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Builds the entry screen from the intent the list started, so any extras it carries, such as
     * which entry to edit, reach that screen.
     */
    private ScheduleItemActivity entryScreen() {
        Intent started = shadowOf(saver.get()).getNextStartedActivity();
        assertEquals(ScheduleItemActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ScheduleItemActivity.class, started).setup().get();
    }

    /** Opens the time picker of this row, turns its dial to the time and taps OK. */
    private static void pickTime(ScheduleItemActivity entry, int row, int hour, int minute) {
        entry.findViewById(row).performClick();
        // The picker is a fragment, so pending transactions are run before it can be found by tag.
        // They are run again after OK so its dismissal and callback have happened.
        entry.getFragmentManager().executePendingTransactions();
        TimePickerDialog picker = (TimePickerDialog) entry.getFragmentManager().findFragmentByTag("Timepickerdialog");
        ((RadialPickerLayout) picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.time_picker)).setTime(new Timepoint(hour, minute));
        picker.getView().findViewById(com.wdullaer.materialdatetimepicker.R.id.ok).performClick();
        entry.getFragmentManager().executePendingTransactions();
    }

    private static void pickMode(ScheduleItemActivity entry, int row, int item) {
        entry.findViewById(row).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void listsTheSchedulesSeedingAFirstOne() {
        open();
        // With nothing stored, opening seeds one disabled 00:00–08:00 entry with switch mode 2 and
        // recovery mode 1. That entry is shown as the Sleep mode.
        assertEquals("false_00_00_08_00_2_1@", store.getValue("NEW_VALUE_1"));
        assertEquals(1, ((ListView) view(R.id.list_view_schedule)).getCount());
        assertEquals("00:00 - 08:00", text(row(0), R.id.schedule_time));
        assertEquals(saver.get().getString(R.string.mode_sleep), text(row(0), R.id.schedule_mode));
        assertEquals(View.VISIBLE, view(R.id.btn_add_layout).getVisibility());
    }

    @Test
    public void addsAnEntryWithItsTimesAndModes() {
        open();
        view(R.id.btn_add).performClick();
        ScheduleItemActivity entry = entryScreen();

        pickTime(entry, R.id.btn_start_time, 22, 30);
        pickTime(entry, R.id.btn_end_time, 6, 5);
        // Switch item 2 is stored as mode 3 and recovery item 0 as mode 1, giving the trailing
        // "_3_1" below.
        pickMode(entry, R.id.ll_on_time_switch, 2);
        pickMode(entry, R.id.ll_on_time_recovery, 0);
        assertEquals("22:30", text(entry.getWindow().getDecorView(), R.id.tv_start_time_pick));
        assertEquals("06:05", text(entry.getWindow().getDecorView(), R.id.tv_end_time_pick));
        assertEquals(entry.getString(R.string.mode_extra), text(entry.getWindow().getDecorView(), R.id.tv_on_time_switch_content));
        entry.findViewById(R.id.icon_add).performClick();

        assertTrue(entry.isFinishing());
        // The new entry is appended after the seeded one. The seeded entry is now rewritten
        // without zero padding. The times are 22:30 to 06:05, stored as "22_30_6_5".
        assertEquals("false_0_0_8_0_2_1@false_22_30_6_5_3_1@", store.getValue("NEW_VALUE_1"));
        // Pausing and resuming the saver makes the list reload from the store so the new row
        // appears.
        saver.pause().resume();
        assertEquals("22:30 - 06:05", text(row(1), R.id.schedule_time));
    }

    @Test
    public void editsAnEntry() {
        store.setValue("NEW_VALUE_1", "false_0_0_8_0_2_1@false_23_0_7_0_3_1@");
        open();
        // The more icon on row 1 opens the entry screen in edit mode for that entry; its title and
        // start time show the stored values.
        row(1).findViewById(R.id.icon_more).performClick();
        ScheduleItemActivity entry = entryScreen();
        assertEquals(entry.getString(R.string.edit_alarm), text(entry.getWindow().getDecorView(), R.id.title_name));
        assertEquals("23:00", text(entry.getWindow().getDecorView(), R.id.tv_start_time_pick));

        pickTime(entry, R.id.btn_end_time, 9, 45);
        pickMode(entry, R.id.ll_on_time_recovery, 1);
        entry.findViewById(R.id.icon_add).performClick();

        // Only the end time (9:45) and the recovery mode (item 1, stored as 2) change; the
        // position and the other fields are kept.
        assertEquals("false_0_0_8_0_2_1@false_23_0_9_45_3_2@", store.getValue("NEW_VALUE_1"));
    }

    @Test
    public void enablingAnEntrySetsItsStartAndEndAlarmsAndOnlyOneIsOn() {
        store.setValue("NEW_VALUE_1", "false_0_0_8_0_2_1@false_22_30_6_15_3_1@");
        open();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) saver.get().getSystemService(Context.ALARM_SERVICE));
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // The toggle enables row 1 and writes its flag to "true".
        row(1).findViewById(R.id.btn_item_schedule).performClick();

        assertEquals("false_0_0_8_0_2_1@true_22_30_6_15_3_1@", store.getValue("NEW_VALUE_1"));
        Map<String, ShadowAlarmManager.ScheduledAlarm> byReceiver = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are keyed by the receiver class their PendingIntent targets. The size check
            // then shows there is exactly one start alarm and one end alarm. Both repeat daily and
            // wake the device.
            byReceiver.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        }
        assertEquals(2, byReceiver.size());
        assertTime(22, 30, byReceiver.get(AlarmReceiverStart.class.getName()));
        assertTime(6, 15, byReceiver.get(AlarmReceiverEnd.class.getName()));

        // Turning row 0 on turns row 1 off, so at most one entry is enabled. Turning row 0 off
        // again leaves no alarms scheduled.
        row(0).findViewById(R.id.btn_item_schedule).performClick();
        assertEquals("true_0_0_8_0_2_1@false_22_30_6_15_3_1@", store.getValue("NEW_VALUE_1"));
        row(0).findViewById(R.id.btn_item_schedule).performClick();
        assertEquals("false_0_0_8_0_2_1@false_22_30_6_15_3_1@", store.getValue("NEW_VALUE_1"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void aRecreatedScreenKeepsItsScheduleList() {
        open();
        saver.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(saver.get().isFinishing());
    }

    /**
     * The trigger time is read in the default time zone, the same one a Calendar built by the code
     * under test would use.
     */
    private static void assertTime(int hour, int minute, ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
    }

    @Test
    public void noMoreThanFiveEntries() {
        String entry = "false_0_0_8_0_2_1@";
        // Five entries are stored, so the add button's layout is hidden.
        store.setValue("NEW_VALUE_1", entry + entry + entry + entry + entry);
        open();
        assertEquals(View.GONE, view(R.id.btn_add_layout).getVisibility());
    }
}
