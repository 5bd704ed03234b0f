/*
 * Lets the user choose how the status notification looks and saves each choice to a
 * PreferenceStore under three keys: NOTIFI_ICON_TYPE, NOTIFI_TYPE and NEW_VALUE_5. Every tap goes
 * through one shared click listener. The listener writes the new value, calls refreshOptions to
 * redraw the check marks and the preview, and then sends a broadcast. onCreate opens the store
 * before initViews. initViews wires the listener, styles the bars and fonts, and ends with
 * refreshOptions, so the screen opens showing the stored choices. The store is closed and dropped
 * in onDestroy.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.rey.material.widget.FrameLayout;
import com.rey.material.widget.RelativeLayout;

import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.ThemeColors;

public class NotificationActivity extends Activity {
    private FrameLayout backButton;
    private RelativeLayout batteryTypeButton, ramTypeButton, theme1Button, theme2Button;

    private FrameLayout lightColorButton, darkColorButton;
    /**
     * Created in onCreate and closed and set to null in onDestroy. The click handlers and
     * refreshOptions read it, so it must exist before initViews runs.
     */
    private PreferenceStore settings;

    /**
     * One listener serves all seven clickable views and tells them apart by view id. Each option
     * case writes its value, then redraws, then broadcasts. Tapping an option that is already
     * chosen still writes and broadcasts again.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_back:
                    onBackPressed();
                    break;
                case R.id.btn_type_battery:
                    // Battery is stored as "1" and RAM as "0". refreshOptions treats any value
                    // other than "1" as RAM.
                    settings.setValue("NOTIFI_ICON_TYPE", "1");
                    refreshOptions();
                    sendUpdateBroadcast();
                    break;
                case R.id.btn_type_ram:
                    settings.setValue("NOTIFI_ICON_TYPE", "0");
                    refreshOptions();
                    sendUpdateBroadcast();
                    break;
                case R.id.btn_themes_color_light:
                    // Light is "0" and dark is "1", which reverses the pattern of the other two
                    // keys. refreshOptions switches on these exact numbers.
                    settings.setValue("NEW_VALUE_5", "0");
                    refreshOptions();
                    sendUpdateBroadcast();
                    break;
                case R.id.btn_themes_color_dark:
                    settings.setValue("NEW_VALUE_5", "1");
                    refreshOptions();
                    sendUpdateBroadcast();
                    break;
                case R.id.btn_themes_1:
                    // Theme 1 is "1" and theme 2 is "0". As with the icon type, only "1" selects
                    // theme 1.
                    settings.setValue("NOTIFI_TYPE", "1");
                    refreshOptions();
                    sendUpdateBroadcast();
                    break;
                case R.id.btn_themes_2:
                    settings.setValue("NOTIFI_TYPE", "0");
                    refreshOptions();
                    sendUpdateBroadcast();
                    break;
            }
        }
    };

    /**
     * Sends a broadcast with the action POWER_DOCTOR_NOTIFICATION_UPDATE and an int extra of 0
     * under POWER_DOCTOR_NOTIFICATION_UPDATE_MODE. The intent names no component, so it reaches
     * any receiver that matches the action.
     */
    private void sendUpdateBroadcast() {
        Intent intent = new Intent();
        intent.setAction("POWER_DOCTOR_NOTIFICATION_UPDATE");
        intent.putExtra("POWER_DOCTOR_NOTIFICATION_UPDATE_MODE", 0);
        sendBroadcast(intent);
    }

    private void initViews() {
        /* init toolbar status */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop the window draws the status bar background itself, and
            // setStatusBarColor only takes effect once this flag is set.
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeColors.primaryColor);
        } else {
            // Older systems have no status bar color call. setStatusBarTint instead colors a
            // placeholder view sized to the status bar, and does so only from KitKat up.
            setStatusBarTint(findViewById(R.id.statusBarBackground), ThemeColors.primaryColor);
        }
        findViewById(R.id.layout_action_bar).setBackgroundColor(ThemeColors.primaryColor);

        // Both fonts are loaded from the app's assets. The bold one goes to the title and section
        // headings, the regular one to the preview texts.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        Typeface typeface_bold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        backButton = (FrameLayout) findViewById(R.id.btn_back);
        batteryTypeButton = (RelativeLayout) findViewById(R.id.btn_type_battery);
        ramTypeButton = (RelativeLayout) findViewById(R.id.btn_type_ram);

        theme1Button = (RelativeLayout) findViewById(R.id.btn_themes_1);
        theme2Button = (RelativeLayout) findViewById(R.id.btn_themes_2);

        lightColorButton = (FrameLayout) findViewById(R.id.btn_themes_color_light);
        darkColorButton = (FrameLayout) findViewById(R.id.btn_themes_color_dark);

        backButton.setOnClickListener(clickListener);
        batteryTypeButton.setOnClickListener(clickListener);
        ramTypeButton.setOnClickListener(clickListener);

        theme1Button.setOnClickListener(clickListener);
        theme2Button.setOnClickListener(clickListener);

        lightColorButton.setOnClickListener(clickListener);
        darkColorButton.setOnClickListener(clickListener);

        ((TextView) findViewById(R.id.tv_title)).setTypeface(typeface_bold);

        ((TextView) findViewById(R.id.tv_themes)).setTypeface(typeface_bold);
        ((TextView) findViewById(R.id.tv_icon_type)).setTypeface(typeface_bold);


        ((TextView) findViewById(R.id.tv_battery_percent)).setTypeface(typeface);
        ((TextView) findViewById(R.id.tv_ram_percent)).setTypeface(typeface);

        ((TextView) findViewById(R.id.tv_clean)).setTypeface(typeface);
        ((TextView) findViewById(R.id.tv_boost)).setTypeface(typeface);


        ((TextView) findViewById(R.id.cpu)).setTypeface(typeface);

        ((TextView) findViewById(R.id.tv_time_out)).setTypeface(typeface);

        ((TextView) findViewById(R.id.tv_flashlight)).setTypeface(typeface);

        ((TextView) findViewById(R.id.tv_lock_screen)).setTypeface(typeface);

        // Draws the check marks and preview colors from the stored values, so it needs settings to
        // be created before initViews is called.
        refreshOptions();
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns it in pixels.
     * getIdentifier returns 0 when no such resource exists, and the method then returns 0, which
     * gives the placeholder view zero height.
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
     * Makes the real status bar translucent so the layout shows through it, then sizes the given
     * placeholder view to the status bar height and fills it with the color. Below KitKat nothing
     * changes.
     */
    public void setStatusBarTint(View statusBar, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarHeight = getStatusBarHeight();
            statusBar.getLayoutParams().height = statusBarHeight;
            statusBar.setBackgroundColor(color);
        }
    }

    /**
     * Brings the check marks, their tints and the notification previews in line with the three
     * stored values. Each group sets both of its images in every branch, so exactly one option per
     * group shows as checked.
     */
    public void refreshOptions() {

        // The comparison ignores case. "1" selects battery and every other value, "0" included,
        // selects RAM.
        if (settings.getValue("NOTIFI_ICON_TYPE").equalsIgnoreCase("1")) {
            ((ImageView) findViewById(R.id.img_type_battery)).setImageResource(R.drawable.checked);
            ((ImageView) findViewById(R.id.img_type_ram)).setImageResource(R.drawable.unchecked);

            ((ImageView) findViewById(R.id.img_type_battery)).setColorFilter(getResources().getColor(R.color.colorThumbTrue));
            ((ImageView) findViewById(R.id.img_type_ram)).setColorFilter(getResources().getColor(R.color.color_icon_notifi));
        } else {
            ((ImageView) findViewById(R.id.img_type_battery)).setImageResource(R.drawable.unchecked);
            ((ImageView) findViewById(R.id.img_type_ram)).setImageResource(R.drawable.checked);

            ((ImageView) findViewById(R.id.img_type_ram)).setColorFilter(getResources().getColor(R.color.colorThumbTrue));
            ((ImageView) findViewById(R.id.img_type_battery)).setColorFilter(getResources().getColor(R.color.color_icon_notifi));
        }

        // Same rule as the icon type: only "1" checks theme 1, and anything else checks theme 2.
        if (settings.getValue("NOTIFI_TYPE").equalsIgnoreCase("1")) {
            ((ImageView) findViewById(R.id.img_themes_1)).setImageResource(R.drawable.checked);
            ((ImageView) findViewById(R.id.img_themes_1)).setColorFilter(getResources().getColor(R.color.colorThumbTrue));

            ((ImageView) findViewById(R.id.img_themes_2)).setImageResource(R.drawable.unchecked);
            ((ImageView) findViewById(R.id.img_themes_2)).setColorFilter(getResources().getColor(R.color.color_icon_notifi));
        } else {
            ((ImageView) findViewById(R.id.img_themes_1)).setImageResource(R.drawable.unchecked);
            ((ImageView) findViewById(R.id.img_themes_1)).setColorFilter(getResources().getColor(R.color.color_icon_notifi));

            ((ImageView) findViewById(R.id.img_themes_2)).setImageResource(R.drawable.checked);
            ((ImageView) findViewById(R.id.img_themes_2)).setColorFilter(getResources().getColor(R.color.colorThumbTrue));
        }

        // A stored text of "NULL" is rewritten to "0" before parsing, because Integer.parseInt
        // would throw on it. The write also saves light as the default.
        if (settings.getValue("NEW_VALUE_5").equalsIgnoreCase("NULL")) {
            settings.setValue("NEW_VALUE_5", "0");
        }
        // Only 0 and 1 match a case. Any other number leaves the swatches, preview backgrounds and
        // text colors as they were.
        switch (Integer.parseInt(settings.getValue("NEW_VALUE_5"))) {
            // Light tints the light swatch mark near-black and hides the dark swatch mark. Both
            // preview layouts get the light shape and the preview texts take the settings-screen
            // text colors.
            case 0:
                ((ImageView) findViewById(R.id.img_themes_color_light)).setColorFilter(Color.parseColor("#2C2C2C"));
                findViewById(R.id.img_themes_color_light).setVisibility(View.VISIBLE);
                findViewById(R.id.img_themes_color_dark).setVisibility(View.INVISIBLE);

                findViewById(R.id.layout_themes_1).setBackgroundResource(R.drawable.notifi_light_shape);
                findViewById(R.id.layout_themes_2).setBackgroundResource(R.drawable.notifi_light_shape);

                ((TextView) findViewById(R.id.tv_app_name)).setTextColor(getResources().getColor(R.color.color_text_title_item_setting));
                ((TextView) findViewById(R.id.tv_time_left)).setTextColor(getResources().getColor(R.color.color_text_item_setting));
                ((TextView) findViewById(R.id.tv_battery)).setTextColor(getResources().getColor(R.color.color_text_item_setting));
                ((TextView) findViewById(R.id.tv_temp)).setTextColor(getResources().getColor(R.color.color_text_item_setting));
                break;
            // Mirrors the light case with dark shapes and action-bar text colors. It sets no color
            // filter on the dark swatch mark.
            case 1:
                findViewById(R.id.img_themes_color_light).setVisibility(View.INVISIBLE);
                findViewById(R.id.img_themes_color_dark).setVisibility(View.VISIBLE);

                findViewById(R.id.layout_themes_1).setBackgroundResource(R.drawable.notifi_dark_shape);
                findViewById(R.id.layout_themes_2).setBackgroundResource(R.drawable.notifi_dark_shape);

                ((TextView) findViewById(R.id.tv_app_name)).setTextColor(getResources().getColor(R.color.color_text_title_actionbar_dark));
                ((TextView) findViewById(R.id.tv_time_left)).setTextColor(getResources().getColor(R.color.color_text_actionbar_dark));
                ((TextView) findViewById(R.id.tv_battery)).setTextColor(getResources().getColor(R.color.color_text_actionbar_dark));
                ((TextView) findViewById(R.id.tv_temp)).setTextColor(getResources().getColor(R.color.color_text_actionbar_dark));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);
        // The store is created before initViews because initViews ends in refreshOptions, which
        // reads it.
        settings = new PreferenceStore(this);
        initViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (settings != null) {
            settings.close();
            settings = null;
        }
    }
}
