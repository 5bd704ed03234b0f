/*
 * Checks the settings screen: its switch rows, the temperature unit, the notification bar, the
 * theme dialog, and the rows that open other screens or system actions. Each test builds the
 * activity through start(). The click helper returns the next intent the activity started, or null
 * if none. Results are read back from a PreferenceStore on the same application and from
 * broadcasts sent to it. FIRST_SHOW is cleared before each test so the one-time widget dialog does
 * not appear, except in the test that checks it. Several tests pause and resume the controller to
 * make the screen re-read stored state.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import billing.BillingService;
import mr.battery.dr.ActivityQC;
import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.PurchaseManager;
import mr.battery.dr.util.ThemeColors;
import mr.battery.dr.widget.MyAdminReceiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    /**
     * JUnit builds a new instance for every test, so each test opens and closes its own store.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore store = new PreferenceStore(app);
    private ActivityController<SettingActivity> controller;
    private SettingActivity activity;

    @After
    public void tearDown() {
        store.close();
    }

    @Before
    public void setUp() {
        store.setValue("FIRST_SHOW", "false");
    }

    private void start() {
        controller = Robolectric.buildActivity(SettingActivity.class).setup();
        activity = controller.get();
    }

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private boolean checked(int id) {
        return ((SwitchButton) activity.findViewById(id)).isChecked();
    }

    /** The last notification update sent: its mode. */
    private int notificationUpdate() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("POWER_DOCTOR_NOTIFICATION_UPDATE", last.getAction());
        return last.getIntExtra("POWER_DOCTOR_NOTIFICATION_UPDATE_MODE", -1);
    }

    @Test
    public void rowsAndSwitchesStoreTheirSettings() {
        store.setValue("SKILL_WHEN_TURN_OFF", "true");
        store.setValue("CHARGE_COMPLETE_REMIN", "false");
        store.setValue("NEW_VALUE_3", "false");
        start();
        // Each entry lists the row, its switch, its key and the value the row click should store.
        // The row flips the stored value from the one set above, and a click on the switch flips
        // it back.
        Object[][] rows = {{R.id.fl_skill_app, R.id.switch_enable_skill_app, "SKILL_WHEN_TURN_OFF", "false"},
                {R.id.ll_charging_complete_remind, R.id.switch_enable_charging_complete_remind, "CHARGE_COMPLETE_REMIN", "true"},
                {R.id.fl_smart_lock, R.id.switch_enable_smart_lock, "NEW_VALUE_3", "true"}};
        for (Object[] row : rows) {
            String key = (String) row[2];
            boolean on = row[3].equals("true");
            click((Integer) row[0]);
            assertEquals(row[3], store.getValue(key));
            assertEquals(on, checked((Integer) row[1]));
            activity.findViewById((Integer) row[1]).performClick();
            assertEquals(String.valueOf(!on), store.getValue(key));
        }

        // the unit, shown and sent to the notification bar
        store.setValue("TEMP_UNIT", "1");
        // The unit goes from "1" to "2" and is shown as °F, with an update of mode 0. A second
        // click goes back to "1" and °C.
        click(R.id.fl_temp);
        assertEquals("2", store.getValue("TEMP_UNIT"));
        assertEquals("°F", ((TextView) activity.findViewById(R.id.tv_temperature_unit)).getText().toString());
        assertEquals(0, notificationUpdate());
        click(R.id.fl_temp);
        assertEquals("1", store.getValue("TEMP_UNIT"));
        assertEquals("°C", ((TextView) activity.findViewById(R.id.tv_temperature_unit)).getText().toString());

        // the notification bar: the row turns it on and opens its settings, the switch turns it off
        store.setValue("SHOW_NOTIFI_TOOLBAR", "false");
        assertEquals(NotificationActivity.class.getName(), click(R.id.fl_open_notification).getComponent().getClassName());
        assertEquals("true", store.getValue("SHOW_NOTIFI_TOOLBAR"));
        assertEquals(0, notificationUpdate());
        // The switch is re-read on resume, so it now reflects the stored "true"; turning it off
        // sends an update of mode 1.
        controller.pause().resume();
        assertTrue(checked(R.id.switch_enable_open_notification));
        activity.findViewById(R.id.switch_enable_open_notification).performClick();
        assertEquals("false", store.getValue("SHOW_NOTIFI_TOOLBAR"));
        assertEquals(1, notificationUpdate());
    }

    @Test
    public void themeAndLanguage() {
        start();
        click(R.id.fl_themes);
        AlertDialog themes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(4, themes.getListView().getAdapter().getCount());
        shadowOf(themes).clickOnItem(2);
        assertEquals("2", store.getValue("THEMES"));
        // Picking theme 2 stores "2" and recolours the frame with ThemeColors.primaryColor right
        // away, and the theme image shows theme_2.
        assertEquals(ThemeColors.primaryColor, ((ColorDrawable) activity.findViewById(R.id.frameview).getBackground()).getColor());
        assertEquals(R.drawable.theme_2, shadowOf(((ImageView) activity.findViewById(R.id.img_themes)).getDrawable()).getCreatedFromResId());

        assertEquals(LanguageActivity.class.getName(), click(R.id.fl_language).getComponent().getClassName());
    }

    @Test
    public void unplugAlarmAndScreenLockOpenTheirScreens() {
        start();
        Intent unplug = click(R.id.ll_unplug_remind);
        assertEquals(UnplugActivity.class.getName(), unplug.getComponent().getClassName());
        // With the reminder off, the row opens the unplug screen in mode 1; once UNPLUG_REMIN is
        // "true", the switch opens it in mode 2.
        assertEquals(1, unplug.getIntExtra("MODE", 0));
        // once set, the PIN is asked
        store.setValue("UNPLUG_REMIN", "true");
        activity.findViewById(R.id.switch_enable_unplug_remind).performClick();
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("MODE", 0));

        Intent lock = click(R.id.fl_screen_lock);
        assertEquals(DeviceAdminActivity.class.getName(), lock.getComponent().getClassName());
        // The screen-lock row opens the admin screen with KILL false; the default of true makes a
        // missing extra fail.
        assertFalse(lock.getBooleanExtra("KILL", true));
        activity.findViewById(R.id.switch_enable_screen_lock).performClick();
        assertEquals(DeviceAdminActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // with the admin on, the switch turns it off
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, MyAdminReceiver.class);
        // Makes the receiver an active admin so that, after a resume, the switch shows on and a
        // click removes the admin.
        shadowOf(policy).setActiveAdmin(admin);
        controller.pause().resume();
        assertTrue(checked(R.id.switch_enable_screen_lock));
        activity.findViewById(R.id.switch_enable_screen_lock).performClick();
        assertFalse(policy.isAdminActive(admin));
    }

    @Test
    public void theOtherRowsOpenTheirScreensAndBackReturnsOk() {
        start();
        Object[][] screens = {{R.id.fl_fast_charge, FastChargeSettingActivity.class}, {R.id.fl_save_mode, SaveModeSettingActivity.class},
                {R.id.fl_app_ignore, IgnoreAppActivity.class}};
        for (Object[] screen : screens) {
            assertEquals(((Class<?>) screen[1]).getName(), click((Integer) screen[0]).getComponent().getClassName());
        }
        // Rate opens the store page by its data URI. Share, more apps and help are checked only by
        // action.
        assertEquals("https://play.google.com/store/apps/details?id=mr.battery.dr", click(R.id.fl_rate_us).getDataString());
        assertEquals(Intent.ACTION_SEND, click(R.id.fl_share).getAction());
        assertEquals(Intent.ACTION_VIEW, click(R.id.fl_more_app).getAction());
        assertEquals(Intent.ACTION_SENDTO, click(R.id.fl_help).getAction());

        click(R.id.fl_button_widget);
        assertEquals(activity.getString(R.string.widget_dialog_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Going back finishes the screen with RESULT_OK.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void theWidgetDialogShowsOnceOnTheFirstVisit() {
        // With FIRST_SHOW "true" the dialog appears and the flag becomes "false". After the
        // recorded dialogs are reset, a second start shows none.
        store.setValue("FIRST_SHOW", "true");
        start();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("false", store.getValue("FIRST_SHOW"));
        ShadowAlertDialog.reset();
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void getProGoesToTheStoreWhichSellsNothingHere() {
        // ActivityQC is built and set up first, before the settings screen starts.
        Robolectric.buildActivity(ActivityQC.class).setup();
        start();
        click(R.id.fl_get_pro);
        // The click marks the in-app screen as shown, but with nothing bought, the row is still
        // visible after a resume.
        assertTrue(PurchaseManager.isInAppShown(app));
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fl_get_pro).getVisibility());

        // bought (only a test can say so): the row goes
        BillingService.setPurchased(PurchaseManager.PRO, true);
        try {
            controller.pause().resume();
            assertEquals(View.GONE, activity.findViewById(R.id.fl_get_pro).getVisibility());
        } finally {
            BillingService.setPurchased(PurchaseManager.PRO, false);
        }
    }
}
