/*
 * Shows the app's settings screen: it binds each settings row and toggle switch, stores choices as
 * string values in a PreferenceStore, and opens sub-screens, dialogs and share or mail intents.
 * Every row is routed through one click listener that branches on the view id, while the switches
 * get their own change listeners in setupSwitchListeners. refreshState copies stored values back
 * into the switches without firing those listeners, and onResume reruns colours, state and
 * language so changes made in child screens appear on return. prefs, policyManager and
 * adminComponent are set up in onCreate before any of these run, and prefs is closed in onDestroy.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.rey.material.widget.RelativeLayout;

import java.util.Locale;

import mr.battery.dr.ActivityQC;
import mr.battery.dr.AppActionDialog;
import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.PurchaseManager;
import mr.battery.dr.util.ThemeColors;
import mr.battery.dr.widget.MyAdminReceiver;

public class SettingActivity extends Activity {
    private FrameLayout iconBackLayout;
    private RelativeLayout getProLayout;
    private RelativeLayout fastChargeLayout;
    private RelativeLayout saveModeLayout;
    private RelativeLayout skillAppLayout;
    private RelativeLayout appIgnoreLayout;
    private RelativeLayout chargingCompleteLayout;
    private RelativeLayout unplugLayout;
    private RelativeLayout openNotificationLayout;
    private RelativeLayout screenLockLayout;
    private RelativeLayout smartLockLayout;
    private RelativeLayout buttonWidgetLayout;
    private RelativeLayout tempLayout;
    private RelativeLayout themesLayout;
    private RelativeLayout languageLayout;
    private RelativeLayout rateUsLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout moreAppLayout;
    private RelativeLayout helpLayout;

    /**
     * The six switches mirror stored values. They are updated with setCheckedNoEvent wherever the
     * code sets them, so the change listeners fire only when the user flips a switch directly.
     */
    private SwitchButton skillAppSwitch;
    private SwitchButton chargingCompleteSwitch;
    private SwitchButton unplugSwitch;
    private SwitchButton openNotificationSwitch;
    private SwitchButton screenLockSwitch;
    private SwitchButton smartLockSwitch;

    private TextView tempUnitView;
    /**
     * Holds the most recently created dialog; each widget or theme action replaces it with a new
     * instance.
     */
    private AppActionDialog dialog;
    /**
     * Created in onCreate and closed and nulled in onDestroy, so every listener and refresh method
     * depends on the activity being between those two calls.
     */
    private PreferenceStore prefs;
    private DevicePolicyManager policyManager;
    /**
     * Names MyAdminReceiver as the device admin; the screen-lock switch state comes from whether
     * this component is an active admin.
     */
    private ComponentName adminComponent;
    /**
     * One listener serves all eighteen rows plus the back icon and chooses its action by view id.
     * Row taps that toggle a value write the preference and set the switch without an event, so
     * the switch listener does not write a second time.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.icon_back:
                    SettingActivity.this.onBackPressed();
                    break;
                case R.id.fl_get_pro:
                    // The purchase is delegated to a shared static handler; if none is registered,
                    // the tap does nothing.
                    if (ActivityQC.resultHandler != null) {
                        ActivityQC.resultHandler.purchasePro();
                    }
                    break;

                case R.id.fl_fast_charge:
                    final Intent intent = new Intent(getApplicationContext(), FastChargeSettingActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                    break;

                case R.id.fl_save_mode:
                    final Intent saveModeIntent = new Intent(getApplicationContext(), SaveModeSettingActivity.class);
                    saveModeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(saveModeIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                    break;

                case R.id.fl_skill_app:
                    // Only the exact string "false" counts as off here, so any other stored value
                    // is treated as on and flips to "false".
                    if (prefs.getValue("SKILL_WHEN_TURN_OFF").equals("false")) {
                        prefs.setValue("SKILL_WHEN_TURN_OFF", "true");
                        skillAppSwitch.setCheckedNoEvent(true);
                    } else {
                        prefs.setValue("SKILL_WHEN_TURN_OFF", "false");
                        skillAppSwitch.setCheckedNoEvent(false);
                    }
                    break;

                case R.id.fl_app_ignore:
                    final Intent appIgnoreIntent = new Intent(getApplicationContext(), IgnoreAppActivity.class);
                    startActivity(appIgnoreIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                    break;

                case R.id.ll_charging_complete_remind:
                    // The opposite sense to the row above: only the exact string "true" counts as
                    // on, so an unset or other value flips to "true".
                    if (prefs.getValue("CHARGE_COMPLETE_REMIN").equals("true")) {
                        prefs.setValue("CHARGE_COMPLETE_REMIN", "false");
                        chargingCompleteSwitch.setCheckedNoEvent(false);
                    } else {
                        prefs.setValue("CHARGE_COMPLETE_REMIN", "true");
                        chargingCompleteSwitch.setCheckedNoEvent(true);
                    }
                    break;

                // This row does not write UNPLUG_REMIN itself; it opens UnplugActivity with MODE 1
                // when the stored value is "false" and MODE 2 otherwise. The switch is brought
                // back in line with the preference by refreshState when onResume runs on return.
                case R.id.ll_unplug_remind:
                    final Intent unplugIntent = new Intent(getApplicationContext(), UnplugActivity.class);
                    unplugIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (prefs.getValue("UNPLUG_REMIN").equals("false")) {
                        unplugIntent.putExtra("MODE", 1);
                    } else {
                        unplugIntent.putExtra("MODE", 2);
                    }
                    startActivity(unplugIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                    break;

                case R.id.fl_smart_lock:
                    // Same toggle pattern as the skill-app row: anything other than "false" is
                    // treated as on.
                    if (prefs.getValue("NEW_VALUE_3").equals("false")) {
                        smartLockSwitch.setCheckedNoEvent(true);
                        prefs.setValue("NEW_VALUE_3", "true");
                    } else {
                        smartLockSwitch.setCheckedNoEvent(false);
                        prefs.setValue("NEW_VALUE_3", "false");
                    }
                    break;

                case R.id.fl_open_notification:
                    // A row tap only ever turns the toolbar notification on; turning it off is
                    // done through the switch listener, which broadcasts mode 1.
                    prefs.setValue("SHOW_NOTIFI_TOOLBAR", "true");

                    final Intent updateIntent = new Intent();
                    updateIntent.setAction("POWER_DOCTOR_NOTIFICATION_UPDATE");
                    updateIntent.putExtra("POWER_DOCTOR_NOTIFICATION_UPDATE_MODE", 0);
                    sendBroadcast(updateIntent);

                    final Intent notificationIntent = new Intent(getApplicationContext(), NotificationActivity.class);
                    startActivity(notificationIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                    break;

                case R.id.fl_screen_lock:
                    // KILL is passed as false here and from the screen-lock switch; the row does
                    // not change the switch, which is re-read from isAdminActive when the screen
                    // resumes.
                    final Intent adminIntent = new Intent(getApplicationContext(), DeviceAdminActivity.class);
                    adminIntent.putExtra("KILL", false);
                    startActivity(adminIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                    break;

                case R.id.fl_button_widget:
                    dialog = new AppActionDialog(SettingActivity.this);
                    dialog.showWidgetDialog();
                    break;

                case R.id.fl_temp:
                    // "2" switches to "1", and any other value, including "1", becomes "2".
                    // refreshTempUnit then shows °C only for 1, so this toggles between the two
                    // labels.
                    if (prefs.getValue("TEMP_UNIT").equalsIgnoreCase("2")) {
                        prefs.setValue("TEMP_UNIT", "1");
                    } else {
                        prefs.setValue("TEMP_UNIT", "2");
                    }
                    refreshTempUnit();
                    break;

                case R.id.fl_themes:
                    // The dialog receives this activity, presumably so a chosen theme can come
                    // back through applyTheme.
                    dialog = new AppActionDialog(SettingActivity.this);
                    dialog.showThemeDialog(SettingActivity.this);
                    break;

                case R.id.fl_language:
                    final Intent languageIntent = new Intent(getApplicationContext(), LanguageActivity.class);
                    startActivity(languageIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                    break;

                case R.id.fl_rate_us:
                    // Builds a web listing address from the app_package string resource; the share
                    // row below sends the same address as plain text.
                    final Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getString(R.string.app_package)));
                    startActivity(rateIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                    break;

                case R.id.fl_share:
                    final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "I love this app");
                    shareIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            "https://play.google.com/store/apps/details?id="
                                    + getString(R.string.app_package));
                    startActivity(shareIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                    break;

                case R.id.fl_more_app:
                    final Intent moreAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Developer"));
                    startActivity(moreAppIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                    break;

                case R.id.fl_help:
                    // ACTION_SENDTO with a mailto URI restricts the chooser to mail apps, and the
                    // subject comes from a localized string.
                    final Intent helpIntent = new Intent(Intent.ACTION_SENDTO);
                    helpIntent.setData(Uri.parse("mailto:feedback@mail.example"));
                    helpIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feed_back_string));
                    startActivity(helpIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                    break;
            }
        }
    };

    /**
     * Called once from onCreate after all six switches have been looked up, since each listener is
     * attached to a field that must already be non-null.
     */
    private void setupSwitchListeners() {
        skillAppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setValue("SKILL_WHEN_TURN_OFF", "" + isChecked);
            }
        });

        chargingCompleteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setValue("CHARGE_COMPLETE_REMIN", "" + isChecked);
            }
        });

        unplugSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isChecked is ignored here: like the row tap, the switch only opens
                // UnplugActivity with a mode picked from the stored value. Until that screen
                // changes the preference, the switch shows the flipped state.
                final Intent unplugIntent = new Intent(getApplicationContext(), UnplugActivity.class);
                unplugIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (prefs.getValue("UNPLUG_REMIN").equals("false")) {
                    unplugIntent.putExtra("MODE", 1);
                } else {
                    unplugIntent.putExtra("MODE", 2);
                }
                startActivity(unplugIntent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
            }
        });

        openNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored value becomes "true" or "false" from the boolean. Mode 0 in the
                // broadcast goes with showing the notification and mode 1 with hiding it, matching
                // the row tap and refreshTempUnit, which also send 0.
                prefs.setValue("SHOW_NOTIFI_TOOLBAR", "" + isChecked);
                if (isChecked) {
                    Intent intent = new Intent();
                    intent.setAction("POWER_DOCTOR_NOTIFICATION_UPDATE");
                    intent.putExtra("POWER_DOCTOR_NOTIFICATION_UPDATE_MODE", 0);
                    sendBroadcast(intent);

                    final Intent notificationIntent = new Intent(getApplicationContext(), NotificationActivity.class);
                    startActivity(notificationIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                } else {
                    Intent intent = new Intent();
                    intent.setAction("POWER_DOCTOR_NOTIFICATION_UPDATE");
                    intent.putExtra("POWER_DOCTOR_NOTIFICATION_UPDATE_MODE", 1);
                    sendBroadcast(intent);
                }
            }
        });

        screenLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enabling goes through DeviceAdminActivity when the app is not yet an admin;
                // otherwise the flip deactivates it directly with removeActiveAdmin. isChecked is
                // not consulted, so the live admin status decides which path runs.
                if (!policyManager.isAdminActive(adminComponent)) {
                    final Intent adminIntent = new Intent(getApplicationContext(), DeviceAdminActivity.class);
                    adminIntent.putExtra("KILL", false);
                    startActivity(adminIntent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                } else {
                    policyManager.removeActiveAdmin(adminComponent);
                }
            }
        });

        smartLockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.setValue("NEW_VALUE_3", "" + isChecked);
            }
        });
    }

    /**
     * Brings every switch into line with stored preferences and the device admin status, using
     * setCheckedNoEvent so no listener writes or launches anything. It also hides the pro row when
     * purchases are not shown and opens the widget dialog once: FIRST_SHOW is set to "false"
     * before the dialog appears, so later calls skip it.
     */
    public void refreshState() {
        if (!PurchaseManager.isInAppShown(this)) {
            getProLayout.setVisibility(View.GONE);
            findViewById(R.id.divider_get_pro).setVisibility(View.GONE);
        }

        if (prefs.getValue("FIRST_SHOW").equals("true")) {
            prefs.setValue("FIRST_SHOW", "false");
            dialog = new AppActionDialog(SettingActivity.this);
            dialog.showWidgetDialog();
        }

        // Each switch below uses the same default as its row in the click listener:
        // "false"-only-means-off for skill app, notification and the NEW_VALUE_3 switch, and
        // "true"-only-means-on for charge complete and unplug.
        if (prefs.getValue("SKILL_WHEN_TURN_OFF").equals("false")) {
            skillAppSwitch.setCheckedNoEvent(false);
        } else {
            skillAppSwitch.setCheckedNoEvent(true);
        }
        if (prefs.getValue("CHARGE_COMPLETE_REMIN").equals("true")) {
            chargingCompleteSwitch.setCheckedNoEvent(true);
        } else {
            chargingCompleteSwitch.setCheckedNoEvent(false);
        }
        if (prefs.getValue("UNPLUG_REMIN").equals("true")) {
            unplugSwitch.setCheckedNoEvent(true);
        } else {
            unplugSwitch.setCheckedNoEvent(false);
        }
        if (prefs.getValue("SHOW_NOTIFI_TOOLBAR").equals("false")) {
            openNotificationSwitch.setCheckedNoEvent(false);
        } else {
            openNotificationSwitch.setCheckedNoEvent(true);
        }
        // The screen-lock switch is derived from the system rather than a preference, so it stays
        // correct even if admin rights were granted or revoked elsewhere.
        if (policyManager.isAdminActive(adminComponent)) {
            screenLockSwitch.setCheckedNoEvent(true);
        } else {
            screenLockSwitch.setCheckedNoEvent(false);
        }

        if (prefs.getValue("NEW_VALUE_3").equals("false")) {
            smartLockSwitch.setCheckedNoEvent(false);
        } else {
            smartLockSwitch.setCheckedNoEvent(true);
        }

        // This reads ThemeColors.themeIconRes, so ThemeColors.load (called in applyColorsAndFonts) must
        // already have run for the current theme.
        refreshTempUnit();
        ((ImageView) findViewById(R.id.img_themes)).setImageResource(ThemeColors.themeIconRes);
    }

    /**
     * Does nothing when the index equals the stored THEMES value. Otherwise it stores the new
     * index, reloads colours and fonts, and then refreshes the state so the theme icon is read
     * after the colours load. For example, with THEMES "0", applyTheme(2) stores "2" and redraws,
     * and a second applyTheme(2) returns at once.
     */
    public void applyTheme(int themeIdx) {
        if (Integer.parseInt(prefs.getValue("THEMES")) != themeIdx) {
            prefs.setValue("THEMES", "" + themeIdx);
            applyColorsAndFonts();
            refreshState();
        }
    }

    /**
     * Used only below Lollipop, where the status bar colour cannot be set directly. On KitKat the
     * bar is made translucent and a placeholder view, sized to the bar's height, is painted behind
     * it. Below KitKat nothing changes.
     */
    public void tintStatusBar(View statusBarView, int color) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarHeight = getStatusBarHeight();
            statusBarView.getLayoutParams().height = statusBarHeight;
            statusBarView.setBackgroundColor(color);
        }
    }

    /**
     * Expects a language code, optionally followed by a space and a country. "pt BR" splits into
     * Locale("pt", "BR") and "en" into Locale("en"). Words after the second are ignored.
     */
    public void applyLanguage(String languageName) {
        String oldLanguage = prefs.getValue("NEW_VALUE_4");
        // "N/A" falls back to the stored language unless none was saved
        if (languageName.equalsIgnoreCase("N/A") && !oldLanguage.equalsIgnoreCase("NULL")) {
            languageName = oldLanguage;
        }
        // An "N/A" request with a stored value of "NULL" is not replaced, so it reaches this split
        // as "N/A" and becomes a Locale built from that text.
        String[] array = languageName.split(" ");
        Locale locale;
        if (array.length > 1) {
            locale = new Locale(array[0], array[1]);
        } else {
            locale = new Locale(array[0]);
        }
        // Both the JVM default and the base context's resources are updated so later string
        // lookups resolve in the new locale. The labels below are then set again, because views
        // that are already inflated keep the text they were created with.
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        ((TextView) findViewById(R.id.title_name)).setText(R.string.action_settings);

        ((TextView) findViewById(R.id.tv_battery_doctor)).setText(R.string.battery_doctor);
        ((TextView) findViewById(R.id.tv_get_pro_name)).setText(R.string.get_pro_version);
        ((TextView) findViewById(R.id.tv_get_pro)).setText(R.string.get_pro_version_content);
        ((TextView) findViewById(R.id.tv_fast_charge_extends)).setText(R.string.mode_name_quick_charger);
        ((TextView) findViewById(R.id.tv_mode_name_battery_save)).setText(R.string.mode_name_battery_save);

        ((TextView) findViewById(R.id.tv_skill_app)).setText(R.string.skill_app);
        ((TextView) findViewById(R.id.tv_skill_app_content)).setText(R.string.skill_app_content);
        ((TextView) findViewById(R.id.tv_app_ignore)).setText(R.string.app_ignore);
        ((TextView) findViewById(R.id.tv_app_ignore_content)).setText(R.string.app_ignore_content);

        ((TextView) findViewById(R.id.tv_general)).setText(R.string.general);
        ((TextView) findViewById(R.id.tv_charging_remin)).setText(R.string.charging_remin);
        ((TextView) findViewById(R.id.tv_charging_complete_remind)).setText(R.string.charging_complete);
        ((TextView) findViewById(R.id.tv_unplug_remin)).setText(R.string.unplug_remin);
        ((TextView) findViewById(R.id.tv_show_notifi)).setText(R.string.show_notifi);
        ((TextView) findViewById(R.id.tv_show_notifi_content)).setText(R.string.show_notifi_content);
        ((TextView) findViewById(R.id.tv_screen_lock)).setText(R.string.screen_off_name);
        ((TextView) findViewById(R.id.tv_screen_lock_content)).setText(R.string.screen_off_content);
        ((TextView) findViewById(R.id.tv_smart_lock)).setText(R.string.dialog_smart_charge_title);
        ((TextView) findViewById(R.id.tv_smart_lock_content)).setText(R.string.dialog_smart_charge_tips);
        ((TextView) findViewById(R.id.tv_boost_widget)).setText(R.string.boost_widget);
        ((TextView) findViewById(R.id.tv_boost_widget_content)).setText(R.string.boost_widget_content);
        ((TextView) findViewById(R.id.tv_temperature)).setText(R.string.temperature_unit);

        ((TextView) findViewById(R.id.tv_theme)).setText(R.string.themes);
        ((TextView) findViewById(R.id.tv_language_name)).setText(R.string.language);
        ((TextView) findViewById(R.id.tv_language)).setText(R.string.language_name);
        ((TextView) findViewById(R.id.tv_other)).setText(R.string.other);
        ((TextView) findViewById(R.id.tv_rate)).setText(R.string.rate);
        ((TextView) findViewById(R.id.tv_rate_us)).setText(R.string.rate_content);

        ((TextView) findViewById(R.id.tv_share_name)).setText(R.string.share);
        ((TextView) findViewById(R.id.tv_share)).setText(R.string.share_content);
        ((TextView) findViewById(R.id.tv_more_app_name)).setText(R.string.more_app);
        ((TextView) findViewById(R.id.tv_more_app)).setText(R.string.more_app_content);
        ((TextView) findViewById(R.id.tv_help_name)).setText(R.string.feedback);
        ((TextView) findViewById(R.id.tv_help)).setText(R.string.feedback_content);
    }

    /**
     * Reloads theme colours, tints the status bar and header, and sets the typefaces. Callers
     * depend on the colours before refreshState.
     */
    public void applyColorsAndFonts() {
        // Loads the colours first, because the status bar, header background and the theme icon
        // read later in refreshState all come from ThemeColors.
        ThemeColors.load(this);
        // Lollipop and later colour the system bar through the window, and older versions fall
        // back to tintStatusBar with the placeholder view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeColors.primaryColor);
        } else {
            tintStatusBar(findViewById(R.id.statusBarBackground), ThemeColors.primaryColor);
        }

        findViewById(R.id.frameview).setBackgroundColor(ThemeColors.primaryColor);
        // The typefaces are loaded from assets on every call, which happens on each resume and
        // each theme change. Bold goes to the title and section headers and regular to the row
        // texts.
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        Typeface regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        ((TextView) findViewById(R.id.title_name)).setTypeface(boldTypeface);

        ((TextView) findViewById(R.id.tv_battery_doctor)).setTypeface(boldTypeface);
        ((TextView) findViewById(R.id.tv_charging_remin)).setTypeface(boldTypeface);
        ((TextView) findViewById(R.id.tv_general)).setTypeface(boldTypeface);
        ((TextView) findViewById(R.id.tv_other)).setTypeface(boldTypeface);
        ((TextView) findViewById(R.id.tv_temperature_unit)).setTypeface(boldTypeface);

        ((TextView) findViewById(R.id.tv_get_pro_name)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_get_pro)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_fast_charge_extends)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_mode_name_battery_save)).setTypeface(regularTypeface);

        ((TextView) findViewById(R.id.tv_skill_app)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_skill_app_content)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_app_ignore)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_app_ignore_content)).setTypeface(regularTypeface);

        ((TextView) findViewById(R.id.tv_charging_complete_remind)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_unplug_remin)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_show_notifi)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_show_notifi_content)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_boost_widget)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_boost_widget_content)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_temperature)).setTypeface(regularTypeface);

        ((TextView) findViewById(R.id.tv_theme)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_language_name)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_language)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_rate)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_rate_us)).setTypeface(regularTypeface);

        ((TextView) findViewById(R.id.tv_share_name)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_share)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_more_app_name)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_more_app)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_help_name)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_help)).setTypeface(regularTypeface);

        ((TextView) findViewById(R.id.tv_screen_lock)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_screen_lock_content)).setTypeface(regularTypeface);

        ((TextView) findViewById(R.id.tv_smart_lock)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_smart_lock_content)).setTypeface(regularTypeface);
    }

    /**
     * Looks up the platform's own status_bar_height dimension by name and returns 0 when the
     * identifier is not found, so the placeholder then collapses to no height.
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
     * TEMP_UNIT must hold an integer string, since parseInt throws on anything else. 1 shows
     * Celsius and any other number Fahrenheit. The broadcast with mode 0 lets the notification
     * redraw with the new unit, and refreshState calls this too, so each refresh sends it.
     */
    public void refreshTempUnit() {
        if (Integer.parseInt(prefs.getValue("TEMP_UNIT")) == 1) {
            tempUnitView.setText("°C");
        } else {
            tempUnitView.setText("°F");
        }
        Intent intent = new Intent();
        intent.setAction("POWER_DOCTOR_NOTIFICATION_UPDATE");
        intent.putExtra("POWER_DOCTOR_NOTIFICATION_UPDATE_MODE", 0);
        sendBroadcast(intent);
    }

    /**
     * Reads the LANGUAGE key, while the "N/A" fallback inside applyLanguage reads NEW_VALUE_4; the
     * two keys are separate values.
     */
    public void loadLanguage() {
        applyLanguage(prefs.getValue("LANGUAGE"));
    }

    /**
     * Results are forwarded to the same static handler that fl_get_pro uses to start a purchase;
     * when it is null, results are dropped and super is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (ActivityQC.resultHandler != null) {
            ActivityQC.resultHandler.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives RESULT_OK with an empty intent.
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
        // Runs after finishing so the exit animation replaces the default one.
        overridePendingTransition(R.anim.slide_out_left, R.anim.fade_out);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);

        // Must come before refreshState, setupSwitchListeners' callbacks and any click, all of
        // which read or write through prefs.
        prefs = new PreferenceStore(getApplicationContext());

        // Needed before refreshState, which asks whether adminComponent is an active admin.
        policyManager = (DevicePolicyManager) SettingActivity.this.getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = new ComponentName(SettingActivity.this, MyAdminReceiver.class);

        iconBackLayout = (FrameLayout) findViewById(R.id.icon_back);
        iconBackLayout.setOnClickListener(clickListener);

        getProLayout = (RelativeLayout) findViewById(R.id.fl_get_pro);
        fastChargeLayout = (RelativeLayout) findViewById(R.id.fl_fast_charge);
        saveModeLayout = (RelativeLayout) findViewById(R.id.fl_save_mode);
        skillAppLayout = (RelativeLayout) findViewById(R.id.fl_skill_app);
        appIgnoreLayout = (RelativeLayout) findViewById(R.id.fl_app_ignore);
        chargingCompleteLayout = (RelativeLayout) findViewById(R.id.ll_charging_complete_remind);
        unplugLayout = (RelativeLayout) findViewById(R.id.ll_unplug_remind);
        openNotificationLayout = (RelativeLayout) findViewById(R.id.fl_open_notification);
        screenLockLayout = (RelativeLayout) findViewById(R.id.fl_screen_lock);
        smartLockLayout = (RelativeLayout) findViewById(R.id.fl_smart_lock);
        buttonWidgetLayout = (RelativeLayout) findViewById(R.id.fl_button_widget);
        tempLayout = (RelativeLayout) findViewById(R.id.fl_temp);
        themesLayout = (RelativeLayout) findViewById(R.id.fl_themes);
        languageLayout = (RelativeLayout) findViewById(R.id.fl_language);
        rateUsLayout = (RelativeLayout) findViewById(R.id.fl_rate_us);
        shareLayout = (RelativeLayout) findViewById(R.id.fl_share);
        moreAppLayout = (RelativeLayout) findViewById(R.id.fl_more_app);
        helpLayout = (RelativeLayout) findViewById(R.id.fl_help);

        getProLayout.setOnClickListener(clickListener);
        fastChargeLayout.setOnClickListener(clickListener);
        saveModeLayout.setOnClickListener(clickListener);
        skillAppLayout.setOnClickListener(clickListener);
        appIgnoreLayout.setOnClickListener(clickListener);
        chargingCompleteLayout.setOnClickListener(clickListener);
        unplugLayout.setOnClickListener(clickListener);
        openNotificationLayout.setOnClickListener(clickListener);
        screenLockLayout.setOnClickListener(clickListener);
        smartLockLayout.setOnClickListener(clickListener);
        buttonWidgetLayout.setOnClickListener(clickListener);
        tempLayout.setOnClickListener(clickListener);
        themesLayout.setOnClickListener(clickListener);
        languageLayout.setOnClickListener(clickListener);
        rateUsLayout.setOnClickListener(clickListener);
        shareLayout.setOnClickListener(clickListener);
        moreAppLayout.setOnClickListener(clickListener);
        helpLayout.setOnClickListener(clickListener);

        // The switches are looked up before setupSwitchListeners and refreshState, both of which
        // dereference these fields.
        skillAppSwitch = (SwitchButton) findViewById(R.id.switch_enable_skill_app);
        chargingCompleteSwitch = (SwitchButton) findViewById(R.id.switch_enable_charging_complete_remind);
        unplugSwitch = (SwitchButton) findViewById(R.id.switch_enable_unplug_remind);
        openNotificationSwitch = (SwitchButton) findViewById(R.id.switch_enable_open_notification);
        screenLockSwitch = (SwitchButton) findViewById(R.id.switch_enable_screen_lock);
        smartLockSwitch = (SwitchButton) findViewById(R.id.switch_enable_smart_lock);
        setupSwitchListeners();
        tempUnitView = (TextView) findViewById(R.id.tv_temperature_unit);

        refreshState();
        applyColorsAndFonts();
    }

    @Override
    public void onDestroy() {
        // The null check and reset keep a second destroy pass from closing the store twice.
        if (prefs != null) {
            prefs.close();
            prefs = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the pro-row check from refreshState, using the application context.
        if (!PurchaseManager.isInAppShown(getApplicationContext())) {
            getProLayout.setVisibility(View.GONE);
            findViewById(R.id.divider_get_pro).setVisibility(View.GONE);
        }

        // Reruns on every return to this screen, so a theme picked in the dialog or a language
        // chosen in LanguageActivity shows without recreating the activity. Colours load before
        // refreshState reads the theme icon, and the language goes last so it overwrites all label
        // texts.
        applyColorsAndFonts();
        refreshState();
        loadLanguage();
    }
}
