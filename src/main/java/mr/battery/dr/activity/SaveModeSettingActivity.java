/*
 * Settings screen for automatic battery saving: an on/off switch stored as "true" or "false" under
 * AUTO_RUN_BATTERY_SAVE, plus rows showing the chosen saving mode and battery level. onCreate
 * opens the store, wires the views in initViews, styles them in applyFonts and fills them from
 * storage in loadSettings. The switch changes either by tapping its row or the switch itself, and
 * both paths write the same text and call updateColors. The mode and level rows open an
 * AppActionDialog only while the switch is on.
 */
package mr.battery.dr.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.rey.material.widget.RelativeLayout;

import mr.battery.dr.AppActionDialog;
import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.ThemeColors;

public class SaveModeSettingActivity extends Activity {
    private PreferenceStore settings;
    private SwitchButton autoStartSwitch;
    private FrameLayout backButton;
    private RelativeLayout autoStartLayout, savingModeLayout, savingWhenLayout;
    private TextView savingModeContent, savingWhenContent;

    /**
     * One listener serves the back icon and the three rows, which it tells apart by view id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.icon_back:
                    onBackPressed();
                    break;
                case R.id.ll_auto_start_save_mode:
                    // Only the exact text "false" counts as off. Any other stored value is treated
                    // as on, so this tap turns it off. setCheckedNoEvent moves the switch without
                    // firing its listener, so the value is written only once, here.
                    if (settings.getValue("AUTO_RUN_BATTERY_SAVE").equals("false")) {
                        settings.setValue("AUTO_RUN_BATTERY_SAVE", "true");
                        autoStartSwitch.setCheckedNoEvent(true);
                        updateColors(true);
                    } else {
                        settings.setValue("AUTO_RUN_BATTERY_SAVE", "false");
                        autoStartSwitch.setCheckedNoEvent(false);
                        updateColors(false);
                    }
                    break;
                case R.id.ll_saving_mode_content:
                    // While auto saving is off these rows ignore taps. Each accepted tap makes a
                    // fresh AppActionDialog and keeps it in saveModeDialogs.
                    if (autoStartSwitch.isChecked()) {
                        saveModeDialogs = new AppActionDialog(SaveModeSettingActivity.this);
                        saveModeDialogs.showSavingModeDialog(SaveModeSettingActivity.this);
                    }
                    break;
                case R.id.ll_saving_when_content:
                    if (autoStartSwitch.isChecked()) {
                        saveModeDialogs = new AppActionDialog(SaveModeSettingActivity.this);
                        saveModeDialogs.showSavingLevelDialog(SaveModeSettingActivity.this);
                    }
                    break;
            }
        }
    };

    public void initViews() {
        backButton = (FrameLayout) findViewById(R.id.icon_back);
        autoStartLayout = (RelativeLayout) findViewById(R.id.ll_auto_start_save_mode);
        savingModeLayout = (RelativeLayout) findViewById(R.id.ll_saving_mode_content);
        savingWhenLayout = (RelativeLayout) findViewById(R.id.ll_saving_when_content);

        savingModeContent = (TextView) findViewById(R.id.tv_saving_mode_content);
        savingWhenContent = (TextView) findViewById(R.id.tv_saving_when_content);

        backButton.setOnClickListener(clickListener);
        autoStartLayout.setOnClickListener(clickListener);
        savingModeLayout.setOnClickListener(clickListener);
        savingWhenLayout.setOnClickListener(clickListener);

        autoStartSwitch = (SwitchButton) findViewById(R.id.switch_auto_start_save_mode);
        autoStartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // "" + isChecked yields "true" or "false", the same texts that the row handler and
                // loadSettings compare against.
                settings.setValue("AUTO_RUN_BATTERY_SAVE", "" + isChecked);
                updateColors(isChecked);
            }
        });
    }

    /**
     * Makes the real status bar translucent, then sizes the placeholder view to the status bar
     * height and colors it. Below KitKat nothing happens.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void setStatusBarTint(View statusBar, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarHeight = getStatusBarHeight();
            statusBar.getLayoutParams().height = statusBarHeight;
            statusBar.setBackgroundColor(color);
        }
    }

    /**
     * Replaces the saving-mode row text. loadSettings calls it with the label chosen from storage.
     */
    public void setSavingModeText(String text) {
        savingModeContent.setText(text);
    }

