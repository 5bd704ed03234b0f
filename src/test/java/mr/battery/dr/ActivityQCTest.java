/*
 * Drives ActivityQC under Robolectric to check its drawer and its exit handling. start() builds a
 * fresh activity and drains the main looper. find() and open() locate a drawer entry by its
 * visible text, click the row that holds that text, and read back the Intent the click started.
 * Each test begins with the what's-new flag at "true", so that panel stays closed and back presses
 * reach the exit logic.
 */
package mr.battery.dr;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import mr.battery.dr.activity.BatteryInfoActivity;
import mr.battery.dr.activity.BatterySaverActivity;
import mr.battery.dr.activity.CleanJunkActivity;
import mr.battery.dr.activity.CoolDownCPUActivity;
import mr.battery.dr.activity.DeviceAdminActivity;
import mr.battery.dr.activity.MonitorActivity;
import mr.battery.dr.activity.PolicyView;
import mr.battery.dr.activity.SettingActivity;
import mr.battery.dr.storage.PreferenceStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityQCTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Values are written before start(), so the activity reads them when it is created; the store
     * is closed after each test.
     */
    private final PreferenceStore store = new PreferenceStore(app);
    private ActivityQC activity;

    @After
    public void tearDown() {
        store.close();
    }

    @Before
    public void setUp() {
        // With "NULL" the what's-new panel opens and a back press only hides it, as
        // MainFragmentTest shows; "true" keeps it closed so onBackPressed here leads to the toast
        // or the reminder.
        store.setValue("NEW_VALUE_7", "true");
    }

    private void start() {
        // setup() runs create, start, resume and visible; the idle then runs whatever those steps
        // posted, so the screen has settled before a test touches it.
        activity = Robolectric.buildActivity(ActivityQC.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view showing this text. */
    private static View find(View view, String text) {
        // Depth-first search that returns the first TextView whose text equals the string exactly,
        // or null when nothing under this view matches; a null from one child lets the loop go on
        // to its siblings.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the drawer entry of this title and returns what it started. */
    private Intent open(int title) {
        ((View) find(activity.getWindow().getDecorView(), activity.getString(title)).getParent()).performClick();
        // The click goes to the parent of the matched text, the entry's row.
        // getNextStartedActivity pops the Intent, so each call sees only what this tap started,
        // and null if it started nothing.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theMenuButtonOpensTheDrawerAndEachEntryOpensItsScreen() {
        start();
        // The content view's first child is taken as the DrawerLayout, so the test can step its
        // animation by hand.
        DrawerLayout drawer = (DrawerLayout) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        activity.findViewById(R.id.btn_menu).performClick();
        // the drawer slides in over the frames that draw it
        for (int frame = 0; frame < 60; frame++) {
            // computeScroll advances the drawer's settling, and the idle moves the looper clock
            // one 16 ms frame; 60 frames, about 0.96 s, let the drawer finish opening before
            // isDrawerOpen is checked.
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertNotNull(find(drawer, "Saving mode"));

        // Each row pairs an entry's title string with the activity class its tap must start; the
        // started Intent's component class name is compared.
        Object[][] screens = {{R.string.saving_mode, BatterySaverActivity.class}, {R.string.clean_up, CleanJunkActivity.class},
                {R.string.device_cooler, CoolDownCPUActivity.class}, {R.string.bt_main_AppManager, MonitorActivity.class},
                {R.string.device_info, BatteryInfoActivity.class}, {R.string.action_settings, SettingActivity.class},
                {R.string.uninstall, DeviceAdminActivity.class}, {R.string.about_us_privacy_policy, PolicyView.class}};
        for (Object[] screen : screens) {
            Intent started = open((Integer) screen[0]);
            assertEquals(((Class<?>) screen[1]).getName(), started.getComponent().getClassName());
        }
        // these come back to the drawer: the process is not ended when they close
        for (int kept : new int[]{R.string.clean_up, R.string.device_cooler, R.string.uninstall}) {
            // The default true makes a missing KILL extra fail, so each of these taps must put
            // KILL=false on its Intent.
            assertFalse(open(kept).getBooleanExtra("KILL", true));
        }
        // The default false means the UNINSTALL extra must be present and true.
        assertTrue(open(R.string.uninstall).getBooleanExtra("UNINSTALL", false));
        // The loop variable store hides the PreferenceStore field inside this loop. These two
        // entries open a web page with ACTION_VIEW rather than a screen of the app, and only the
        // developer-page prefix is checked.
        for (int store : new int[]{R.string.more_app, R.string.battery_doctor_studio}) {
            Intent started = open(store);
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertTrue(started.getDataString().startsWith("https://play.google.com/store/apps/developer"));
        }
    }

    @Test
    public void backOnceShowsTheToastAndTwiceWithinASecondExits() throws InterruptedException {
        start();
        // The first press only shows the toast and leaves the activity open.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_once_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // the wall clock, which Robolectric leaves running
        Thread.sleep(1100);
        // After 1.1 s, past the one-second window, this press counts as a new first press: a
        // second toast and no finish. The press right after it falls inside the window and
        // finishes.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withTheReminderOnAndANetworkBackAsksFirst() {
        // Reminder level "1" makes back ask with a dialog while a network is up; Robolectric's
        // ConnectivityManager reports an active network by default.
        store.setValue("TEMP_REMINDER_LEVEL", "1");
        start();
        activity.onBackPressed();
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_message), shadowOf(reminder).getMessage().toString());
        assertFalse(activity.isFinishing());
        // The positive button confirms the exit; the idle runs the work the click posted before
        // isFinishing is read.
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // offline: the toast, as without the reminder
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network on the shadow, a fresh activity with the same reminder level
        // shows the toast instead and stays open.
        start();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_once_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
