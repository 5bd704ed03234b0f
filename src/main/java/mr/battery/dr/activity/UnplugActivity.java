/*
 * Shows a four-digit PIN keypad that guards an unplug alert and its settings, with behavior chosen
 * by the static mode read from the intent's MODE extra. In modes 0 and 4 it shows the alert,
 * either counting down before broadcasting UNPLUG_ALERT with mode 1 or animating at once, and a
 * correct PIN then broadcasts mode 0 and finishes. Mode 2 checks the PIN before opening the
 * settings panel, mode 3 checks it before a change, and mode 1 takes a new PIN twice and stores
 * it. Settings round-trip through a PreferenceStore as one underscore-joined string that
 * refreshSettingsUi splits and saveSettings rebuilds.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.ThemeColors;

/**
 * One activity holds both the keypad layout and the settings layout. Which of them is visible,
 * together with mode and changingPass, decides what a four-digit entry does.
 */
public class UnplugActivity extends Activity {
    /**
     * Static, so the value outlives this instance and is shared by every instance in the process,
     * and onCreate keeps the previous value when the intent has no extras. Values used: 0 means a
     * correct PIN broadcasts and finishes, 1 sets a new PIN, 2 opens settings, 3 verifies the old
     * PIN before a change, and 4 starts with the alert animation and is turned into 0 at once.
     */
    private static int mode = 0;
    /**
     * Holds the first four-digit string entered. In mode 1 it is the candidate new PIN and is kept
     * across mismatched confirmations until Try again, a change start or a new intent clears it.
     * In modes 0, 2 and 3 it only holds the entry being checked.
     */
    public String firstPass;
    /**
     * Holds the second entry in mode 1. A non-null value means a confirmation has already been
     * attempted, which decides whether a mismatch shakes the prompt.
     */
    public String confirmPass;
    /**
     * Digits of the current entry, stored by position. Only the first inputCount slots are
     * meaningful, except while a full entry is being checked.
     */
    private int[] inputDigits = new int[4];
    /**
     * Number of digits entered so far, from 0 to 3. It is never advanced past 3, because the
     * fourth digit triggers the check instead, and the check resets it to 0 on most paths.
     */
    private int inputCount = 0;
    private boolean changingPass = false;
    /**
     * Set while a full entry is being checked, so that the 300 ms wait ignores every click,
     * including the back icon and delete.
     */
    private boolean inputLocked = false;
    /**
     * Set by onPause and consumed by onResume, so the screen is reset once per pause.
     */
    private boolean wasPaused = false;

