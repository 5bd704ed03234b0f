/*
 * Settings screen with one master switch and four dependent switches, each stored as the string
 * "true" or "false" in a PreferenceStore. onCreate binds views and listeners, applies the theme,
 * then loads the stored values into the switches; onResume repeats the theme and restore steps. A
 * change comes either from a switch's own checked-change listener or from a tap on its row, and
 * both write the same key. Restores and row taps set the switch state with setCheckedNoEvent, so
 * the listener does not write a second time. The master switch enables or dims the other four
 * through updateUiForState, and the store is closed in onDestroy.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.rey.material.widget.RelativeLayout;

import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.ThemeColors;

public class FastChargeSettingActivity extends Activity {
    /**
     * Created in onCreate and closed and set to null in onDestroy. The handlers and
     * restoreSwitchStates use it without a null check, so they rely on running between those two
     * calls.
     */
    private PreferenceStore settings;
    private FrameLayout backButton;
    private RelativeLayout autoStartLayout;
    private RelativeLayout wifiLayout;
    private RelativeLayout brightnessLayout;
    private RelativeLayout bluetoothLayout;
    private RelativeLayout syncLayout;
    private SwitchButton autoStartSwitch;
    private SwitchButton wifiSwitch;
    private SwitchButton brightnessSwitch;
    private SwitchButton bluetoothSwitch;
    private SwitchButton syncSwitch;

    /**
     * Sends taps on the back button and the five rows by view id. Any other id falls to default
     * and does nothing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.icon_back:
                    onBackPressed();
                    break;
                case R.id.ll_auto_start_on:
                    // Any stored value other than "false" counts as on here, so the tap writes
                    // "false". For example, with "true" stored, a tap stores "false", unchecks the
                    // switch silently and dims the four sub-rows.
                    if (settings.getValue("AUTO_OPEN_BATTERY_DOCTTOR").equals("false")) {
                        settings.setValue("AUTO_OPEN_BATTERY_DOCTTOR", "true");
                        // setCheckedNoEvent keeps the listener from initListeners from firing,
                        // because the new value was already stored just above.
                        autoStartSwitch.setCheckedNoEvent(true);
                        updateUiForState(true);
                    } else {
                        settings.setValue("AUTO_OPEN_BATTERY_DOCTTOR", "false");
                        autoStartSwitch.setCheckedNoEvent(false);
                        updateUiForState(false);
                    }
                    break;

                case R.id.ll_wifi_on:
                    // Sub-rows toggle only while the master switch is checked. When it is off the
                    // tap is ignored, which matches the disabled switches set by updateUiForState.
                    if (autoStartSwitch.isChecked()) {
                        if (settings.getValue("SKIP_WIFI_ON").equals("false")) {
                            settings.setValue("SKIP_WIFI_ON", "true");
                            wifiSwitch.setCheckedNoEvent(true);
                        } else {
                            settings.setValue("SKIP_WIFI_ON", "false");
                            wifiSwitch.setCheckedNoEvent(false);
                        }
                    }
                    break;

                case R.id.ll_brightness_on:
                    if (autoStartSwitch.isChecked()) {
                        if (settings.getValue("AUTO_BRIGHTESS_ON").equals("false")) {
                            settings.setValue("AUTO_BRIGHTESS_ON", "true");
                            brightnessSwitch.setCheckedNoEvent(true);
                        } else {
                            settings.setValue("AUTO_BRIGHTESS_ON", "false");
                            brightnessSwitch.setCheckedNoEvent(false);
                        }
                    }
                    break;

                case R.id.ll_bluetooth_on:
                    if (autoStartSwitch.isChecked()) {
                        // This row flips on "true", so a stored value that is neither "true" nor
                        // "false" becomes "true" on the first tap. The wifi and brightness rows do
                        // the opposite.
                        if (settings.getValue("MEMORY_REMINDER").equals("true")) {
                            settings.setValue("MEMORY_REMINDER", "false");
                            bluetoothSwitch.setCheckedNoEvent(false);
                        } else {
                            settings.setValue("MEMORY_REMINDER", "true");
                            bluetoothSwitch.setCheckedNoEvent(true);
                        }

                    }
                    break;

                case R.id.ll_sync_on:
                    if (autoStartSwitch.isChecked()) {
                        if (settings.getValue("MEMORY_REMINDER_LEVEL").equals("true")) {
                            settings.setValue("MEMORY_REMINDER_LEVEL", "false");
                            syncSwitch.setCheckedNoEvent(false);
                        } else {
                            settings.setValue("MEMORY_REMINDER_LEVEL", "true");
                            syncSwitch.setCheckedNoEvent(true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Called from bindViews once all five switch fields are assigned. Each listener stores the new
     * state as "true" or "false" (isChecked + "") under the same key the matching row tap uses.
     */
    private void initListeners() {
        autoStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setValue("AUTO_OPEN_BATTERY_DOCTTOR", isChecked + "");
                // Only the master listener also refreshes the sub-rows, so dragging it off dims
                // and disables them at once.
                updateUiForState(isChecked);
            }
        });

        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setValue("SKIP_WIFI_ON", isChecked + "");
            }
        });
        brightnessSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setValue("AUTO_BRIGHTESS_ON", isChecked + "");
            }
        });
        bluetoothSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setValue("MEMORY_REMINDER", isChecked + "");
            }
        });
        syncSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settings.setValue("MEMORY_REMINDER_LEVEL", isChecked + "");
            }
        });
    }

    /**
     * Runs in onCreate and again in every onResume, so fonts and colors are reapplied each time
     * the screen returns. The asset fonts are loaded anew on each call.
     */
    public void applyTheme() {
        // Called before ThemeColors.primaryColor is read below, so the status bar and the header
        // both use the color it loads.
        ThemeColors.load(this);

        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        Typeface fontRoboto = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
        ((TextView) findViewById(R.id.title_name)).setTypeface(boldFont);
        ((TextView) findViewById(R.id.tv_auto_start)).setTypeface(boldFont);
        ((TextView) findViewById(R.id.tv_skip_wifi_on)).setTypeface(fontRoboto);
        ((TextView) findViewById(R.id.tv_turn_auto_brightness_on)).setTypeface(fontRoboto);
        ((TextView) findViewById(R.id.tv_turn_bluetooth_on)).setTypeface(fontRoboto);
        ((TextView) findViewById(R.id.tv_turn_sync_on)).setTypeface(fontRoboto);


        // From Lollipop on, the window paints the status bar itself. Older versions fall back to
        // tinting a placeholder view from the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeColors.primaryColor);
        } else {
            tintStatusBar(findViewById(R.id.statusBarBackground), ThemeColors.primaryColor);
        }

        View headView = findViewById(R.id.frameview);
        headView.setBackgroundColor(ThemeColors.primaryColor);
    }

    public void tintStatusBar(View statusBarBackground, int color) {
        // Reached only below Lollipop from applyTheme, so in practice this covers KitKat; earlier
        // versions leave the status bar as it is. The window is made translucent so content draws
        // under the status bar, and the placeholder view gets the bar's height and color to fill
        // that strip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarHeight = getStatusBarHeight();
            ViewGroup.LayoutParams params = statusBarBackground.getLayoutParams();
            params.height = statusBarHeight;
            statusBarBackground.setBackgroundColor(color);
        }
    }

    /**
     * Shows the master switch state. True sets the label to the enable text in the thumb color and
     * enables the four sub-switches with normal text color. False sets the disable text and dims
     * and disables them. bindViews must run first, because this uses the switch fields it assigns.
     */
    public void updateUiForState(boolean isSelected) {
        if (isSelected) {
            ((TextView) findViewById(R.id.tv_auto_start)).setText(R.string.enable);
            ((TextView) findViewById(R.id.tv_auto_start)).setTextColor(getResources().getColor(R.color.colorThumbTrue));
            ((TextView) findViewById(R.id.tv_skip_wifi_on)).setTextColor(getResources().getColor(R.color.color_text_item_setting));
            ((TextView) findViewById(R.id.tv_turn_auto_brightness_on)).setTextColor(getResources().getColor(R.color.color_text_item_setting));
            ((TextView) findViewById(R.id.tv_turn_bluetooth_on)).setTextColor(getResources().getColor(R.color.color_text_item_setting));
            ((TextView) findViewById(R.id.tv_turn_sync_on)).setTextColor(getResources().getColor(R.color.color_text_item_setting));
            wifiSwitch.setEnabled(true);
            brightnessSwitch.setEnabled(true);
            bluetoothSwitch.setEnabled(true);
            syncSwitch.setEnabled(true);
        } else {
            ((TextView) findViewById(R.id.tv_auto_start)).setText(R.string.disable);
            ((TextView) findViewById(R.id.tv_auto_start)).setTextColor(getResources().getColor(R.color.color_text_sub_item_setting));
            ((TextView) findViewById(R.id.tv_skip_wifi_on)).setTextColor(getResources().getColor(R.color.color_text_item_setting_dim));
            ((TextView) findViewById(R.id.tv_turn_auto_brightness_on)).setTextColor(getResources().getColor(R.color.color_text_item_setting_dim));
            ((TextView) findViewById(R.id.tv_turn_bluetooth_on)).setTextColor(getResources().getColor(R.color.color_text_item_setting_dim));
            ((TextView) findViewById(R.id.tv_turn_sync_on)).setTextColor(getResources().getColor(R.color.color_text_item_setting_dim));
            wifiSwitch.setEnabled(false);
            brightnessSwitch.setEnabled(false);
            bluetoothSwitch.setEnabled(false);
            syncSwitch.setEnabled(false);
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform's own status_bar_height dimension. getIdentifier returns 0 when it
        // is missing, and then the height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Must run before restoreSwitchStates and updateUiForState, which use the switch fields
     * assigned here. The rows and the back button share the single onClickListener.
     */
    public void bindViews() {
        backButton = (FrameLayout) findViewById(R.id.icon_back);
        backButton.setOnClickListener(onClickListener);
        autoStartLayout = (RelativeLayout) findViewById(R.id.ll_auto_start_on);
        wifiLayout = (RelativeLayout) findViewById(R.id.ll_wifi_on);
        brightnessLayout = (RelativeLayout) findViewById(R.id.ll_brightness_on);
        bluetoothLayout = (RelativeLayout) findViewById(R.id.ll_bluetooth_on);
        syncLayout = (RelativeLayout) findViewById(R.id.ll_sync_on);
        autoStartLayout.setOnClickListener(onClickListener);
        wifiLayout.setOnClickListener(onClickListener);
        brightnessLayout.setOnClickListener(onClickListener);
        bluetoothLayout.setOnClickListener(onClickListener);
        syncLayout.setOnClickListener(onClickListener);

        autoStartSwitch = (SwitchButton) findViewById(R.id.switch_auto_start_on);
        wifiSwitch = (SwitchButton) findViewById(R.id.switch_enable_wifi_on);
        brightnessSwitch = (SwitchButton) findViewById(R.id.switch_enable_brightness_on);
        bluetoothSwitch = (SwitchButton) findViewById(R.id.switch_enable_bluetooth_on);
        syncSwitch = (SwitchButton) findViewById(R.id.switch_enable_sync_on);
        initListeners();
    }

    /**
     * Loads each stored value into its switch without firing the listeners, so restoring never
     * writes back to the store. The master state is applied first, and its updateUiForState call
     * sets whether the sub-rows are enabled.
     */
    public void restoreSwitchStates() {
        if (settings.getValue("AUTO_OPEN_BATTERY_DOCTTOR").equals("false")) {
            autoStartSwitch.setCheckedNoEvent(false);
            updateUiForState(false);
        } else {
            autoStartSwitch.setCheckedNoEvent(true);
            updateUiForState(true);
        }


        // Wifi and brightness count any stored value other than "false" as on, as the clicks do.
        if (settings.getValue("SKIP_WIFI_ON").equals("false")) {
            wifiSwitch.setCheckedNoEvent(false);
        } else {
            wifiSwitch.setCheckedNoEvent(true);
        }

        if (settings.getValue("AUTO_BRIGHTESS_ON").equals("false")) {
            brightnessSwitch.setCheckedNoEvent(false);
        } else {
            brightnessSwitch.setCheckedNoEvent(true);
        }

        // Bluetooth and sync show as on only for exactly "true"; any other stored value shows them
        // off.
        if (settings.getValue("MEMORY_REMINDER").equals("true")) {
            bluetoothSwitch.setCheckedNoEvent(true);
        } else {
            bluetoothSwitch.setCheckedNoEvent(false);
        }

        if (settings.getValue("MEMORY_REMINDER_LEVEL").equals("true")) {
            syncSwitch.setCheckedNoEvent(true);
        } else {
            syncSwitch.setCheckedNoEvent(false);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives RESULT_OK with an empty intent. The transition override comes after finishing
        // and replaces the default exit animation.
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_left, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fast_charge_setting_activity);
        // The store is built from the application context. It must exist before
        // restoreSwitchStates reads it or any listener set up in bindViews fires.
        settings = new PreferenceStore(getApplicationContext());
        bindViews();
        applyTheme();
        // Order matters: views are bound first, then themed, then switch states are restored,
        // which calls updateUiForState on the bound views. On first launch onResume repeats the
        // last two steps right after this.
        restoreSwitchStates();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check and reset mean the store is closed at most once here, even if onDestroy
        // is reached again.
        if (settings != null) {
            settings.close();
            settings = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the theme colors and stored states each time the screen comes to the front,
        // which picks up values changed while it was hidden.
        applyTheme();
        restoreSwitchStates();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