    /**
     * Shows the auto-start state: on gives the enable label and accent colors, and off gives the
     * disable label and dimmed colors for both dependent rows. This matches the rule that those
     * rows ignore taps while off. It changes only how things look, not any stored value.
     */
    public void updateColors(boolean isCheck) {

        if (isCheck) {
            ((TextView) findViewById(R.id.tv_auto_run_save_mode_content)).setText(R.string.enable);

            ((TextView) findViewById(R.id.tv_auto_run_save_mode_content)).setTextColor(getResources().getColor(R.color.colorThumbTrue));

            ((TextView) findViewById(R.id.tv_saving_mode_title)).setTextColor(getResources().getColor(R.color.color_text_item_setting));
            ((TextView) findViewById(R.id.tv_saving_mode_content)).setTextColor(getResources().getColor(R.color.colorThumbTrue));

            ((TextView) findViewById(R.id.tv_saving_when_title)).setTextColor(getResources().getColor(R.color.color_text_item_setting));
            ((TextView) findViewById(R.id.tv_saving_when_content)).setTextColor(getResources().getColor(R.color.colorThumbTrue));

        } else {
            ((TextView) findViewById(R.id.tv_auto_run_save_mode_content)).setText(R.string.disable);

            ((TextView) findViewById(R.id.tv_auto_run_save_mode_content)).setTextColor(getResources().getColor(R.color.color_text_sub_item_setting));

            ((TextView) findViewById(R.id.tv_saving_mode_title)).setTextColor(getResources().getColor(R.color.color_text_item_setting_dim));
            ((TextView) findViewById(R.id.tv_saving_mode_content)).setTextColor(getResources().getColor(R.color.colorThumbTrue_dim));

            ((TextView) findViewById(R.id.tv_saving_when_title)).setTextColor(getResources().getColor(R.color.color_text_item_setting_dim));
            ((TextView) findViewById(R.id.tv_saving_when_content)).setTextColor(getResources().getColor(R.color.colorThumbTrue_dim));
        }
    }

    /**
     * Applies the condensed bold and regular fonts to the title and row texts. It then colors the
     * status bar and the top frame with ThemeColors.primaryColor.
     */
    public void applyFonts() {
        Typeface typeface_bold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        ((TextView) findViewById(R.id.title_name)).setTypeface(typeface_bold);

        ((TextView) findViewById(R.id.tv_auto_run_save_mode_content)).setTypeface(typeface_bold);

        ((TextView) findViewById(R.id.tv_saving_mode_title)).setTypeface(typeface);
        ((TextView) findViewById(R.id.tv_saving_mode_content)).setTypeface(typeface);

        ((TextView) findViewById(R.id.tv_saving_when_content)).setTypeface(typeface_bold);

        ((TextView) findViewById(R.id.tv_saving_when_title)).setTypeface(typeface);

        // Lollipop and up color the status bar directly through the window. Earlier versions fall
        // back to setStatusBarTint on the placeholder view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeColors.primaryColor);
        } else {
            setStatusBarTint(findViewById(R.id.statusBarBackground), ThemeColors.primaryColor);
        }
        findViewById(R.id.frameview).setBackgroundColor(ThemeColors.primaryColor);
    }

    public void setSavingWhenText(String text) {
        savingWhenContent.setText(text);
    }

    /**
     * Holds the most recent dialog helper. Each accepted row tap replaces it.
     */
    private AppActionDialog saveModeDialogs;

    /**
     * Returns the platform status_bar_height in pixels, or 0 when getIdentifier finds no such
     * resource.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height",
                "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Values 1 to 3 of SAVE_MODE_WILL_RUN are the built-in modes. Any other value is used as a
     * record key, and the first record's getName() supplies the label. Any exception, such as
     * a non-numeric value or an empty record list, abandons the remaining steps, so later fields
     * keep their layout text.
     */
    public void loadSettings() {
        try {
            // Sets the switch without firing its listener, so loading does not write the value
            // back to the store.
            if (settings.getValue("AUTO_RUN_BATTERY_SAVE").equals("false")) {
                autoStartSwitch.setCheckedNoEvent(false);
                updateColors(false);
            } else {
                autoStartSwitch.setCheckedNoEvent(true);
                updateColors(true);
            }

            // Example: a stored "2" fails the first test, is parsed again and shows the sleep
            // label. A stored "7" passes none of the three tests and goes to the record lookup.
            if (Integer.parseInt(settings.getValue("SAVE_MODE_WILL_RUN")) == 1) {
                setSavingModeText(getString(R.string.mode_normal));
            } else if (Integer.parseInt(settings.getValue("SAVE_MODE_WILL_RUN")) == 2) {
                setSavingModeText(getString(R.string.mode_sleep));
            } else if (Integer.parseInt(settings.getValue("SAVE_MODE_WILL_RUN")) == 3) {
                setSavingModeText(getString(R.string.mode_extra));
            } else { // custom mode
                setSavingModeText(settings.getRecords(settings.getValue("SAVE_MODE_WILL_RUN")).get(0).getName());
            }

            // The level row shows the stored text as it is, with no formatting.
            setSavingWhenText(settings.getValue("BATTERY_SAVE_LEVEL"));

        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed, which finishes the activity. The caller
        // always gets RESULT_OK with an empty intent.
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
        // Called right after finishing, so the exit uses these animations instead of the default
        // ones.
        overridePendingTransition(R.anim.slide_out_left, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.save_mode_setting_activity);
        // The store uses the application context. The order of these calls matters, because
        // loadSettings needs both the store and the switch that initViews looks up.
        settings = new PreferenceStore(getApplicationContext());
        initViews();
        applyFonts();
        loadSettings();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the store opened in onCreate and clears the field.
        if (settings != null) {
            settings.close();
            settings = null;
        }
    }
}