    /**
     * One listener serves the keypad, cancel, retry and the settings rows by dispatching on the
     * view id. bindViews attaches it to every clickable view.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Taps during a pending check are dropped rather than queued, so a second check cannot
            // start while one is running.
            if (inputLocked)
                return;
            switch (v.getId()) {
                case R.id.icon_back:
                    finish();
                    break;
                case R.id.btn_0:
                    onDigitPressed(0);
                    break;
                case R.id.btn_1:
                    onDigitPressed(1);
                    break;
                case R.id.btn_2:
                    onDigitPressed(2);
                    break;
                case R.id.btn_3:
                    onDigitPressed(3);
                    break;
                case R.id.btn_4:
                    onDigitPressed(4);
                    break;
                case R.id.btn_5:
                    onDigitPressed(5);
                    break;
                case R.id.btn_6:
                    onDigitPressed(6);
                    break;
                case R.id.btn_7:
                    onDigitPressed(7);
                    break;
                case R.id.btn_8:
                    onDigitPressed(8);
                    break;
                case R.id.btn_9:
                    onDigitPressed(9);
                    break;
                case R.id.btn_del:
                    deleteDigit();
                    break;
                case R.id.btn_cancel:
                    // During a PIN change, cancel returns to the settings panel without touching
                    // the stored PIN. Otherwise it closes the screen.
                    if (changingPass) {
                        changingPass = false;
                        layoutUnplugSetting.setVisibility(View.VISIBLE);
                        hidePassLayout();
                    } else {
                        finish();
                    }

                    break;
                case R.id.btn_try_again:
                    // Try again restarts the whole entry. During a PIN change it goes back to
                    // checking the current PIN in mode 3. Otherwise mode is left as it is and the
                    // prompt asks for a new PIN, matching onCreate's mode 1 screen, which also
                    // shows this button row.
                    if (changingPass) {
                        mode = 3;
                        tvInputPass.setText(R.string.enter_pass);
                    } else {
                        tvInputPass.setText(R.string.enter_new_pass);
                    }
                    // Clearing firstPass makes the next mode 1 entry count as the first of the
                    // pair again.
                    firstPass = null;
                    confirmPass = null;
                    inputCount = 0;
                    passDot1.setBackgroundResource(R.drawable.button_pass);
                    passDot2.setBackgroundResource(R.drawable.button_pass);
                    passDot3.setBackgroundResource(R.drawable.button_pass);
                    passDot4.setBackgroundResource(R.drawable.button_pass);
                    break;
                case R.id.ll_vibrate:
                    // Any value other than "OFF" counts as on here, so toggling an unexpected
                    // value stores "OFF". The change is saved at once, unlike the seek bars, which
                    // save only when a drag ends.
                    if (settingValues[vibrateIndex].equals("OFF")) {
                        settingValues[vibrateIndex] = "ON";
                        imgVibrate.setColorFilter(ThemeColors.accentColor);
                    } else {
                        settingValues[vibrateIndex] = "OFF";
                        imgVibrate.setColorFilter(getResources().getColor(
                                R.color.color_button_setting_icon_dim));
                    }
                    saveSettings();
                    break;
                case R.id.btn_flash_alert:
                    if (settingValues[flashIndex].equals("OFF")) {
                        settingValues[flashIndex] = "ON";
                        // setCheckedNoEvent updates the switch without running its change
                        // listener, which would otherwise set and save the same slot a second
                        // time.
                        switchFlashAlert.setCheckedNoEvent(true);
                    } else {
                        settingValues[flashIndex] = "OFF";
                        switchFlashAlert.setCheckedNoEvent(false);
                    }
                    saveSettings();
                    break;
                case R.id.btn_unplug_notify_on_off:
                    // The notify flag is stored as the text "true" or "false". Anything other than
                    // "true" is treated as off and toggles to "true".
                    if (configStore.getValue("UNPLUG_REMIN").equals("true")) {
                        configStore.setValue("UNPLUG_REMIN", "false");
                        switchUnplugNotify.setCheckedNoEvent(false);
                        ((TextView) findViewById(R.id.tv_unplug_notify_on_off))
                                .setText(R.string.disable);
                        ((TextView) findViewById(R.id.tv_unplug_notify_on_off))
                                .setTextColor(getResources().getColor(
                                        R.color.color_text_sub_item_setting));
                    } else {
                        configStore.setValue("UNPLUG_REMIN", "true");
                        switchUnplugNotify.setCheckedNoEvent(true);
                        ((TextView) findViewById(R.id.tv_unplug_notify_on_off))
                                .setText(R.string.enable);
                        ((TextView) findViewById(R.id.tv_unplug_notify_on_off))
                                .setTextColor(getResources().getColor(
                                        R.color.colorThumbTrue));
                    }
                    break;
                case R.id.ll_change_pass:
                    // A change always starts by verifying the current PIN in mode 3. Success there
                    // moves to mode 1, and changingPass stops the final save from turning the
                    // reminder flag on.
                    mode = 3;
                    changingPass = true;
                    tvInputPass.setText(R.string.enter_pass);
                    layoutPass.setVisibility(View.VISIBLE);
                    layoutUnplugSetting.setVisibility(View.GONE);
                    layoutButtonCancelRetry.setVisibility(View.VISIBLE);
                    firstPass = null;
                    confirmPass = null;
                    inputCount = 0;
                    passDot1.setBackgroundResource(R.drawable.button_pass);
                    passDot2.setBackgroundResource(R.drawable.button_pass);
                    passDot3.setBackgroundResource(R.drawable.button_pass);
                    passDot4.setBackgroundResource(R.drawable.button_pass);
                    break;
            }

        }
    };

    /**
     * Records one digit and lights the matching dot. The fourth digit locks input and, after a 300
     * ms pause that lets the fourth dot show, checks the entry according to mode. Example: with
     * the store holding "pass_1234" in mode 2, pressing 1, 2, 3, 4 opens settings, while 1, 2, 3,
     * 5 shakes the prompt and clears the dots.
     */
    private void onDigitPressed(int digit) {
        // inputCount is at most 3 here, because it is only advanced in the branch below the
        // fourth-digit case.
        inputDigits[inputCount] = digit;
        if (inputCount == 0)
            passDot1.setBackgroundResource(R.drawable.button_pass_input);
        if (inputCount == 1)
            passDot2.setBackgroundResource(R.drawable.button_pass_input);
        if (inputCount == 2)
            passDot3.setBackgroundResource(R.drawable.button_pass_input);
        // The fourth digit leaves inputCount at 3, and the delayed check decides whether to reset
        // it.
        if (inputCount == 3) {
            inputLocked = true;
            passDot4.setBackgroundResource(R.drawable.button_pass_input);
            // Only onFinish does any work; the 100 ms tick does nothing.
            new CountDownTimer(300, 100) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {

                    // Any exception in the check is swallowed without a message, and UI changes
                    // made before it stay as they are.
                    try {
                        if (mode == 0 || mode == 2 || mode == 3) {
                            // Concatenation runs left to right, so after the first + "" every
                            // digit is appended as text. Digits 0, 4, 7, 1 give "0471" rather than
                            // a sum, and leading zeros are kept.
                            firstPass = inputDigits[0] + "" + inputDigits[1] + ""
                                    + inputDigits[2] + inputDigits[3] + "";
                            // Stored PINs carry a "pass_" prefix, so the entry is compared as
                            // "pass_" plus the four digits.
                            if (configStore.getValue("UNPLUG_REMIN_PASS")
                                    .equals("pass_" + firstPass)) {
                                if (mode == 0) {
                                    // The pending countdown is cancelled before the broadcast, so
                                    // its end cannot raise the alert after the correct PIN.
                                    if (unplugTimer != null)
                                        unplugTimer.cancel();
                                    final Intent intent = new Intent();
                                    intent.setAction("UNPLUG_ALERT");
                                    // Extra value 0 separates this broadcast from the one sent
                                    // when the countdown ends, which carries 1.
                                    intent.putExtra("UNPLUG_ALERT_MODE", 0);
                                    sendBroadcast(intent);
                                    finish();
                                } else if (mode == 2) {
                                    layoutUnplugSetting
                                            .setVisibility(View.VISIBLE);
                                    hidePassLayout();
                                    refreshSettingsUi();
                                } else if (mode == 3) {
                                    // With the old PIN verified, the pair is cleared and mode
                                    // switches to 1, so the next two entries set the new PIN.
                                    firstPass = null;
                                    confirmPass = null;
                                    tvInputPass
                                            .setText(R.string.enter_new_pass);
                                    inputCount = 0;
                                    passDot1.setBackgroundResource(R.drawable.button_pass);
                                    passDot2.setBackgroundResource(R.drawable.button_pass);
                                    passDot3.setBackgroundResource(R.drawable.button_pass);
                                    passDot4.setBackgroundResource(R.drawable.button_pass);
                                    mode = 1;
                                }
                            } else {
                                // On a wrong PIN the prompt shakes, the dots and count are
                                // cleared, and mode stays the same for another try.
                                tvInputPass.startAnimation(shakeAnimation);
                                inputCount = 0;
                                passDot1.setBackgroundResource(R.drawable.button_pass);
                                passDot2.setBackgroundResource(R.drawable.button_pass);
                                passDot3.setBackgroundResource(R.drawable.button_pass);
                                passDot4.setBackgroundResource(R.drawable.button_pass);
                            }
                        } else if (mode == 1) {
                            // The first entry fills firstPass. Every later entry overwrites
                            // confirmPass and is compared with the same firstPass.
                            if (firstPass == null)
                                firstPass = inputDigits[0] + "" + inputDigits[1] + ""
                                        + inputDigits[2] + inputDigits[3] + "";
                            else
                                confirmPass = inputDigits[0] + "" + inputDigits[1] + ""
                                        + inputDigits[2] + inputDigits[3] + "";

                            // confirmPass is still null after the first entry, so a single entry
                            // never saves.
                            if (confirmPass != null && confirmPass.equals(firstPass)) {
                                // The PIN is saved with the same "pass_" prefix that the check
                                // above expects.
                                configStore.setValue("UNPLUG_REMIN_PASS", "pass_" + confirmPass);
                                // Setting a PIN outside a change also turns the reminder on.
                                // During a change the flag is left as it was.
                                if (!changingPass) {
                                    configStore.setValue("UNPLUG_REMIN", "true");
                                } else {
                                    changingPass = false;
                                }
                                layoutUnplugSetting
                                        .setVisibility(View.VISIBLE);
                                hidePassLayout();
                                refreshSettingsUi();
                            } else {
                                // There is no shake after the first entry, since confirmPass is
                                // null. A mismatched confirmation shakes and asks to confirm again
                                // against the unchanged firstPass. Example: 1111 then 2222 shakes,
                                // and 1111 entered next saves.
                                if (confirmPass != null)
                                    tvInputPass.startAnimation(shakeAnimation);
                                tvInputPass.setText(R.string.confirm_pass);
                                inputCount = 0;
                                passDot1.setBackgroundResource(R.drawable.button_pass);
                                passDot2.setBackgroundResource(R.drawable.button_pass);
                                passDot3.setBackgroundResource(R.drawable.button_pass);
                                passDot4.setBackgroundResource(R.drawable.button_pass);
                            }
                        }
                        // Reached only when no exception was thrown, and clicks are accepted again
                        // from here.
                        inputLocked = false;
                    } catch (Exception e) {
                    }
                }
            }.start();

        } else {
            inputCount += 1;
        }
    }

    /**
     * Copies the reminder flag and the five setting slots from the store into the widgets and into
     * settingValues. It must run before any code reads settingValues, as onCreate does right after
     * bindViews. An exception from a short array or a non-numeric slot stops the refresh where it
     * happened and is ignored, leaving the later widgets unchanged.
     */
    private void refreshSettingsUi() {
        try {
            if (configStore.getValue("UNPLUG_REMIN").equals("true")) {
                switchUnplugNotify.setCheckedNoEvent(true);
                ((TextView) findViewById(R.id.tv_unplug_notify_on_off))
                        .setText(R.string.enable);
                ((TextView) findViewById(R.id.tv_unplug_notify_on_off))
                        .setTextColor(getResources().getColor(
                                R.color.colorThumbTrue));
            } else {
                switchUnplugNotify.setCheckedNoEvent(false);
                ((TextView) findViewById(R.id.tv_unplug_notify_on_off))
                        .setText(R.string.disable);
                ((TextView) findViewById(R.id.tv_unplug_notify_on_off))
                        .setTextColor(getResources().getColor(
                                R.color.color_text_sub_item_setting));
            }
            settingValues = null;
            // Splitting on "_" gives the five slots in index order. For example, "15_7_ON_OFF_3"
            // is timeout 15, volume 7, vibrate ON, flash OFF and blink 3.
            settingValues = configStore.getValue("UNPLUG_REMIN_SETTINGS_VALUE")
                    .split("_");
            // Timeouts below 10 are zero-padded to two digits, so 5 shows "05s" and 15 shows
            // "15s".
            if (Integer.parseInt(settingValues[timeOutIndex]) < 10) {
                tvTimeOutContent.setText("0" + settingValues[timeOutIndex]
                        + "s");
            } else {
                tvTimeOutContent.setText(settingValues[timeOutIndex] + "s");
            }
            seekbarTimeOut.setProgress(Integer
                    .parseInt(settingValues[timeOutIndex]));

            seekbarVolume.setProgress(Integer
                    .parseInt(settingValues[volumeIndex]));
            seekbarBlinkSpeed.setProgress(Integer
                    .parseInt(settingValues[blinkIndex]));

            // Volume 0 selects the silent icon in the dim color, and any other level uses the
            // accent color.
            if (Integer.parseInt(settingValues[volumeIndex]) == 0) {
                imgVolume.setImageResource(R.drawable.ic_silent);
                imgVolume.setColorFilter(getResources().getColor(
                        R.color.color_button_setting_icon_dim));
            } else {
                imgVolume.setImageResource(R.drawable.ic_volume_on);
                imgVolume.setColorFilter(ThemeColors.accentColor);
            }

            if (settingValues[vibrateIndex].equals("ON")) {
                imgVibrate.setColorFilter(ThemeColors.accentColor);
            } else {
                imgVibrate
                        .setColorFilter(getResources().getColor(
                                R.color.color_button_setting_icon_dim));
            }

            if (settingValues[flashIndex].equals("ON")) {
                switchFlashAlert.setCheckedNoEvent(true);
            } else {
                switchFlashAlert.setCheckedNoEvent(false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the stored string from settingValues with each slot at the position its index field
     * names, which is where refreshSettingsUi reads it back. It reads every slot, so settingValues
     * must already be loaded.
     */
    private void saveSettings() {
        configStore.setValue("UNPLUG_REMIN_SETTINGS_VALUE", settingValues[timeOutIndex]
                + "_" + settingValues[volumeIndex] + "_" + settingValues[vibrateIndex]
                + "_" + settingValues[flashIndex] + "_" + settingValues[blinkIndex]);
    }

    private FrameLayout iconBack;
    private RelativeLayout layoutPass;
    private RelativeLayout layoutUnplugSetting;
    private FrameLayout btn0;
    private FrameLayout btn1;
    private FrameLayout btn2;
    private FrameLayout btn3;
    private FrameLayout btn4;
    private FrameLayout btn5;
    private FrameLayout btn6;
    private FrameLayout btn7;
    private FrameLayout btn8;
    private FrameLayout btn9;
    private FrameLayout btnDel;
    /**
     * The four dots show how many digits have been entered: button_pass is empty and
     * button_pass_input is filled.
     */
    private View passDot1;
    private View passDot2;
    private View passDot3;
    private View passDot4;
    private TextView tvTimeOut;
    private TextView tvInputPass;
    /**
     * Countdown length in seconds, read from the timeout slot when the alert screen is set up.
     */
    private int timeOutSeconds;
    private FrameLayout layoutTimeOut;
    private LinearLayout layoutButtonCancelRetry;
    private FrameLayout btnCancel;
    private FrameLayout btnTryAgain;
    private RelativeLayout llVibrate;
    private RelativeLayout btnFlashAlert;
    private ImageView imgVibrate;
    private ImageView imgVolume;
    private SwitchButton switchFlashAlert;
    private RelativeLayout btnUnplugNotifyOnOff;
    private SwitchButton switchUnplugNotify;
    private RelativeLayout llChangePass;
    private DiscreteSeekBar seekbarTimeOut;
    private DiscreteSeekBar seekbarVolume;
    private DiscreteSeekBar seekbarBlinkSpeed;
    private ImageView imgTimeOut;
    private TextView tvTimeOutContent;

    /**
     * Looks up every view and attaches the listeners. The seek-bar listeners keep settingValues
     * current, and each switch gets its own listener, so both dragging a switch and tapping its
     * row reach the same stored value.
     */
    private void bindViews() {
        iconBack = (FrameLayout) findViewById(R.id.icon_back);
        layoutPass = (RelativeLayout) findViewById(R.id.layout_pass);
        layoutUnplugSetting = (RelativeLayout) findViewById(R.id.layout_unplug_setting);
        btn0 = (FrameLayout) findViewById(R.id.btn_0);
        btn1 = (FrameLayout) findViewById(R.id.btn_1);
        btn2 = (FrameLayout) findViewById(R.id.btn_2);
        btn3 = (FrameLayout) findViewById(R.id.btn_3);
        btn4 = (FrameLayout) findViewById(R.id.btn_4);
        btn5 = (FrameLayout) findViewById(R.id.btn_5);
        btn6 = (FrameLayout) findViewById(R.id.btn_6);
        btn7 = (FrameLayout) findViewById(R.id.btn_7);
        btn8 = (FrameLayout) findViewById(R.id.btn_8);
        btn9 = (FrameLayout) findViewById(R.id.btn_9);
        btnDel = (FrameLayout) findViewById(R.id.btn_del);
        passDot1 = findViewById(R.id.view_input_pass_1);
        passDot2 = findViewById(R.id.view_input_pass_2);
        passDot3 = findViewById(R.id.view_input_pass_3);
        passDot4 = findViewById(R.id.view_input_pass_4);
        tvTimeOut = (TextView) findViewById(R.id.tv_time_out);
        tvInputPass = (TextView) findViewById(R.id.tv_input_pass);
        layoutTimeOut = (FrameLayout) findViewById(R.id.layout_time_out);
        layoutButtonCancelRetry = (LinearLayout) findViewById(R.id.layout_button_cancel_retry);
        btnCancel = (FrameLayout) findViewById(R.id.btn_cancel);
        btnTryAgain = (FrameLayout) findViewById(R.id.btn_try_again);
        llVibrate = (RelativeLayout) findViewById(R.id.ll_vibrate);
        btnFlashAlert = (RelativeLayout) findViewById(R.id.btn_flash_alert);
        imgVibrate = (ImageView) findViewById(R.id.img_vibrate);
        imgVolume = (ImageView) findViewById(R.id.img_volume);
        switchFlashAlert = (SwitchButton) findViewById(R.id.switch_flash_alert);
        btnUnplugNotifyOnOff = (RelativeLayout) findViewById(R.id.btn_unplug_notify_on_off);
        llChangePass = (RelativeLayout) findViewById(R.id.ll_change_pass);
        switchUnplugNotify = (SwitchButton) findViewById(R.id.switch_unplug_notify_on_off);
        seekbarTimeOut = (DiscreteSeekBar) findViewById(R.id.seekbar_time_out);
        seekbarVolume = (DiscreteSeekBar) findViewById(R.id.seekbar_volume);
        seekbarBlinkSpeed = (DiscreteSeekBar) findViewById(R.id.seekbar_blink_speed);
        imgTimeOut = (ImageView) findViewById(R.id.img_time_out);
        tvTimeOutContent = (TextView) findViewById(R.id.tv_time_out_content);
        seekbarTimeOut.setOnProgressChangeListener(timeOutListener);
        seekbarVolume.setOnProgressChangeListener(volumeListener);
        seekbarBlinkSpeed.setOnProgressChangeListener(blinkListener);
        iconBack.setOnClickListener(clickListener);
        btn0.setOnClickListener(clickListener);
        btn1.setOnClickListener(clickListener);
        btn2.setOnClickListener(clickListener);
        btn3.setOnClickListener(clickListener);
        btn4.setOnClickListener(clickListener);
        btn5.setOnClickListener(clickListener);
        btn6.setOnClickListener(clickListener);
        btn7.setOnClickListener(clickListener);
        btn8.setOnClickListener(clickListener);
        btn9.setOnClickListener(clickListener);
        btnDel.setOnClickListener(clickListener);
        llVibrate.setOnClickListener(clickListener);
        btnFlashAlert.setOnClickListener(clickListener);
        btnCancel.setOnClickListener(clickListener);
        btnTryAgain.setOnClickListener(clickListener);
        btnUnplugNotifyOnOff.setOnClickListener(clickListener);
        llChangePass.setOnClickListener(clickListener);

        switchUnplugNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Stores the boolean as the text "true" or "false", the same values the click path
                // and refreshSettingsUi compare against.
                configStore.setValue("UNPLUG_REMIN", "" + isChecked);
                if (isChecked) {
                    switchUnplugNotify.setCheckedNoEvent(true);
                    ((TextView) findViewById(R.id.tv_unplug_notify_on_off))
                            .setText(R.string.enable);
                    ((TextView) findViewById(R.id.tv_unplug_notify_on_off))
                            .setTextColor(getResources().getColor(
                                    R.color.colorThumbTrue));
                } else {
                    switchUnplugNotify.setCheckedNoEvent(false);
                    ((TextView) findViewById(R.id.tv_unplug_notify_on_off))
                            .setText(R.string.disable);
                    ((TextView) findViewById(R.id.tv_unplug_notify_on_off))
                            .setTextColor(getResources().getColor(
                                    R.color.color_text_sub_item_setting));
                }
            }
        });

        switchFlashAlert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    // Writes the flash slot and saves at once, just as a tap on the flash row
                    // does.
                    settingValues[flashIndex] = "ON";
                    switchFlashAlert.setCheckedNoEvent(true);
                } else {
                    settingValues[flashIndex] = "OFF";
                    switchFlashAlert.setCheckedNoEvent(false);
                }
                saveSettings();
            }
        });
    }

    /**
     * Repaints the keypad, the frame and the status bar in the theme's primary color and sets the
     * fonts. It runs from both onCreate and onResume, so colors are read again on each resume. On
     * Lollipop and later the window colors the status bar itself; on older versions a placeholder
     * view is sized and colored instead.
     */
    private void applyTheme() {
        ThemeColors.load(this);
        layoutPass.setBackgroundColor(ThemeColors.primaryColor);
        findViewById(R.id.frameview).setBackgroundColor(ThemeColors.primaryColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeColors.primaryColor);
        } else {
            applyStatusBarColor(findViewById(R.id.statusBarBackground), ThemeColors.primaryColor);
        }

        // Typefaces are created from asset files on each call. The regular face goes to keypad and
        // body text, condensed bold to titles and values, and condensed light to the countdown.
        Typeface roboto = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-Regular.ttf");
        Typeface robotoCBold = Typeface.createFromAsset(getAssets(),
                "fonts/RobotoCondensed-Bold.ttf");
        Typeface robotoCLight = Typeface.createFromAsset(getAssets(),
                "fonts/RobotoCondensed-Light.ttf");
        ((TextView) findViewById(R.id.tv_0)).setTypeface(roboto);
        ((TextView) findViewById(R.id.tv_1)).setTypeface(roboto);
        ((TextView) findViewById(R.id.tv_2)).setTypeface(roboto);
        ((TextView) findViewById(R.id.tv_3)).setTypeface(roboto);
        ((TextView) findViewById(R.id.tv_4)).setTypeface(roboto);
        ((TextView) findViewById(R.id.tv_5)).setTypeface(roboto);
        ((TextView) findViewById(R.id.tv_6)).setTypeface(roboto);
        ((TextView) findViewById(R.id.tv_7)).setTypeface(roboto);
        ((TextView) findViewById(R.id.tv_8)).setTypeface(roboto);
        ((TextView) findViewById(R.id.tv_9)).setTypeface(roboto);
        ((TextView) findViewById(R.id.tv_time_out)).setTypeface(robotoCLight);
        ((TextView) findViewById(R.id.tv_input_pass)).setTypeface(roboto);
        ((TextView) findViewById(R.id.tv_try_again)).setTypeface(roboto);
        ((TextView) findViewById(R.id.tv_cancel)).setTypeface(roboto);

        ((TextView) findViewById(R.id.title_name)).setTypeface(robotoCBold);
        ((TextView) findViewById(R.id.tv_unplug_notify_on_off)).setTypeface(robotoCBold);
        ((TextView) findViewById(R.id.tv_change_pass)).setTypeface(roboto);
        ((TextView) findViewById(R.id.tv_time_out_title)).setTypeface(robotoCBold);
        ((TextView) findViewById(R.id.tv_time_out_content)).setTypeface(robotoCBold);
        ((TextView) findViewById(R.id.tv_vibrate)).setTypeface(roboto);
        ((TextView) findViewById(R.id.tv_sounf_settings)).setTypeface(robotoCBold);
        ((TextView) findViewById(R.id.tv_flash_setting)).setTypeface(robotoCBold);
        ((TextView) findViewById(R.id.tv_flash_alert)).setTypeface(roboto);
        ((TextView) findViewById(R.id.tv_blink_speed)).setTypeface(roboto);

    }

    private void hidePassLayout() {
        layoutPass.setVisibility(View.GONE);
    }

    /**
     * Removes the last digit by clearing the dot at position inputCount, which is the one most
     * recently filled. With two digits entered, dot 2 is cleared and the count drops to 1. With
     * none entered nothing changes, and dot 4 is never cleared here because the fourth digit locks
     * input.
     */
    private void deleteDigit() {
        if (inputCount == 1)
            passDot1.setBackgroundResource(R.drawable.button_pass);
        if (inputCount == 2)
            passDot2.setBackgroundResource(R.drawable.button_pass);
        if (inputCount == 3)

            passDot3.setBackgroundResource(R.drawable.button_pass);
        if (inputCount > 0) {
            inputCount -= 1;
        }
    }

    /**
     * Static, so it is shared by all instances in the process. A countdown started by one instance
     * can be cancelled by another, and the accepted-PIN path cancels whichever one is running.
     */
    private static CountDownTimer unplugTimer;

    /**
     * Shows the remaining seconds on tvTimeOut. When time runs out it swaps the number for the
     * alert animation and broadcasts UNPLUG_ALERT with mode 1.
     */
    private void startTimeOutCountdown() {

        // The extra second makes the first tick show the full timeout. For 10 s the timer runs
        // 11000 ms: the first tick sees about 10999 ms and shows "10", and "00" shows during the
        // last second before onFinish. Ticking every 100 ms keeps the display close to whole
        // seconds. An earlier countdown still running is cancelled, so only this one can sound.
        if (unplugTimer != null)
            unplugTimer.cancel();
        unplugTimer = new CountDownTimer((timeOutSeconds + 1) * 1000, 100) {

            public void onTick(long millisUntilFinished) {
                // Integer division floors the value, so 3400 ms left shows "03".
                int seconds = (int) (millisUntilFinished / 1000);

                if (tvTimeOut != null)
                    if (seconds < 10 && seconds >= 0) {
                        tvTimeOut.setText("0" + seconds);
                    } else
                        tvTimeOut.setText(seconds + "");
            }

            public void onFinish() {
                // The null checks only skip the view updates; the broadcast below is sent either
                // way.
                if (tvTimeOut != null && imgTimeOut != null) {
                    tvTimeOut.setText("00");
                    tvTimeOut.setVisibility(View.INVISIBLE);
                    imgTimeOut.setVisibility(View.VISIBLE);
                    imgTimeOut.setBackgroundResource(R.drawable.animation_unplug);
                    // The background must be set first so that getBackground returns the frame
                    // animation, and that animation runs only once it is started explicitly.
                    AnimationDrawable frameAnimation = (AnimationDrawable) imgTimeOut.getBackground();
                    frameAnimation.start();
                }
                final Intent intent = new Intent();
                intent.setAction("UNPLUG_ALERT");
                intent.putExtra("UNPLUG_ALERT_MODE", 1);
                sendBroadcast(intent);
            }
        }.start();
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. getIdentifier returns 0 when it
     * is absent, and the height is then 0.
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
     * From KitKat on, makes the status bar translucent so content draws under it, then sizes the
     * given view to the status bar height and fills it with the color. Below KitKat it does
     * nothing, and applyTheme calls it only below Lollipop.
     */
    public void applyStatusBarColor(View statusBar, int color) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarHeight = getStatusBarHeight();
            statusBar.getLayoutParams().height = statusBarHeight;
            statusBar.setBackgroundColor(color);
        }
    }


    @Override
    public void finish() {
        super.finish();

    }

    @Override
    public void onBackPressed() {
        // Back during a PIN change, while verifying in mode 3 or entering in mode 1, returns to
        // settings instead of leaving.
        if ((mode == 3 || mode == 1) && changingPass) {
            changingPass = false;
            layoutUnplugSetting.setVisibility(View.VISIBLE);
            hidePassLayout();
        } else if (mode != 0) {
            super.onBackPressed();
            overridePendingTransition(R.anim.slide_out_left, R.anim.fade_out);
        }
    }

    /**
     * The five setting slots split from the stored string. The index fields below name their
     * positions and are used for both reading and writing.
     */
    private String[] settingValues;
    private int timeOutIndex = 0;
    private int volumeIndex = 1;
    private int vibrateIndex = 2;
    private int flashIndex = 3;
    private int blinkIndex = 4;

    /**
     * Closed and set to null in onDestroy.
     */
    private PreferenceStore configStore;
    /**
     * The shake played on the prompt after a wrong PIN or a mismatched confirmation.
     */
    private Animation shakeAnimation;

    /**
     * Sets up the views, theme and settings in that order, then configures the screen from the
     * MODE extra.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.unplug_alert_activity);
        shakeAnimation = AnimationUtils.loadAnimation(
                UnplugActivity.this, R.anim.shake_x);
        configStore = new PreferenceStore(
                getApplicationContext());

        bindViews();
        applyTheme();
        // This call fills settingValues, which the timeout parse below needs.
        refreshSettingsUi();

        Bundle extras = getIntent().getExtras();

        // Without extras, the static mode from an earlier launch is kept.
        if (extras != null) {
            mode = extras.getInt("MODE", 0);
        }
        firstPass = null;
        confirmPass = null;
        inputCount = 0;
        passDot1.setBackgroundResource(R.drawable.button_pass);
        passDot2.setBackgroundResource(R.drawable.button_pass);
        passDot3.setBackgroundResource(R.drawable.button_pass);
        passDot4.setBackgroundResource(R.drawable.button_pass);

        // Modes 0 and 4 both show the alert screen with the padded timeout, so 7 shows "07".
        if (mode == 0 || mode == 4) {
            layoutTimeOut.setVisibility(View.VISIBLE);

            tvInputPass.setText(R.string.enter_pass);
            timeOutSeconds = Integer.parseInt(settingValues[timeOutIndex]);
            if (timeOutSeconds < 10) {
                tvTimeOut.setText("0" + timeOutSeconds);
            } else {
                tvTimeOut.setText(timeOutSeconds + "");
            }
            if (mode == 0) { // count down before the unplug alert
                tvTimeOut.setVisibility(View.VISIBLE);
                imgTimeOut.setVisibility(View.INVISIBLE);
                startTimeOutCountdown();
            } else { // show the alert animation right away
                tvTimeOut.setVisibility(View.INVISIBLE);
                imgTimeOut.setVisibility(View.VISIBLE);
                imgTimeOut.setBackgroundResource(R.drawable.animation_unplug);
                AnimationDrawable frameAnimation = (AnimationDrawable) imgTimeOut.getBackground();
                frameAnimation.start();
            }
            // From here the alert waits for the PIN, which in mode 0 broadcasts acceptance and
            // closes the screen.
            mode = 0;
        } else if (mode == 1) {
            // Mode 1 hides the countdown and shows cancel and try again while a first PIN is set.
            layoutTimeOut.setVisibility(View.INVISIBLE);
            layoutButtonCancelRetry.setVisibility(View.VISIBLE);
            tvInputPass.setText(R.string.enter_new_pass);
        } else if (mode == 2) {
            // Mode 2 asks for the current PIN before the settings panel is shown.
            layoutTimeOut.setVisibility(View.INVISIBLE);
            tvInputPass.setText(R.string.enter_pass);
        }
    }


    DiscreteSeekBar.OnProgressChangeListener timeOutListener = new DiscreteSeekBar.OnProgressChangeListener() {

        @Override
        public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            // Writes the store once, when the drag ends, from the value onProgressChanged left in
            // settingValues.
            saveSettings();
        }

        @Override
        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            // Only updates the in-memory array; the store is written when the drag ends.
            settingValues[timeOutIndex] = value + "";
            if (Integer.parseInt(settingValues[timeOutIndex]) < 10) {
                tvTimeOutContent.setText("0" + settingValues[timeOutIndex]
                        + "s");
            } else {
                tvTimeOutContent.setText(settingValues[timeOutIndex] + "s");
            }


        }
    };

    DiscreteSeekBar.OnProgressChangeListener volumeListener = new DiscreteSeekBar.OnProgressChangeListener() {

        @Override
        public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            saveSettings();
        }

        @Override
        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            // Keeps the volume slot and icon in step while dragging, and 0 switches to the silent
            // icon.
            settingValues[volumeIndex] = value + "";
            if (value == 0) {
                imgVolume.setImageResource(R.drawable.ic_silent);
                imgVolume.setColorFilter(getResources().getColor(
                        R.color.color_button_setting_icon_dim));
            } else {
                imgVolume.setImageResource(R.drawable.ic_volume_on);
                imgVolume.setColorFilter(ThemeColors.accentColor);
            }
        }
    };

    DiscreteSeekBar.OnProgressChangeListener blinkListener = new DiscreteSeekBar.OnProgressChangeListener() {

        @Override
        public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(DiscreteSeekBar seekBar) {
            saveSettings();
        }

        @Override
        public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
            // Only the slot changes here; it is written out when the drag ends.
            settingValues[blinkIndex] = value + "";
        }
    };

    /**
     * Releases the store and drops the reference before the activity is destroyed.
     */
    @Override
    public void onDestroy() {

        if (configStore != null) {
            configStore.close();
            configStore = null;
        }
        super.onDestroy();
    }

    /**
     * Restarts the alert on an instance that is already running. Any nonzero MODE shows the
     * animation at once, 0 restarts the countdown, and in both cases mode becomes 0 so the PIN
     * dismisses the alert. An intent without extras changes nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            mode = extras.getInt("MODE", 0);
            firstPass = null;
            confirmPass = null;
            inputCount = 0;
            passDot1.setBackgroundResource(R.drawable.button_pass);
            passDot2.setBackgroundResource(R.drawable.button_pass);
            passDot3.setBackgroundResource(R.drawable.button_pass);
            passDot4.setBackgroundResource(R.drawable.button_pass);
            tvInputPass.setText(R.string.enter_pass);
            // Unlike onCreate, this path always shows the timeout area, because every mode here is
            // treated as an alert.
            layoutTimeOut.setVisibility(View.VISIBLE);
            timeOutSeconds = Integer.parseInt(settingValues[timeOutIndex]);
            if (timeOutSeconds < 10) {
                tvTimeOut.setText("0" + timeOutSeconds);
            } else {
                tvTimeOut.setText(timeOutSeconds + "");
            }
            if (mode == 0) { // count down before the unplug alert
                tvTimeOut.setVisibility(View.VISIBLE);
                imgTimeOut.setVisibility(View.INVISIBLE);
                startTimeOutCountdown();
            } else { // show the alert animation right away
                tvTimeOut.setVisibility(View.INVISIBLE);
                imgTimeOut.setVisibility(View.VISIBLE);
                imgTimeOut.setBackgroundResource(R.drawable.animation_unplug);
                AnimationDrawable frameAnimation = (AnimationDrawable) imgTimeOut.getBackground();
                frameAnimation.start();
            }
            mode = 0;
        }
    }

    /**
     * Leaving the screen in mode 0 or 2 closes it. In modes 1 and 3 it stays open, and onResume
     * resets it.
     */
    @Override
    public void onPause() {
        wasPaused = true;
        if (mode == 0 || mode == 2)
            finish();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Theme colors and fonts are applied again on every resume.
        applyTheme();
        if (wasPaused) {
            wasPaused = false;
            // After any pause the screen returns to the PIN prompt for settings and drops any PIN
            // change in progress. Mode 0 is kept: only onNewIntent, which follows a pause, leaves
            // it set, and then the prompt is the restarted alert's.
            if (mode != 0)
                mode = 2;
            changingPass = false;
            firstPass = null;
            confirmPass = null;
            // The cancel and try again row is hidden because the reset prompt is a plain PIN
            // check.
            layoutButtonCancelRetry.setVisibility(View.INVISIBLE);
            tvInputPass.setText(R.string.enter_pass);
            layoutUnplugSetting.setVisibility(View.GONE);
            layoutPass.setVisibility(View.VISIBLE);
        }
    }

}
