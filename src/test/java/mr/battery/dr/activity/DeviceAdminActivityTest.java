/*
 * Robolectric tests drive DeviceAdminActivity against ShadowDevicePolicyManager. One test grants
 * and then revokes the admin for MyAdminReceiver; the other opens the screen with the UNINSTALL
 * extra. The admin is marked active through the shadow, and the system's answer to a request is
 * played back with receiveResult.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDevicePolicyManager;

import mr.battery.dr.R;
import mr.battery.dr.widget.MyAdminReceiver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminActivityTest {

    /**
     * JUnit builds a new test instance for each test, so these fields are taken from the
     * application Robolectric prepares for that test.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ComponentName admin = new ComponentName(app, MyAdminReceiver.class);
    private final DevicePolicyManager manager = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ShadowDevicePolicyManager policy = shadowOf(manager);

    /**
     * Puts KILL set to false on every intent; CleanRAMActivityTest shows that this extra keeps a
     * screen from killing the process when it is destroyed.
     */
    private DeviceAdminActivity open(Intent intent) {
        return Robolectric.buildActivity(DeviceAdminActivity.class, intent.putExtra("KILL", false)).setup().get();
    }

    @Test
    public void promptsForAdminThenTurnsItOff() {
        DeviceAdminActivity activity = open(new Intent(app, DeviceAdminActivity.class));
        assertTrue(activity.findViewById(R.id.tv_lock_screen).getTop() >= activity.findViewById(R.id.tv_title_content).getBottom());
        // Opening the screen without an active admin asks the system to add one, naming this app's
        // MyAdminReceiver component.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, prompt.intent.getAction());
        assertEquals(admin, prompt.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

        // Granting is replayed in this order: the admin is made active first, and only then does
        // the OK result arrive.
        policy.setActiveAdmin(admin);
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        SwitchButton lockSwitch = activity.findViewById(R.id.switch_enable_lock_screen);
        assertTrue(lockSwitch.isChecked());
        assertEquals(app.getString(R.string.enable), ((TextView) activity.findViewById(R.id.tv_lock_screen)).getText().toString());

        // Tapping the setting row removes the admin and sets the switch and label back to
        // disabled.
        activity.findViewById(R.id.setting_lock_screen).performClick();
        assertFalse(manager.isAdminActive(admin));
        assertFalse(lockSwitch.isChecked());
        assertEquals(app.getString(R.string.disable), ((TextView) activity.findViewById(R.id.tv_lock_screen)).getText().toString());
    }

    @Test
    public void uninstallRemovesAdminAndOpensTheUninstallPrompt() {
        policy.setActiveAdmin(admin);
        DeviceAdminActivity activity = open(new Intent(app, DeviceAdminActivity.class).putExtra("UNINSTALL", true));

        // With UNINSTALL set, the admin is removed and the delete prompt for this package is
        // started.
        assertFalse(manager.isAdminActive(admin));
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:" + app.getPackageName(), uninstall.getDataString());
    }
}
