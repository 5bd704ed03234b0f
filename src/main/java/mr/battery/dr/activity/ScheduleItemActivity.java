/*
 * Edits one entry of a stored list of timed mode-switch schedules: a start and end time, a mode to
 * switch to and a mode to restore, plus an enabled flag. On creation the whole list is parsed from
 * a single preference string, and when the intent marks an edit, the chosen entry's values are
 * copied into the working fields. Time pickers and the mode dialog write only those fields and
 * refresh the labels. Pressing add or delete rebuilds the entire string from the list and writes
 * it back before the screen closes.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;

import mr.battery.dr.AppActionDialog;
import mr.battery.dr.R;
import mr.battery.dr.schedule.ScheduleItem;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.ThemeColors;

public class ScheduleItemActivity extends Activity implements TimePickerDialog.OnTimeSetListener {

    /**
     * Opened in onCreate before loadItems, and closed and cleared in onDestroy.
     */
    private PreferenceStore settings;

    /**
     * In-memory copy of every stored entry, in stored order; editIndex refers to a position in
     * this list.
     */
    public ArrayList<ScheduleItem> items = new ArrayList<ScheduleItem>();

    private FrameLayout backLayout;
    private FrameLayout startTimeLayout;
    private FrameLayout endTimeLayout;
    private FrameLayout deleteLayout;
    private FrameLayout addLayout;
    private LinearLayout switchLayout;
    private LinearLayout recoveryLayout;

    private TimePickerDialog timePicker;

    private AppActionDialog modeDialog;

    private TextView switchModeText;
    private TextView recoveryModeText;

    /**
     * Records which picker was opened last, so onTimeSet knows whether to update the start or the
     * end time.
     */
    private boolean pickingStart = true;
    /**
     * Records which mode row opened the dialog, so setMode updates the matching id.
     */
    private boolean pickingSwitchMode = true;
    private int switchModeId = 2;
    private int recoveryModeId = 1;

    /**
     * Never changed on this screen: new entries are saved with false, and edited entries keep the
     * flag they were loaded with.
     */
    private boolean enabled = false;

    private boolean editing = false;
    private int editIndex = 0;

    private int startHour = 0;
    private int startMinute = 0;
    private int endHour = 8;
    private int endMinute = 0;

    private boolean deleteRequested = false;

    /**
     * Shows both times zero-padded to two digits, so 7 and 5 become "07:05" while 22 and 30 stay
     * "22:30".
     */
    private void refreshTimeLabels() {

        ((TextView) findViewById(R.id.tv_start_time_pick)).setText((startHour < 10 ? "0" + startHour : startHour) + ":" + (startMinute < 10 ? "0" + startMinute : startMinute));
        ((TextView) findViewById(R.id.tv_end_time_pick)).setText((endHour < 10 ? "0" + endHour : endHour) + ":" + (endMinute < 10 ? "0" + endMinute : endMinute));

    }

    private void loadItems() {

        // Clearing before parsing means a repeated call replaces the list instead of appending to
        // it.
        if (items != null) {
            items.clear();
        }

        String values = settings.getValue("NEW_VALUE_1");

        // Entries are separated by "@", fields within an entry by "_"
        String[] root = values.split("@");

        for (int i = 0; i < root.length; i++) {

            String[] child = root[i].split("_");

            // Field order matches what saveItems writes: enabled, start hour, start minute, end
            // hour, end minute, switch mode id, recovery mode id. Because String.split drops
            // trailing empty strings, the closing "@" after the last entry adds no element.
            items.add(new ScheduleItem(child[0], child[1], child[2], child[3], child[4], child[5], child[6]));
        }

    }

    /**
     * Applies the working fields to the list in one of three ways and then serializes the whole
     * list. A delete is only requested while editing, so the editing branch runs first and updates
     * the entry; the entry is then left out by the skip in the loop below.
     */
    private void saveItems() {

        if (editing) {

            items.get(editIndex).setEnabled(enabled);
            items.get(editIndex).setHour(String.valueOf(startHour));
            items.get(editIndex).setMinute(String.valueOf(startMinute));
            items.get(editIndex).setEndHour(String.valueOf(endHour));
            items.get(editIndex).setEndMinute(String.valueOf(endMinute));
            items.get(editIndex).setModeId(String.valueOf(switchModeId));
            items.get(editIndex).setRecoveryModeId(String.valueOf(recoveryModeId));

        } else if (deleteRequested) {

            items.remove(editIndex);

        } else {

            // New entries are appended at the end of the list, so they are saved after all
            // existing ones.
            items.add(new ScheduleItem(String.valueOf(enabled), String.valueOf(startHour), String.valueOf(startMinute), String.valueOf(endHour), String.valueOf(endMinute), String.valueOf(switchModeId), String.valueOf(recoveryModeId)));

        }

        String value = "";

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {

                if (deleteRequested) {

                    // The edited entry is skipped when it is being deleted
                    if (editIndex != i) {
                        value += items.get(i).isEnabled() + "_" + items.get(i).getHour() + "_" + items.get(i).getMinute() + "_" + items.get(i).getEndHour() + "_" + items.get(i).getEndMinute() + "_" + items.get(i).getModeId() + "_" + items.get(i).getRecoveryModeId() + "@";
                    }

                } else {

                    // Example: an enabled entry from 22:30 to 6:05 with modes 2 and 1 becomes
                    // "true_22_30_6_5_2_1@". Numbers are written without padding, since the
                    // setters receive String.valueOf results.
                    value += items.get(i).isEnabled() + "_" + items.get(i).getHour() + "_" + items.get(i).getMinute() + "_" + items.get(i).getEndHour() + "_" + items.get(i).getEndMinute() + "_" + items.get(i).getModeId() + "_" + items.get(i).getRecoveryModeId() + "@";

                }

            }
        }

        // An empty string results only when every entry was skipped, for example when the last
        // remaining entry is deleted.
        if (value.length() > 0) {

            settings.setValue("NEW_VALUE_1", value);

        } else {

            // Writes one disabled entry from 00:00 to 08:00 with switch mode 2 and recovery mode
            // 1, the same as the field defaults, so the stored list is never empty.
            settings.setValue("NEW_VALUE_1", "false_00_00_08_00_2_1@");

        }

    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.icon_back:
                    onBackPressed();
                    return;
                case R.id.icon_add:

                    // Saves, whether editing or adding, and leaves the screen. onBackPressed
                    // reports RESULT_OK either way.
                    saveItems();

                    onBackPressed();

                    return;
                case R.id.icon_delete:

                    // When adding a new entry, this button shows a close icon (see setupViews) and
                    // only leaves the screen without saving.
                    if (editing) {

                        deleteRequested = true;

                        saveItems();

                    }

                    onBackPressed();

                    return;

                case R.id.btn_start_time:
                    pickingStart = true;
                    // The last argument selects 24-hour mode, so hourOfDay in onTimeSet ranges
                    // from 0 to 23.
                    timePicker = TimePickerDialog.newInstance(
                            ScheduleItemActivity.this,
                            startHour,
                            startMinute,
                            true
                    );
                    timePicker.setThemeDark(false);
                    timePicker.vibrate(true);
                    timePicker.dismissOnPause(true);
                    timePicker.enableSeconds(false);
                    timePicker.enableMinutes(true);
                    timePicker.setAccentColor(ThemeColors.primaryColor);
                    timePicker.setTitle(getString(R.string.begin_time));
                    // The cancel handler does nothing, so cancelling leaves the current start time
                    // unchanged.
                    timePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {

                        }
                    });
                    timePicker.show(getFragmentManager(), "Timepickerdialog");
                    return;
                case R.id.btn_end_time:
                    // Same dialog as the start picker, seeded with the current end time; the
                    // result goes to the end fields because pickingStart is false.
                    pickingStart = false;
                    timePicker = TimePickerDialog.newInstance(
                            ScheduleItemActivity.this,
                            endHour,
                            endMinute,
                            true
                    );
                    timePicker.setThemeDark(false);
                    timePicker.vibrate(true);
                    timePicker.dismissOnPause(true);
                    timePicker.enableSeconds(false);
                    timePicker.enableMinutes(true);
                    timePicker.setAccentColor(ThemeColors.primaryColor);
                    timePicker.setTitle(getString(R.string.end_time));
                    timePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {

                        }
                    });
                    timePicker.show(getFragmentManager(), "Timepickerdialog");
                    return;
                case R.id.ll_on_time_switch:
                    pickingSwitchMode = true;
                    // A fresh dialog is created on each tap and shown with the current id, most
                    // likely so that it can display the current choice; the selected id comes back
                    // through setMode.
                    modeDialog = new AppActionDialog(ScheduleItemActivity.this);
                    modeDialog.show(ScheduleItemActivity.this, switchModeId);
                    return;
                case R.id.ll_on_time_recovery:
                    pickingSwitchMode = false;
                    modeDialog = new AppActionDialog(ScheduleItemActivity.this);
                    modeDialog.show(ScheduleItemActivity.this, recoveryModeId);
                    return;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.schedule_activity);

        settings = new PreferenceStore(getApplicationContext());

        // Must run before the extras are read, because editIndex indexes into items.
        loadItems();

        Bundle b = getIntent().getExtras();
        if (b != null) {

            editing = b.getBoolean("isEdit", false);

            if (editing) {

                // The position comes from the caller and is used as given. Each of the seven
                // values is copied from that entry so that the pickers and labels start from the
                // stored settings.
                editIndex = b.getInt("modeEdit", 0);

                enabled = items.get(editIndex).isEnabled();
                startHour = items.get(editIndex).getHour();
                startMinute = items.get(editIndex).getMinute();
                endHour = items.get(editIndex).getEndHour();
                endMinute = items.get(editIndex).getEndMinute();
                switchModeId = items.get(editIndex).getModeId();
                recoveryModeId = items.get(editIndex).getRecoveryModeId();


            }

        }

        // Views must be bound before refreshModeLabels, which writes into switchModeText and
        // recoveryModeText.
        bindViews();

        setupViews();

        refreshModeLabels();

        refreshTimeLabels();
    }

    public void setupViews() {

        Typeface body = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        Typeface title = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        ((TextView) findViewById(R.id.title_name)).setTypeface(title);

        ((TextView) findViewById(R.id.tv_start_time)).setTypeface(body);
        ((TextView) findViewById(R.id.tv_start_time_pick)).setTypeface(body);
        ((TextView) findViewById(R.id.tv_end_time)).setTypeface(body);
        ((TextView) findViewById(R.id.tv_end_time_pick)).setTypeface(body);
        ((TextView) findViewById(R.id.tv_on_time_switch_title)).setTypeface(body);
        ((TextView) findViewById(R.id.tv_on_time_switch_content)).setTypeface(body);
        ((TextView) findViewById(R.id.tv_on_time_recovery_title)).setTypeface(body);
        ((TextView) findViewById(R.id.tv_on_time_recovery_content)).setTypeface(body);

        if (editing) {
            ((TextView) findViewById(R.id.title_name)).setText(R.string.edit_alarm);
        }

        // In add mode, the delete button becomes a close button; its click handler then leaves the
        // screen without saving.
        if (!editing) {
            ((ImageView) findViewById(R.id.img_icon_delete)).setImageResource(R.drawable.ic_close);
        }

        ((ImageView) findViewById(R.id.img_icon_delete)).setColorFilter(Color.WHITE);

        // From Lollipop on, the window colours the status bar itself. On older versions, a
        // placeholder view under a translucent status bar is coloured instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeColors.primaryColor);
        } else {
            View statusbar = findViewById(R.id.statusBarBackground);
            applyStatusBarColor(statusbar, ThemeColors.primaryColor);
        }

        findViewById(R.id.frameview).setBackgroundColor(ThemeColors.primaryColor);

    }

    /**
     * Stores the id in whichever field the most recently opened mode dialog was for, then updates
     * both mode labels.
     */
    public void setMode(int mode) {
        if (pickingSwitchMode) {
            switchModeId = mode;
        } else {
            recoveryModeId = mode;
        }
        refreshModeLabels();
    }

    /**
     * Only acts from KitKat on: it makes the real status bar translucent and gives the placeholder
     * view the status bar's height and the colour. Below KitKat, nothing changes.
     */
    public void applyStatusBarColor(View statusbar, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusbarHeight = getStatusBarHeight();
            ViewGroup.LayoutParams lp = statusbar.getLayoutParams();
            lp.height = statusbarHeight;
            statusbar.setBackgroundColor(color);
        }
    }

    /**
     * seconds are disabled in the picker, so second is ignored. Only the pair chosen by
     * pickingStart changes.
     */
    @Override
    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hourOfDay, int minute, int second) {
        if (pickingStart) {
            startHour = hourOfDay;
            startMinute = minute;
        } else {
            endHour = hourOfDay;
            endMinute = minute;
        }
        refreshTimeLabels();
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels; returns 0 if the resource id
     * cannot be found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void bindViews() {

        // Every clickable row shares clickListener, which dispatches on the view id.
        backLayout = (FrameLayout) findViewById(R.id.icon_back);

        startTimeLayout = (FrameLayout) findViewById(R.id.btn_start_time);
        endTimeLayout = (FrameLayout) findViewById(R.id.btn_end_time);

        deleteLayout = (FrameLayout) findViewById(R.id.icon_delete);
        addLayout = (FrameLayout) findViewById(R.id.icon_add);

        switchLayout = (LinearLayout) findViewById(R.id.ll_on_time_switch);
        recoveryLayout = (LinearLayout) findViewById(R.id.ll_on_time_recovery);

        switchModeText = (TextView) findViewById(R.id.tv_on_time_switch_content);
        recoveryModeText = (TextView) findViewById(R.id.tv_on_time_recovery_content);

        backLayout.setOnClickListener(clickListener);

        startTimeLayout.setOnClickListener(clickListener);
        endTimeLayout.setOnClickListener(clickListener);

        deleteLayout.setOnClickListener(clickListener);
        addLayout.setOnClickListener(clickListener);

        switchLayout.setOnClickListener(clickListener);
        recoveryLayout.setOnClickListener(clickListener);

    }

    /**
     * Each id is resolved to a stored record, and the first match's name is used. The three
     * built-in English names are replaced by localized strings, and any other name is shown as
     * stored.
     */
    public void refreshModeLabels() {

        String modeOn = settings.getRecords(String.valueOf(switchModeId)).get(0).getName().toString();

        if (modeOn.equals("Normal Mode")) {
            switchModeText.setText(R.string.mode_normal);
        } else if (modeOn.equals("Sleep Mode")) {
            switchModeText.setText(R.string.mode_sleep);
        } else if (modeOn.equals("Extra Mode")) {
            switchModeText.setText(R.string.mode_extra);
        } else {
            switchModeText.setText(modeOn);
        }

        String modeOff = settings.getRecords(String.valueOf(recoveryModeId)).get(0).getName().toString();

        if (modeOff.equals("Normal Mode")) {
            recoveryModeText.setText(R.string.mode_normal);
        } else if (modeOff.equals("Sleep Mode")) {
            recoveryModeText.setText(R.string.mode_sleep);
        } else if (modeOff.equals("Extra Mode")) {
            recoveryModeText.setText(R.string.mode_extra);
        } else {
            recoveryModeText.setText(modeOff);
        }

    }

    @Override
    public void onBackPressed() {
        // Always reports RESULT_OK with an empty intent, whether or not anything was saved.
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
        // Must follow super.onBackPressed so the custom animation replaces the default finish
        // transition.
        overridePendingTransition(R.anim.slide_out_left, R.anim.fade_out);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Setting the field to null after closing it prevents a second close if onDestroy runs
        // again.
        if (settings != null) {
            settings.close();
            settings = null;
        }

    }

}
