/*
 * Follows the app from its launcher entry through the splash screen's fades to ActivityQC, then
 * checks what ActivityQC starts and shows when built from the Intent the splash sent.
 */
package mr.battery.dr;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mr.battery.dr.myservice.MyService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivitySplishTest {

    @Test
    public void theLauncherFadesInAndHandsOverToTheDrawerWithTheMainScreenAndStartsTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher Intent comes from the package manager, so the check covers the manifest's
        // launcher entry rather than a class the test chose.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ActivitySplish.class.getName(), launch.getComponent().getClassName());

        // the layout hides the icon, the name and the line; each fade shows one and starts the next
        // (Robolectric runs view animations to their end at once)
        ActivitySplish splash = Robolectric.buildActivity(ActivitySplish.class, launch).setup().get();
        for (int id : new int[]{R.id.icon_app, R.id.app_name, R.id.tv_app_content}) {
            assertEquals(View.VISIBLE, splash.findViewById(id).getVisibility());
        }
        // Pops the Intent the splash started after its last fade; the splash must also be
        // finishing.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityQC.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from that same Intent; creating it must start MyService, read off the application
        // shadow.
        ActivityQC main = Robolectric.buildActivity(ActivityQC.class, next).setup().get();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // mainFragment is a field of ActivityQC. The fragment must be resumed, held by the support
        // fragment manager and shown, and the action bar must be titled battery_doctor.
        MainFragment fragment = main.mainFragment;
        assertTrue(fragment.isResumed());
        assertTrue(main.getSupportFragmentManager().getFragments().contains(fragment));
        assertTrue(fragment.getView().isShown());
        assertEquals(main.getString(R.string.battery_doctor), main.getSupportActionBar().getTitle());
    }
}
