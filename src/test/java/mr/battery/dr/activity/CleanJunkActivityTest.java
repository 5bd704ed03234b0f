/*
 * Tests the junk cleaner under Robolectric against real files written under external storage.
 * Before each test, another package labelled "Other" is installed. Then files that are expected to
 * stay (a photo, app data and an obb apk) are written beside the junk: two apks, a download, a tmp
 * file, an ad cache file and an app cache file. Each test opens the screen with KILL false and
 * waits until the scan has put the result list in place. It then lays out that list so its rows
 * exist, clicks rows, check boxes or the clean button, and checks which files remain and what the
 * labels read.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import mr.battery.dr.R;
import mr.battery.dr.junk.ResultFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CleanJunkActivityTest {

    private final File storage = Environment.getExternalStorageDirectory();
    private File apk, apkInDownload, download, temp, adCache, appCache, appData, photo;

    /**
     * Writes a zero-filled file of the given size and creates its folders. Sizes are multiples of
     * 256 bytes, so the KB labels come out exact: 256 bytes is "0.25 KB".
     */
    private File file(String path, int bytes) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    @Before
    public void files() throws IOException {
        // Installing this package lets its cache under Android/data be listed under its label
        // "Other".
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.name = "Other";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);

        photo = file("DCIM/photo.jpg", 5000);
        appData = file("Android/data/com.example.other/files/keep.dat", 100);
        // This apk is not counted in the APK group, whose 5 KB is only game.apk and tool.apk (3072
        // + 2048 bytes).
        file("Android/obb/com.example.other/main.obb.apk", 100);
        apk = file("Games/game.apk", 3072);
        apkInDownload = file("Download/tool.apk", 2048);
        download = file("Download/movie.mp4", 4096);
        temp = file("Documents/draft.tmp", 1024);
        adCache = file("Music/.adcache/banner.img", 512);
        appCache = file("Android/data/com.example.other/cache/thumbs/t1", 256);
    }

    private ActivityController<CleanJunkActivity> open() {
        // The screen reads the KILL extra, so it is set to false here.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CleanJunkActivity.class).putExtra("KILL", false);
        return Robolectric.buildActivity(CleanJunkActivity.class, intent).setup();
    }

    private CleanJunkActivity openAndScan() throws InterruptedException {
        return scanned(open().get());
    }

    /** Waits for the scan's result list and lays it out. */
    private CleanJunkActivity scanned(CleanJunkActivity activity) throws InterruptedException {
        // Waits up to 2000 rounds of 10 ms for the result fragment to be set. The extra idle
        // afterwards runs whatever the swap posted.
        for (int i = 0; i < 2000 && activity.resultFragment == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        // The list only creates row views once it is measured and laid out; without this,
        // getChildCount is 0 and row finds nothing. The 2000-pixel height leaves room for all 11
        // rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return activity;
    }

    /** The row of the item with this name, in the laid-out result list. */
    private View row(CleanJunkActivity activity, String name) {
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Item rows carry tv_item_name; group rows carry tv_group_name instead.
            TextView title = list.getChildAt(i).findViewById(R.id.tv_item_name);
            if (title == null) {
                title = list.getChildAt(i).findViewById(R.id.tv_group_name);
            }
            if (title.getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private void clean(CleanJunkActivity activity) throws InterruptedException {
        activity.findViewById(R.id.btn_boost).performClick();
        // Each round advances the main looper by 100 ms of simulated time, for up to 3000 rounds,
        // until the done button shows.
        for (int i = 0; i < 3000 && activity.findViewById(R.id.ll_btn_done).getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void scanShowsEachCategoryAndEndsInTheGroupedList() throws InterruptedException {
        CleanJunkActivity activity = openAndScan();

        // The scan totals: 256 bytes of app cache, 3072 + 2048 of apks, 512 of ad cache, 4096 of
        // downloads and 1024 in the bin.
        assertEquals("0.25 KB", activity.scanFragment.getSystemCacheSizeView().getText().toString());
        assertEquals("5 KB", activity.scanFragment.getApkSizeView().getText().toString());
        assertEquals("0.5 KB", activity.scanFragment.getAdCacheSizeView().getText().toString());
        assertEquals("4 KB", activity.scanFragment.getDownloadSizeView().getText().toString());
        assertEquals("1 KB", activity.scanFragment.getBinSizeView().getText().toString());
        assertEquals(View.VISIBLE, activity.scanFragment.getBinImage().getVisibility());
        assertEquals(View.GONE, activity.scanFragment.getBinProgress().getVisibility());
        assertTrue(activity.findViewById(R.id.btn_boost).isClickable());

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.layout_detail) instanceof ResultFragment);
        // Once the result list takes over the detail container, the scan fragment is no longer
        // added.
        assertFalse(activity.scanFragment.isAdded());
        assertEquals("5 KB", text(row(activity, "APK"), R.id.tv_group_size));
        assertEquals("3 KB", text(row(activity, "game.apk"), R.id.tv_item_size));
        assertEquals("2 KB", text(row(activity, "tool.apk"), R.id.tv_item_size));
        assertEquals("4 KB", text(row(activity, "movie.mp4"), R.id.tv_item_size));
        // The ad cache is listed by its folder name, not by the file inside it.
        assertEquals("0.5 KB", text(row(activity, ".adcache"), R.id.tv_item_size));
        assertEquals("1 KB", text(row(activity, "draft.tmp"), R.id.tv_item_size));
        assertEquals("0.25 KB", text(row(activity, "Other"), R.id.tv_item_size));
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        // Five group rows plus six item rows: game.apk, tool.apk, movie.mp4, .adcache, draft.tmp
        // and Other.
        assertEquals(5 + 6, list.getCount());
    }

    @Test
    public void aRecreatedScreenScansAgainIntoTheGroupedList() throws InterruptedException {
        ActivityController<CleanJunkActivity> screen = open();
        scanned(screen.get());
        // recreate builds a new activity, which scans again before its list is read.
        CleanJunkActivity activity = scanned(screen.recreate().get());

        assertEquals("5 KB", text(row(activity, "APK"), R.id.tv_group_size));
        assertEquals(5 + 6, ((ExpandableListView) activity.findViewById(R.id.expandableListView)).getCount());
    }

    @Test
    public void tappingAnItemShowsItsNameAndSize() throws InterruptedException {
        CleanJunkActivity activity = openAndScan();
        row(activity, "movie.mp4").performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("movie.mp4", shadowOf(dialog).getTitle().toString());
        assertEquals("4 KB", text(dialog.getWindow().getDecorView(), R.id.tv_junk_size));
        RecyclerView paths = dialog.findViewById(R.id.rv_junk_paths);
        assertEquals(1, paths.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the single path row fills the width of its list.
        assertEquals(paths.getWidth(), paths.getChildAt(0).getWidth());
        assertEquals(download.getPath(), ResultFragment.selectedItems.get(0));
    }

    @Test
    public void cleanDeletesTheCheckedFilesAndReturnsMode11() throws InterruptedException {
        CleanJunkActivity activity = openAndScan();
        // Clicking an item's check box unchecks it, so movie.mp4 is kept. The cleaned total is 3 +
        // 2 + 1 + 0.5 + 0.25 = 6.75 KB.
        row(activity, "movie.mp4").findViewById(R.id.fl_item_check).performClick();
        clean(activity);

        assertFalse(apk.exists());
        assertFalse(apkInDownload.exists());
        assertFalse(temp.exists());
        assertFalse(adCache.getParentFile().exists());
        // The thumbs folder under the app cache is removed, while the cache folder above it stays.
        assertFalse(appCache.getParentFile().exists());
        assertTrue(appCache.getParentFile().getParentFile().exists());
        assertTrue(download.exists());
        assertTrue(appData.exists());
        assertTrue(photo.exists());
        assertEquals(activity.getString(R.string.cleaned) + " 6.75 KB", text(activity.getWindow().getDecorView(), R.id.tv_boost_complete_info));

        activity.findViewById(R.id.ll_btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The done button hands back RESULT_OK with RESULT_MODE 11 and finishes the screen.
        assertEquals(11, shadowOf(activity).getResultIntent().getIntExtra("RESULT_MODE", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUncheckedGroupKeepsAllItsFiles() throws InterruptedException {
        CleanJunkActivity activity = openAndScan();
        // Unchecking a group keeps every file in it, while the other groups are still cleaned.
        row(activity, "APK").findViewById(R.id.fl_group_check).performClick();
        row(activity, "system cache").findViewById(R.id.fl_group_check).performClick();
        clean(activity);

        assertTrue(apk.exists());
        assertTrue(apkInDownload.exists());
        assertTrue(appCache.exists());
        assertFalse(download.exists());
        assertFalse(temp.exists());
    }

    @Test
    public void withNothingToCleanTheListIsEmptyAndCleanDeletesNothing() throws InterruptedException {
        // With the junk gone, the list keeps its five group rows with no items. Cleaning then
        // reports 0 KB and leaves the empty .adcache folder in place.
        for (File junk : new File[]{apk, apkInDownload, download, temp, adCache, appCache}) {
            assertTrue(junk.delete());
        }
        CleanJunkActivity activity = openAndScan();
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        assertEquals(5, list.getCount());
        clean(activity);

        assertTrue(photo.exists());
        assertTrue(appData.exists());
        assertTrue(adCache.getParentFile().exists());
        assertEquals(activity.getString(R.string.cleaned) + " 0 KB", text(activity.getWindow().getDecorView(), R.id.tv_boost_complete_info));
    }
}
