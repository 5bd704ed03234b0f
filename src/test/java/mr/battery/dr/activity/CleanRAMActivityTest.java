/*
 * Robolectric tests run CleanRAMActivity against a fake process list from ShadowRunningApps. They
 * check which processes are left, the text on tv_ram_info, the result the done button sets, and
 * whether the app's own process is killed on destroy. Each test seeds its state first, the
 * whitelist through PreferenceStore and the processes through ShadowRunningApps.run, and only then
 * starts the activity.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

import java.util.Arrays;

import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRunningApps.class)
public class CleanRAMActivityTest {

    /**
     * Takes the activity up to its resumed state, then drains the main looper so work posted
     * during startup has run before any assertion. It returns the controller so a test can later
     * pause, stop and destroy the same instance.
     */
    private ActivityController<CleanRAMActivity> start(Intent intent) {
        ActivityController<CleanRAMActivity> controller = Robolectric.buildActivity(CleanRAMActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void stopsTheAppsNotInTheWhitelistAndShowsTheMemoryFreed() {
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication());
        store.addPackage("com.kept");
        store.close();
        // Four processes: two belong to com.other, one is the whitelisted com.kept and one is a
        // process of the app itself.
        ShadowRunningApps.run(RuntimeEnvironment.getApplication(), "com.other", "com.other:sync", "com.kept", "mr.battery.dr:monitor");

        // as the main screen's RAM card starts it
        CleanRAMActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), CleanRAMActivity.class).putExtra("KILL", false)).get();

        // Both com.other processes are gone, its :sync sub-process included, while com.kept and
        // the app's own process stay.
        assertEquals(Arrays.asList("com.kept", "mr.battery.dr:monitor"), ShadowRunningApps.running(activity));
        assertEquals("Freed " + ShadowRunningApps.FREED_MB + " MB", ((TextView) activity.findViewById(R.id.tv_ram_info)).getText().toString());
        activity.findViewById(R.id.ll_btn_done).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void nothingToFreeSaysSoAndTheProcessEndsOnlyWithoutKillFalse() {
        // Only the app's own process runs, so there is nothing to stop.
        ShadowRunningApps.run(RuntimeEnvironment.getApplication(), "mr.battery.dr");

        // as the notification receiver starts it: no extras
        ActivityController<CleanRAMActivity> fromReceiver = start(new Intent(RuntimeEnvironment.getApplication(), CleanRAMActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        TextView info = fromReceiver.get().findViewById(R.id.tv_ram_info);
        assertEquals(fromReceiver.get().getString(R.string.phone_boosted), info.getText().toString());
        assertEquals(View.VISIBLE, fromReceiver.get().findViewById(R.id.ll_btn_done).getVisibility());
        fromReceiver.pause().stop().destroy();
        // Without the KILL extra, destroying the screen kills this process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The record of killed processes is cleared so the check below cannot see the kill from
        // the first screen.
        ShadowProcess.clearKilledProcesses();
        start(new Intent(RuntimeEnvironment.getApplication(), CleanRAMActivity.class).putExtra("KILL", false)).pause().stop().destroy();
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
