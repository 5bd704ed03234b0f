/*
 * A single Robolectric test runs CoolDownCPUActivity over a fake process list. It checks that
 * unprotected processes stop, that the device_cool text and the done button appear, and that done
 * finishes with RESULT_OK.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRunningApps.class)
public class CoolDownCPUActivityTest {

    @Test
    public void stopsTheAppsNotProtectedThenShowsTheDoneButton() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceStore store = new PreferenceStore(app);
        store.addPackage("com.kept");
        store.close();
        // com.kept:sync is a sub-process of the whitelisted com.kept, and the test expects it to
        // survive along with the app's own process, while both com.other processes are stopped.
        ShadowRunningApps.run(app, "com.other", "com.other:remote", "com.kept:sync", "mr.battery.dr");

        // as the main screen's CPU card starts it
        Intent intent = new Intent(app, CoolDownCPUActivity.class).putExtra("KILL", false);
        CoolDownCPUActivity activity = Robolectric.buildActivity(CoolDownCPUActivity.class, intent).setup().get();
        // Advances the main looper clock by two seconds, so messages posted with a delay up to
        // that long also run; a plain idle would run only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(Arrays.asList("com.kept:sync", "mr.battery.dr"), ShadowRunningApps.running(app));
        assertEquals(activity.getString(R.string.device_cool), ((TextView) activity.findViewById(R.id.tv_cpu_cool_down_info)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_btn_done).getVisibility());
        activity.findViewById(R.id.ll_btn_done).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
