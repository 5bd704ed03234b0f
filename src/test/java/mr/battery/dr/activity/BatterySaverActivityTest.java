/*
 * Checks the battery saver screen under Robolectric. The first test checks that its tab host and
 * view pager have two pages, save mode and schedule, and that they stay in step in both
 * directions. The second test checks that the back icon finishes the screen with RESULT_OK.
 * ShadowResultAtFinish replaces the activity's finish only for the second test. It records the
 * result code at the moment finish runs, so the test sees the code as it stood then.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import mr.battery.dr.R;
import mr.battery.dr.materialtab.MaterialTabHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatterySaverActivityTest {

    @Test
    public void opensOnTwoTabsKeptInStepWithThePager() {
        BatterySaverActivity saver = Robolectric.buildActivity(BatterySaverActivity.class).setup().get();
        // Runs anything posted to the main looper during setup before the tabs and pager are read.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialTabHost tabs = (MaterialTabHost) saver.findViewById(R.id.tab_host);
        ViewPager pager = (ViewPager) saver.findViewById(R.id.pager);
        TabWidget strip = tabs.getTabWidget();

        assertEquals(2, strip.getTabCount());
        assertEquals(saver.getString(R.string.save_mode), ((TextView) strip.getChildTabViewAt(0).findViewById(R.id.tv_title_tab)).getText().toString());
        assertEquals(saver.getString(R.string.smart_mode), ((TextView) strip.getChildTabViewAt(1).findViewById(R.id.tv_title_tab)).getText().toString());
        // Asking the adapter for each position shows which fragment backs it: save mode at 0,
        // schedule at 1.
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof SaveModeFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof ScheduleFragment);

        // Clicking a tab moves the pager, and moving the pager moves the current tab.
        strip.getChildTabViewAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getCurrentTab());
    }

    /** As on a phone, the caller receives the result that stands when the activity finishes. */
    @Implements(BatterySaverActivity.class)
    public static class ShadowResultAtFinish extends ShadowActivity {
        /**
         * A boxed Integer, so null means finish never ran.
         */
        Integer result;

        @Implementation
        protected void finish() {
            // The code is read before super.finish, so it is the result in force when the screen
            // finishes.
            result = getResultCode();
            super.finish();
        }
    }

    @Test
    @Config(shadows = ShadowResultAtFinish.class)
    public void backHandsTheCallerOk() {
        BatterySaverActivity saver = Robolectric.buildActivity(BatterySaverActivity.class).setup().get();

        saver.findViewById(R.id.icon_back).performClick();

        assertTrue(saver.isFinishing());
        assertEquals(Integer.valueOf(Activity.RESULT_OK), ((ShadowResultAtFinish) Shadow.extract(saver)).result);
    }
}
