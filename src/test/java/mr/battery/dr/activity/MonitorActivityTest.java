/*
 * Robolectric tests drive MonitorActivity, which shows running apps with their memory on one tab
 * and installed apps with their size on another, grouped into user and system apps. Setup fakes
 * four running processes and installs three apps through the static install helper, which
 * IgnoreAppActivityTest reuses. It then builds the screen and lets a second of looper time pass so
 * both lists fill. Tests find rows by their label, act on them, play back what the system returns
 * with receiveResult and idle again so the lists refresh. Every test uses a fixed 480 by 800 dp
 * screen, because the row helpers read the views laid out on it.
 */
package mr.battery.dr.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import mr.battery.dr.R;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp", shadows = ShadowRunningApps.class)
public class MonitorActivityTest {

    /** Installs an app of 5 MB (3 code, 1 data, 1 cache), version 2.0, installed on 15 Mar 2020. */
    static void install(String packageName, String label, boolean system) {
        // The package is registered twice: installPackage makes it an installed app, and
        // addPackage with stats supplies the sizes that a size query returns.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "2.0";
        info.firstInstallTime = new GregorianCalendar(2020, Calendar.MARCH, 15, 12, 0).getTimeInMillis();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM decides whether the app is listed under System app or User app.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        PackageStats stats = new PackageStats(packageName);
        // 3 << 20 bytes is 3 MB, so code 3 plus data 1 plus cache 1 gives the 5 MB that the size
        // column shows.
        stats.codeSize = 3 << 20;
        stats.dataSize = 1 << 20;
        stats.cacheSize = 1 << 20;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        packages.addPackage(info, stats);
    }

