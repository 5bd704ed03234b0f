/*
 * Tests the receiver behind the widgets' and notification bar's action broadcasts. Actions are
 * sent implicitly, so they reach the receiver the way real sends do. ShadowRunningApps fakes the
 * list of running packages, and ShadowWidgetManager supplies the provider-wide widget update. The
 * tests cover four cases: the RAM boost sparing whitelisted apps; the screen-timeout cycle, which
 * depends on the write-settings permission; the screen lock, which depends on device admin; and
 * the actions that open a screen and dismiss a pending reminder notification.
 */
package mr.battery.dr.widget;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import mr.battery.dr.ActivityQC;
import mr.battery.dr.activity.BatterySaverActivity;
import mr.battery.dr.activity.CleanJunkActivity;
import mr.battery.dr.activity.CleanRAMActivity;
import mr.battery.dr.activity.CoolDownCPUActivity;
import mr.battery.dr.activity.DeviceAdminActivity;
import mr.battery.dr.activity.FastChargeActivity;
import mr.battery.dr.activity.ShadowRunningApps;
import mr.battery.dr.storage.PreferenceStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowRunningApps.class, ShadowWidgetManager.class})
public class MyBroadcastRAMBoostReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends the action as the widgets and the notification bar do; the manifest routes it. */
    private void send(String action) {
        // An action-only intent is delivered by matching manifest filters. Idling the looper
        // completes onReceive before the test checks anything.
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void boostStopsTheAppsOutsideTheWhitelistAndToastsTheMemoryFreed() {
        PreferenceStore store = new PreferenceStore(app);
        // Only "com.kept" is whitelisted. The app's own package still survives the boost below, so
        // the receiver spares itself, and of the three running packages only "com.other" is
        // stopped.
        store.addPackage("com.kept");
        store.close();
        ShadowRunningApps.run(app, "com.other", "com.kept", "mr.battery.dr");

        send("COM_BOOTS_RAM");

        assertEquals(Arrays.asList("com.kept", "mr.battery.dr"), ShadowRunningApps.running(app));
        // The toast text is compared literally, so both its wording and the figure reported
        // through ShadowRunningApps for the one stopped app must match.
        assertEquals("Freed 50MB", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeoutCyclesTheScreenTimeoutOnceTheAppMayWriteSettings() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies WRITE_SETTINGS. The receiver must then leave the timeout alone and
        // send the user to the system's write-settings screen instead.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 15000);
        send("POWER_DOCTOR_TIME_OUT");
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertEquals(15000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Each press moves to the next step, and 600000 wraps back to 15000. The start value of
        // 1800000 is not a step, so the first press already gives 15000. The seven presses
        // therefore run 15000, 30000 … 600000, and back to 15000.
        int[] cycle = {15000, 30000, 60000, 120000, 300000, 600000, 15000};
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1800000);
        for (int timeout : cycle) {
            send("POWER_DOCTOR_TIME_OUT");
            assertEquals(timeout, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        }
        // After a change the receiver broadcasts a notification update. The last one must carry
        // mode 0, while -1 stands for a missing extra.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent update = sent.get(sent.size() - 1);
        assertEquals("POWER_DOCTOR_NOTIFICATION_UPDATE", update.getAction());
        assertEquals(0, update.getIntExtra("POWER_DOCTOR_NOTIFICATION_UPDATE_MODE", -1));
    }

    @Test
    public void lockScreenLocksWithTheAdminOnAndOtherwiseAsksForIt() {
        // With no active admin the receiver cannot lock the screen, so it opens
        // DeviceAdminActivity and the keyguard stays unlocked.
        send("POWER_DOCTOR_LOCK_SCREEN");
        assertEquals(DeviceAdminActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        assertFalse(keyguard.isKeyguardLocked());

        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Once MyAdminReceiver is the active admin, a lock request locks the keyguard directly.
        // getNextStartedActivity has already consumed the earlier DeviceAdminActivity start, so
        // null shows that no new activity was opened.
        shadowOf(policy).setActiveAdmin(new ComponentName(app, MyAdminReceiver.class));
        send("POWER_DOCTOR_LOCK_SCREEN");
        assertTrue(keyguard.isKeyguardLocked());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theOtherActionsOpenTheirScreensAndClearTheirReminder() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each row holds an action, the activity it must open and the reminder notification id it
        // must cancel, with 0 meaning no reminder. Id 109 is shared by three actions.
        Object[][] actions = {{"CLEAN_RAM", CleanRAMActivity.class, 0}, {"FAST_CHARGE", FastChargeActivity.class, 109},
                {"SAVE_BATTERY", BatterySaverActivity.class, 109}, {"BATTERY_FULL", ActivityQC.class, 109},
                {"MEMORY_HIGHT", CleanRAMActivity.class, 107}, {"POWER_DOCTOR_CLEAN_RAM", CleanRAMActivity.class, 0},
                {"POWER_DOCTOR_CLEAN_JUNK", CleanJunkActivity.class, 0}, {"POWER_DOCTOR_COOL_DOWN", CoolDownCPUActivity.class, 0}};
        for (Object[] action : actions) {
            int reminder = (Integer) action[2];
            if (reminder != 0) {
                // The reminder is posted before the send so that the check below can see it
                // removed.
                notifications.notify(reminder, new Notification());
            }
            send((String) action[0]);
            // Popping the started activity keeps each row's check to the start caused by its own
            // action.
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(((Class<?>) action[1]).getName(), started.getComponent().getClassName());
            // An activity started from a receiver's non-activity context needs
            // FLAG_ACTIVITY_NEW_TASK.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            if (reminder != 0) {
                assertNull(shadowOf(notifications).getNotification(reminder));
            }
        }
    }
}
