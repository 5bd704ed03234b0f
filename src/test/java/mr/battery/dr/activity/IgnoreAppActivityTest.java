/*
 * Robolectric tests drive IgnoreAppActivity, which lists the apps the cleaners leave alone and
 * adds more from a second list that has a search box. Setup installs two user apps and one system
 * app, runs AsyncTask work inline and drains the main looper so both lists are loaded before a
 * test starts. The ignore helper walks the add path, and the last test checks that
 * CleanRAMActivity honours the result.
 */
package mr.battery.dr.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mr.battery.dr.R;
import mr.battery.dr.schedule.AppItem;
import mr.battery.dr.storage.PreferenceStore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRunningApps.class)
public class IgnoreAppActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private IgnoreAppActivity activity;

    @Before
    public void setUp() {
        MonitorActivityTest.install("com.game", "Game", false);
        MonitorActivityTest.install("com.mail", "Mail", false);
        MonitorActivityTest.install("com.android.phone", "Phone", true);
        // Runs each AsyncTask body on the calling thread, so loading ends inside setup instead of
        // waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(IgnoreAppActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the labels from the adapter items rather than from views, so rows that are not laid
     * out on screen still count.
     */
    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((AppItem) list.getAdapter().getItem(i)).getLabel().toString());
        }
        return labels;
    }

    /** Adds an app through the add screen, searching for it by part of its label. */
    private void ignore(String search) {
        activity.findViewById(R.id.btn_add).performClick();
        // Opens the add screen and then its search; "MA" finding Mail shows that the search
        // ignores case and leaves Game and Phone out.
        activity.findViewById(R.id.btn_search).performClick();
        ((EditText) activity.findViewById(R.id.edt_search)).setText(search);
        ListView apps = activity.findViewById(R.id.list_view_app);
        assertEquals(Collections.singletonList("Mail"), labels(apps));
        apps.performItemClick(null, 0, 0);
        // One back press closes the search the helper opened and the other closes the add screen,
        // going back to the ignored list.
        activity.onBackPressed();
        activity.onBackPressed();
    }

    @Test
    public void addsAppsFoundBySearchAndRemovesThem() {
        ListView ignored = activity.findViewById(R.id.list_view);
        // With nothing ignored yet, the empty-list text shows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_no_item).getVisibility());
        ignore("MA");
        PreferenceStore store = new PreferenceStore(app);
        // The whitelist holds the package name, not the label.
        assertEquals(Collections.singletonList("com.mail"), store.getWhitelist());
        assertEquals(View.VISIBLE, ignored.getVisibility());
        assertEquals(Collections.singletonList("Mail"), labels(ignored));
        // Reopening the add screen no longer offers an app that is already ignored.
        activity.findViewById(R.id.btn_add).performClick();
        assertFalse(labels((ListView) activity.findViewById(R.id.list_view_app)).contains("Mail"));
        activity.onBackPressed();

        // Tapping an ignored row removes it from both the whitelist and the list.
        ignored.performItemClick(null, 0, 0);
        assertTrue(store.getWhitelist().isEmpty());
        assertTrue(labels(ignored).isEmpty());
        store.close();
    }

    @Test
    public void addingWhileTheIgnoredListIsSearchedOffersTheAppsNotIgnored() {
        ignore("mai");
        activity.findViewById(R.id.btn_search).performClick();
        ((EditText) activity.findViewById(R.id.edt_search)).setText("ma");
        // The ignored list is still filtered by "ma" when the add screen opens, yet the add
        // screen's own search for "g" finds Game, which is not ignored.
        activity.findViewById(R.id.btn_add).performClick();
        activity.findViewById(R.id.btn_search).performClick();
        ((EditText) activity.findViewById(R.id.edt_search)).setText("g");
        assertEquals(Collections.singletonList("Game"), labels((ListView) activity.findViewById(R.id.list_view_app)));
    }

    @Test
    public void theCleanersSpareTheAppsIgnored() {
        ignore("mai");
        // Mail is ignored and Game is not, so the cleaner is expected to stop only Game.
        ShadowRunningApps.run(app, "com.mail", "com.game");
        Robolectric.buildActivity(CleanRAMActivity.class, new Intent(app, CleanRAMActivity.class).putExtra("KILL", false)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("com.mail"), ShadowRunningApps.running(app));
    }
}
