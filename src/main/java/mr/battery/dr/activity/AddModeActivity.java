/*
 * Screen for creating or editing a mode. It holds a name field, six switches (Wi-Fi, mobile data,
 * Bluetooth, sync, haptic feedback, sound) and two labels for brightness and screen timeout.
 * onCreate finds and wires the views; when the launching intent carries extras, it fills them from
 * the DataRecord under "EDIT_MODE". Tapping a row either flips its switch or opens an
 * AppActionDialog positioned at brightnessIndex or screenTimeoutIndex. On done, switch states and
 * label texts become codes on a DataRecord, which is saved through PreferenceStore and reported to
 * the caller in the result intent.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.rey.material.widget.RelativeLayout;

import mr.battery.dr.AppActionDialog;
import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.DataRecord;
import mr.battery.dr.util.ThemeColors;

public class AddModeActivity extends Activity {

    /**
     * Opened in onCreate, used only by the done handler to save, then closed and cleared in
     * onDestroy.
     */
    private PreferenceStore modeDatabase;

    /**
     * Record built on save. Wi-Fi, Bluetooth, mobile data, sync and haptic feedback are each "1" or
     * "0"; the ringer is "2" (sound) or "0" (silent); the timeout is a screen timeout code.
     */
    private DataRecord mode = new DataRecord();
    /**
     * Record being edited, read from the "EDIT_MODE" extra; it stays null when a new mode is
     * added. Its id is passed to saveMode so the stored entry is updated.
     */
    private DataRecord editMode;
    private Typeface regularTypeface;
    private Typeface boldTypeface;

    private TextView brightnessText;
    private TextView screenTimeoutText;

    private FrameLayout backButton;
    private FrameLayout doneButton;

    private RelativeLayout wifiLayout;
    private RelativeLayout dataLayout;
    private RelativeLayout bluetoothLayout;
    private RelativeLayout syncLayout;
    private RelativeLayout brightnessLayout;
    private RelativeLayout screenTimeoutLayout;
    private RelativeLayout hapticLayout;
    private RelativeLayout soundLayout;

    private SwitchButton wifiSwitch;
    private SwitchButton dataSwitch;
    private SwitchButton bluetoothSwitch;
    private SwitchButton syncSwitch;
    private SwitchButton feedbackSwitch;
    private SwitchButton soundSwitch;

    private EditText titleInput;

    /**
     * List position from "EDIT_MODE_POSITION", returned unchanged in the result under
     * "RESULT_MODE_POSITION".
     */
    private int editPosition;
    /**
     * Option passed to showBrightnessDialog. setBrightness maps "1000" to 1 and "10%" through
     * "100%" to 2 through 7, so the starting value 5 is the "50%" slot.
     */
    private int brightnessIndex = 5;
    /**
     * Option passed to showScreenTimeoutDialog. setScreenTimeout maps "15s" through "30m" to 1
     * through 7, so the starting value 1 is the 15-second slot.
     */
    private int screenTimeoutIndex = 1;

    /**
     * Set once the intent carries extras; it picks between update and insert on save and decides
     * the RESULT_MODE value.
     */
    private boolean editing = false;

    /**
     * The back icon and the done button both close the screen through here. Default handling
     * finishes the activity, and then the slide-out and fade animation is applied.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.slide_out_left, R.anim.fade_out);
    }

    /**
     * Order matters: the brightness and timeout labels are looked up before the extras block,
     * because setBrightness and setScreenTimeout write to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_mode_save_activity);

        this.modeDatabase = new PreferenceStore(this);

        this.regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        this.boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        // From Lollipop on, the window colors the status bar itself. Older versions instead color
        // a placeholder view through setStatusBarTint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeColors.primaryColor);
        } else {
            setStatusBarTint(findViewById(R.id.statusBarBackground), ThemeColors.primaryColor);
        }

        backButton = (FrameLayout) findViewById(R.id.icon_back);
        doneButton = (FrameLayout) findViewById(R.id.btn_done);

        wifiLayout = (RelativeLayout) findViewById(R.id.fl_wifi);
        dataLayout = (RelativeLayout) findViewById(R.id.fl_mobile_data);
        bluetoothLayout = (RelativeLayout) findViewById(R.id.fl_bluetooth);
        syncLayout = (RelativeLayout) findViewById(R.id.fl_sync);
        brightnessLayout = (RelativeLayout) findViewById(R.id.fl_brightness);
        screenTimeoutLayout = (RelativeLayout) findViewById(R.id.fl_screen_time_out);
        hapticLayout = (RelativeLayout) findViewById(R.id.fl_haptic);
        soundLayout = (RelativeLayout) findViewById(R.id.fl_sound);

        // The two buttons and all eight rows share one listener, which dispatches on the view id.
        backButton.setOnClickListener(clickListener);
        doneButton.setOnClickListener(clickListener);

        wifiLayout.setOnClickListener(clickListener);
        dataLayout.setOnClickListener(clickListener);
        bluetoothLayout.setOnClickListener(clickListener);
        syncLayout.setOnClickListener(clickListener);
        brightnessLayout.setOnClickListener(clickListener);
        screenTimeoutLayout.setOnClickListener(clickListener);
        hapticLayout.setOnClickListener(clickListener);
        soundLayout.setOnClickListener(clickListener);

        wifiSwitch = (SwitchButton) findViewById(R.id.switch_enable_wifi);
        bluetoothSwitch = (SwitchButton) findViewById(R.id.switch_enable_bluetooth);
        dataSwitch = (SwitchButton) findViewById(R.id.switch_enable_data);
        syncSwitch = (SwitchButton) findViewById(R.id.switch_enable_sync);
        feedbackSwitch = (SwitchButton) findViewById(R.id.switch_enable_feedback);
        soundSwitch = (SwitchButton) findViewById(R.id.switch_enable_sound);

        // A new mode starts with Wi-Fi and sound switched on; an edited record overrides both
        // below.
        wifiSwitch.setCheckedNoEvent(true);
        soundSwitch.setCheckedNoEvent(true);

        titleInput = (EditText) findViewById(R.id.title_name);

        brightnessText = (TextView) findViewById(R.id.mode_brightness);
        screenTimeoutText = (TextView) findViewById(R.id.mode_screen_timeout);

        // Any extras bundle puts the screen in edit mode, so a caller adding a mode must send
        // none. An editing caller must put a DataRecord under "EDIT_MODE", or editMode stays null
        // and the next lines fail.
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            editing = true;
            editPosition = extras.getInt("EDIT_MODE_POSITION");
            editMode = (DataRecord) extras.getSerializable("EDIT_MODE");

            titleInput.setText(editMode.getName().toString());

            // For these five switches only "1" means on; any other stored value shows the switch
            // off.
            if (editMode.getWifi().equals("1")) {
                wifiSwitch.setCheckedNoEvent(true);
            } else wifiSwitch.setCheckedNoEvent(false);

            if (editMode.getBluetooth().equals("1")) {
                bluetoothSwitch.setCheckedNoEvent(true);
            } else bluetoothSwitch.setCheckedNoEvent(false);

            if (editMode.getMobileData().equals("1")) {
                dataSwitch.setCheckedNoEvent(true);
            } else dataSwitch.setCheckedNoEvent(false);

            if (editMode.getSync().equals("1")) {
                syncSwitch.setCheckedNoEvent(true);
            } else syncSwitch.setCheckedNoEvent(false);

            if (editMode.getHaptic().equals("1")) {
                feedbackSwitch.setCheckedNoEvent(true);
            } else feedbackSwitch.setCheckedNoEvent(false);

            // The ringer is tested the other way round: anything but "0" counts as sound on. So a
            // stored "2", as the done handler writes, shows the switch on.
            if (!editMode.getRinger().equals("0")) {
                soundSwitch.setCheckedNoEvent(true);
            } else soundSwitch.setCheckedNoEvent(false);

            // "1000" marks automatic brightness and shows the localized auto label. Any other
            // value, such as "50%", is shown exactly as stored.
            if (editMode.getBrightness().equals("1000")) {
                brightnessText.setText(R.string.auto);
            } else brightnessText.setText(editMode.getBrightness().toString());

            // Each known timeout code picks its localized label. An unknown code leaves the
            // label's layout text in place.
            if (editMode.getTimeout().equals("15s"))
                screenTimeoutText.setText(R.string.timeout_15s);
            if (editMode.getTimeout().equals("30s"))
                screenTimeoutText.setText(R.string.timeout_30s);
            if (editMode.getTimeout().equals("1m"))
                screenTimeoutText.setText(R.string.timeout_1m);
            if (editMode.getTimeout().equals("2m"))
                screenTimeoutText.setText(R.string.timeout_2m);
            if (editMode.getTimeout().equals("5m"))
                screenTimeoutText.setText(R.string.timeout_5m);
            if (editMode.getTimeout().equals("10m"))
                screenTimeoutText.setText(R.string.timeout_10m);
            if (editMode.getTimeout().equals("30m"))
                screenTimeoutText.setText(R.string.timeout_30m);
            // The two dialogs open on the stored values.
            setBrightness(editMode.getBrightness());
            setScreenTimeout(editMode.getTimeout());
        }

        ((ImageView) findViewById(R.id.img_wifi)).setColorFilter(getResources().getColor(R.color.color_icon));
        ((ImageView) findViewById(R.id.img_mobile_data)).setColorFilter(getResources().getColor(R.color.color_icon));
        ((ImageView) findViewById(R.id.img_bluetooth)).setColorFilter(getResources().getColor(R.color.color_icon));
        ((ImageView) findViewById(R.id.img_sync)).setColorFilter(getResources().getColor(R.color.color_icon));
        ((ImageView) findViewById(R.id.img_brightness)).setColorFilter(getResources().getColor(R.color.color_icon));
        ((ImageView) findViewById(R.id.img_screen_time_out)).setColorFilter(getResources().getColor(R.color.color_icon));
        ((ImageView) findViewById(R.id.img_haptic)).setColorFilter(getResources().getColor(R.color.color_icon));
        ((ImageView) findViewById(R.id.img_sound)).setColorFilter(getResources().getColor(R.color.color_icon));

        // Paints the frame view with the same primary theme color used for the status bar.
        applyBackgroundColor();

        ((TextView) findViewById(R.id.tv_title)).setTypeface(boldTypeface);

        ((TextView) findViewById(R.id.tv_add_mode)).setTypeface(boldTypeface);
        ((TextView) findViewById(R.id.tv_connect)).setTypeface(boldTypeface);
        ((TextView) findViewById(R.id.tv_device)).setTypeface(boldTypeface);

        brightnessText.setTypeface(boldTypeface);
        screenTimeoutText.setTypeface(boldTypeface);

        ((EditText) findViewById(R.id.title_name)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_wifi)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_data)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_bluetooth)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_sync)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_brightness)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_screen_timeout)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_feedback)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_sound)).setTypeface(regularTypeface);
    }

    /**
     * One listener for every clickable view on the screen.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        public void onClick(View v) {

            // A new dialog is built on each click, although only the brightness and timeout rows
            // use it.
            AppActionDialog actionDialog = new AppActionDialog(AddModeActivity.this);

            switch (v.getId()) {
                // The back icon reports RESULT_OK with RESULT_MODE 0, meaning nothing was saved.
                // The hardware back key skips this and sets no result.
                case R.id.icon_back:
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("RESULT_MODE", 0);
                    setResult(Activity.RESULT_OK, resultIntent);
                    onBackPressed();
                    break;

                case R.id.btn_done:
                    // An empty name blocks saving and shows a snackbar instead. A name made only
                    // of spaces is not empty, so it passes this check.
                    if (!titleInput.getText().toString().isEmpty()) {

                        //手动开关项目
                        if (wifiSwitch.isChecked()) {
                            mode.setWifi("1");
                        } else {
                            mode.setWifi("0");
                        }
                        if (bluetoothSwitch.isChecked()) {
                            mode.setBluetooth("1");
                        } else {
                            mode.setBluetooth("0");
                        }
                        if (dataSwitch.isChecked()) {
                            mode.setMobileData("1");
                        } else {
                            mode.setMobileData("0");
                        }
                        if (syncSwitch.isChecked()) {
                            mode.setSync("1");
                        } else {
                            mode.setSync("0");
                        }
                        if (feedbackSwitch.isChecked()) {
                            mode.setHaptic("1");
                        } else {
                            mode.setHaptic("0");
                        }
                        // Sound on is stored as "2", not "1"; the edit path above treats any
                        // ringer other than "0" as on.
                        if (soundSwitch.isChecked()) {
                            mode.setRinger("2");
                        } else {
                            mode.setRinger("0");
                        }

                        // "1000" stands for automatic brightness
                        if (brightnessText.getText().equals(getString(R.string.auto))) {
                            mode.setBrightness("1000");
                        } else
                            mode.setBrightness(brightnessText.getText().toString());

                        // The timeout code is recovered by matching the displayed localized label.
                        // If none matches, the timeout stays unset on the fresh record.
                        if (screenTimeoutText.getText().equals(getString(R.string.timeout_15s)))
                            mode.setTimeout("15s");
                        if (screenTimeoutText.getText().equals(getString(R.string.timeout_30s)))
                            mode.setTimeout("30s");
                        if (screenTimeoutText.getText().equals(getString(R.string.timeout_1m)))
                            mode.setTimeout("1m");
                        if (screenTimeoutText.getText().equals(getString(R.string.timeout_2m)))
                            mode.setTimeout("2m");
                        if (screenTimeoutText.getText().equals(getString(R.string.timeout_5m)))
                            mode.setTimeout("5m");
                        if (screenTimeoutText.getText().equals(getString(R.string.timeout_10m)))
                            mode.setTimeout("10m");
                        if (screenTimeoutText.getText().equals(getString(R.string.timeout_30m)))
                            mode.setTimeout("30m");

                        mode.setName(titleInput.getText().toString());

                        Intent doneIntent = new Intent();

                        // RESULT_MODE 1 reports an edit together with its list position, and 2
                        // reports a new mode. The edit path passes true and editMode.getId() to
                        // saveMode.
                        if (editing) {
                            modeDatabase.saveMode(mode, true, editMode.getId());
                            doneIntent.putExtra("RESULT_MODE", 1);
                            doneIntent.putExtra("RESULT_MODE_POSITION", editPosition);
                        } else {
                            modeDatabase.saveMode(mode, false, 0);
                            doneIntent.putExtra("RESULT_MODE", 2);
                        }

                        // The result is set before onBackPressed, so it is already in place when
                        // the activity finishes.
                        setResult(Activity.RESULT_OK, doneIntent);
                        onBackPressed();
                    } else {
                        // Nothing is saved and the screen stays open; the snackbar only asks for a
                        // name.
                        SnackbarManager.show(Snackbar.with(AddModeActivity.this).text(R.string.please_enter_name_mode).actionLabel(R.string.close).actionLabelTypeface(boldTypeface).actionColor(Color.parseColor("#FF8A80")).duration(Snackbar.SnackbarDuration.LENGTH_SHORT));
                    }
                    break;

                // Tapping anywhere on a row flips its switch, so the whole row works as the
                // toggle.
                case R.id.fl_wifi:
                    wifiSwitch.setCheckedNoEvent(!wifiSwitch.isChecked());
                    break;
                case R.id.fl_mobile_data:
                    dataSwitch.setCheckedNoEvent(!dataSwitch.isChecked());
                    break;
                case R.id.fl_bluetooth:
                    bluetoothSwitch.setCheckedNoEvent(!bluetoothSwitch.isChecked());
                    break;
                case R.id.fl_sync:
                    syncSwitch.setCheckedNoEvent(!syncSwitch.isChecked());
                    break;
                case R.id.fl_brightness:
                    // The dialog opens on the current index. The done handler reads the label
                    // text, not this index, when it builds the record.
                    actionDialog.showBrightnessDialog(brightnessIndex);
                    break;
                case R.id.fl_screen_time_out:
                    actionDialog.showScreenTimeoutDialog(screenTimeoutIndex);
                    break;
                case R.id.fl_sound:
                    soundSwitch.setCheckedNoEvent(!soundSwitch.isChecked());
                    break;
                case R.id.fl_haptic:
                    feedbackSwitch.setCheckedNoEvent(!feedbackSwitch.isChecked());
                    break;
            }
        }
    };

    /**
     * The null check and reset make sure the store is closed at most once.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(modeDatabase != null) {
            modeDatabase.close();
            modeDatabase = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Looks up the platform's "status_bar_height" dimension by name and returns its pixel size. If
     * no resource is found, it returns 0 and the placeholder collapses to zero height.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Runs only before Lollipop. On KitKat it makes the status bar translucent, then sizes the
     * placeholder view to the status bar height and colors it. Below KitKat nothing changes.
     */
    public void setStatusBarTint(View statusBar, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            int statusBarHeight = getStatusBarHeight();
            statusBar.getLayoutParams().height = statusBarHeight;
            statusBar.setBackgroundColor(color);
        }
    }

    /**
     * Maps a stored brightness to a dialog index and a label. For example, "30%" gives index 4 and
     * label "30%", while "1000" gives index 1 and the auto label. An unlisted value such as "40%"
     * keeps the previous index but still shows "40%".
     */
    public void setBrightness(String val) {
        if (val.equals("1000")) {
            brightnessIndex = 1;
            brightnessText.setText(R.string.auto);
        } else {
            if (val.equals("10%"))
                brightnessIndex = 2;
            else if (val.equals("20%"))
                brightnessIndex = 3;
            else if (val.equals("30%"))
                brightnessIndex = 4;
            else if (val.equals("50%"))
                brightnessIndex = 5;
            else if (val.equals("80%"))
                brightnessIndex = 6;
            else if (val.equals("100%"))
                brightnessIndex = 7;
            brightnessText.setText(val);
        }
    }

    /**
     * Codes map in order to indices 1 through 7; for example, "2m" gives 4 and the 2-minute label.
     * An unknown code changes neither the index nor the label.
     */
    public void setScreenTimeout(String val) {
        if (val.equals("15s")) {
            screenTimeoutIndex = 1;
            screenTimeoutText.setText(R.string.timeout_15s);
        } else if (val.equals("30s")) {
            screenTimeoutIndex = 2;
            screenTimeoutText.setText(R.string.timeout_30s);
        } else if (val.equals("1m")) {
            screenTimeoutIndex = 3;
            screenTimeoutText.setText(R.string.timeout_1m);
        } else if (val.equals("2m")) {
            screenTimeoutIndex = 4;
            screenTimeoutText.setText(R.string.timeout_2m);
        } else if (val.equals("5m")) {
            screenTimeoutIndex = 5;
            screenTimeoutText.setText(R.string.timeout_5m);
        } else if (val.equals("10m")) {
            screenTimeoutIndex = 6;
            screenTimeoutText.setText(R.string.timeout_10m);
        } else if (val.equals("30m")) {
            screenTimeoutIndex = 7;
            screenTimeoutText.setText(R.string.timeout_30m);
        }
    }

    /**
     * Colors the frame view behind the content with the primary theme color.
     */
    private void applyBackgroundColor() {
        findViewById(R.id.frameview).setBackgroundColor(ThemeColors.primaryColor);
    }
}