    /** The text of each row of a list on screen: its label, and its size or memory. */
    private static List<String> rows(ViewGroup list, int detail) {
        // Children without a tv_label, such as group headers, are skipped, so only app rows are
        // listed.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.tv_label);
            if (label != null) {
                rows.add(label.getText() + " " + ((TextView) list.getChildAt(i).findViewById(detail)).getText());
            }
        }
        return rows;
    }

    private static View row(ViewGroup list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_label);
            if (text != null && text.getText().toString().equals(label)) return list.getChildAt(i);
        }
        // A missing label fails the test, and the error names the label that was sought.
        throw new AssertionError(label);
    }

    private MonitorActivity activity;

    @Before
    public void setUp() {
        // Game runs two processes and Mail one, and the app's own process runs too.
        ShadowRunningApps.run(RuntimeEnvironment.getApplication(), "com.mail", "com.game", "com.game:remote", "mr.battery.dr");
        install("com.game", "Game", false);
        install("com.mail", "Mail", false);
        install("com.android.phone", "Phone", true);
        activity = Robolectric.buildActivity(MonitorActivity.class).setup().get();
        idle();
    }

    private void idle() {
        // A second of looper time, so delayed work runs before each check as well as work that is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theTabsAndThePagerMoveTogether() {
        TabHost tabs = activity.findViewById(R.id.tab_host);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(2, tabs.getTabWidget().getTabCount());
        // Tapping a tab turns the pager, and turning the pager selects the tab.
        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        assertEquals(0, tabs.getCurrentTab());
    }

    @Test
    public void listsTheRunningAppsWithTheirMemoryAndFollowsTheOneStopped() {
        ViewGroup list = activity.findViewById(R.id.list_view);
        // Game shows 20 MB, twice Mail's 10 MB, matching its two processes against Mail's one; the
        // app's own process is not listed.
        assertEquals(Arrays.asList("Game 20 MB", "Mail 10 MB"), rows(list, R.id.tv_memory));

        row(list, "Game").performClick();
        ShadowActivity.IntentForResult appPage = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appPage.intent.getAction());
        assertEquals(Uri.parse("package:com.game"), appPage.intent.getData());
        // The details page opens for a result with request code 4, and the answer to that request
        // brings the refreshed list checked below.
        assertEquals(4, appPage.requestCode);

        // the user stops it there and comes back
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses("com.game");
        shadowOf(activity).receiveResult(appPage.intent, android.app.Activity.RESULT_OK, null);
        idle();
        // After the refresh Game shows 0 KB and its check is off, while Mail keeps its memory and
        // its check.
        assertEquals(Arrays.asList("Game 0 KB", "Mail 10 MB"), rows(list, R.id.tv_memory));
        assertEquals(R.drawable.check_off, checkOf(row(list, "Game")));
        assertEquals(R.drawable.check_on, checkOf(row(list, "Mail")));
    }

    private static int checkOf(View row) {
        // Returns the drawable resource that the check image was created from, read through the
        // shadow.
        return shadowOf(((ImageView) row.findViewById(R.id.img_check)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheInstalledAppsAndActsOnThemFromTheirDetails() {
        ViewGroup list = activity.findViewById(R.id.expandableListView);
        // The app itself is installed without stats, so it shows 0 KB among the user apps.
        assertEquals(Arrays.asList("Battery Doctor 0 KB", "Game 5 MB", "Mail 5 MB", "Phone 5 MB"), rows(list, R.id.tv_size));
        // Child 0 heads the three user apps and child 4 heads the single system app, so headers
        // and rows share one list of children.
        assertEquals("User app (3)", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("System app (1)", ((TextView) list.getChildAt(4)).getText().toString());

        row(list, "Game").performClick();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Game", shadowOf(details).getTitle().toString());
        assertTrue(shadowOf(details).getMessage().toString().startsWith("Version: 2.0\nInstalled: 15 Mar 2020\nSize: 5 MB"));
        // On a user app the positive button starts the delete prompt for a result.
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult uninstall = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, uninstall.intent.getAction());
        assertEquals(Uri.parse("package:com.game"), uninstall.intent.getData());

        // the user confirms: the app leaves the list
        shadowOf(activity.getPackageManager()).deletePackage("com.game");
        shadowOf(activity).receiveResult(uninstall.intent, android.app.Activity.RESULT_OK, null);
        idle();
        assertEquals(Arrays.asList("Battery Doctor 0 KB", "Mail 5 MB", "Phone 5 MB"), rows(list, R.id.tv_size));

        // On the system app Phone the same button opens its details page instead of a delete
        // prompt, and starts it without a result.
        row(list, "Phone").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.android.phone"), settings.getData());
    }

    /** Android 8 and later answer the hidden size call of an app of this target without sizes. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class ShadowNoSizes extends ShadowApplicationPackageManager {
        /**
         * Answers every size request with null stats and success set to false.
         */
        @Override
        protected void getPackageSizeInfoAsUser(String packageName, int userId, Object observer) {
            // The observer is a binder interface whose callback declares RemoteException, so the
            // call has to catch it.
            try {
                ((IPackageStatsObserver) observer).onGetStatsCompleted(null, false);
            } catch (RemoteException ignored) {
            }
        }
    }

    @Test
    @Config(shadows = ShadowNoSizes.class)
    public void listsTheInstalledAppsWhenTheSystemGivesNoSizes() {
        ViewGroup list = activity.findViewById(R.id.expandableListView);
        // Every app falls back to 0 KB, not only the app itself.
        assertEquals(Arrays.asList("Battery Doctor 0 KB", "Game 0 KB", "Mail 0 KB", "Phone 0 KB"), rows(list, R.id.tv_size));
    }

    @Test
    public void actsOnTheInstalledAppsOfAScreenRecreated() {
        // recreate destroys and rebuilds the screen, so this test checks that the details dialog
        // of the new screen still targets the right package.
        activity = Robolectric.buildActivity(MonitorActivity.class).setup().recreate().get();
        idle();
        row((ViewGroup) activity.findViewById(R.id.expandableListView), "Game").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("package:com.game"), shadowOf(activity).getNextStartedActivityForResult().intent.getData());
    }
}
