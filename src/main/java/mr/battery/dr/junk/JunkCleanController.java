package mr.battery.dr.junk;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import mr.battery.dr.R;
import mr.battery.dr.activity.CleanJunkActivity;
import mr.battery.dr.schedule.AppItem;

/**
 * Scans the five junk categories of ScanFragment off the UI thread, shows each one's size and done
 * image as it ends, then hands the grouped paths, their sizes and the apps with a cache to the
 * callback on the UI thread.
 * System cache: for each installed app, the files under its cache folder on external storage
 * (Android/data/PACKAGE/cache, the one an app may read); for this app, its two cache folders.
 * The other four come from one walk of external storage (Android/data and Android/obb left out):
 * APK files, folders of ad caches, files in the Download folder, temporary files (bin).
 */
public class JunkCleanController {

    private static final String[] GROUPS = {"system cache", "APK", "Ad Cache", "Download", "bin"};

    private final CleanJunkActivity activity;
    private final ScanFragment scanFragment;
    private CleanCallback callback;
    private volatile boolean cancelled;

    private final HashMap<String, HashMap<String, ArrayList<String>>> groups = new HashMap<>();
    private final HashMap<String, Double> sizes = new HashMap<>();
    private final ArrayList<AppItem> apps = new ArrayList<>();
    private final double[] totals = new double[GROUPS.length];
    private final File storage = Environment.getExternalStorageDirectory();
    private final File appData = new File(storage, "Android/data");
    private final File download = new File(storage, Environment.DIRECTORY_DOWNLOADS);
    private final File ownCache;

    public JunkCleanController(CleanJunkActivity activity, ScanFragment scanFragment, ResultFragment resultFragment) {
        this.activity = activity;
        this.scanFragment = scanFragment;
        ownCache = activity.getExternalCacheDir();
        for (String group : GROUPS) {
            groups.put(group, new HashMap<String, ArrayList<String>>());
        }
        new ScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setCallback(CleanCallback callback) {
        this.callback = callback;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    private class ScanTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            PackageManager pm = activity.getPackageManager();
            for (ApplicationInfo info : pm.getInstalledApplications(0)) {
                if (cancelled) {
                    return null;
                }
                ArrayList<String> paths = new ArrayList<>();
                double size;
                if (info.packageName.equals(activity.getPackageName())) {
                    size = collect(ownCache, paths) + collect(activity.getCacheDir(), paths);
                } else {
                    size = collect(new File(appData, info.packageName + "/cache"), paths);
                }
                if (size > 0) {
                    AppItem app = new AppItem();
                    app.setLabel(info.loadLabel(pm));
                    app.setPackageName(info.packageName);
                    app.setIcon(info.loadIcon(pm));
                    app.cacheSize = (long) size;
                    apps.add(app);
                    add(0, app.getLabel().toString(), paths, size);
                }
            }
            publishProgress(0);

            walk(storage, false);
            for (int i = 1; i < GROUPS.length; i++) {
                publishProgress(i);
            }
            for (int i = 0; i < GROUPS.length; i++) {
                sizes.put(GROUPS[i], totals[i]);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int i = values[0];
            View[] progress = {scanFragment.getSystemCacheProgress(), scanFragment.getApkProgress(),
                    scanFragment.getAdCacheProgress(), scanFragment.getDownloadProgress(), scanFragment.getBinProgress()};
            View[] done = {scanFragment.getSystemCacheImage(), scanFragment.getApkImage(),
                    scanFragment.getAdCacheImage(), scanFragment.getDownloadImage(), scanFragment.getBinImage()};
            TextView[] size = {scanFragment.getSystemCacheSizeView(), scanFragment.getApkSizeView(),
                    scanFragment.getAdCacheSizeView(), scanFragment.getDownloadSizeView(), scanFragment.getBinSizeView()};
            // The scan fragment's views exist only once its view is made.
            if (size[i] == null) {
                return;
            }
            size[i].setText(SizeFormatter.formatBytes(totals[i]));
            progress[i].setVisibility(View.GONE);
            done[i].setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            if (cancelled) {
                return;
            }
            activity.findViewById(R.id.btn_boost).setClickable(true);
            if (callback != null) {
                callback.deliver(groups, sizes, apps);
            }
        }
    }

    /**
     * Sorts each file under dir into a group; inDownload tells whether dir lies in Download.
     */
    private void walk(File dir, boolean inDownload) {
        File[] files = dir.listFiles();
        if (files == null || cancelled) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            String lower = name.toLowerCase();
            if (file.isDirectory()) {
                String bare = lower.replaceAll("[._-]", "");
                ArrayList<String> paths = new ArrayList<>();
                if (bare.equals("adcache") || bare.equals("adscache")) {
                    double size = collect(file, paths);
                    if (size > 0) {
                        paths.add(file.getPath());
                        add(2, name, paths, size);
                    }
                } else if (!file.equals(appData) && !file.equals(new File(storage, "Android/obb")) && !file.equals(ownCache)) {
                    walk(file, inDownload || file.equals(download));
                }
                continue;
            }
            ArrayList<String> paths = new ArrayList<>();
            paths.add(file.getPath());
            if (lower.endsWith(".apk")) {
                add(1, name, paths, file.length());
            } else if (inDownload) {
                add(3, name, paths, file.length());
            } else if (lower.endsWith(".tmp") || lower.endsWith(".temp")) {
                add(4, name, paths, file.length());
            }
        }
    }

    /**
     * Adds the files and folders under dir to paths, each folder after its contents, and returns
     * the size of the files.
     */
    private double collect(File dir, ArrayList<String> paths) {
        double size = 0;
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return 0;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                size += collect(file, paths);
            } else {
                size += file.length();
            }
            paths.add(file.getPath());
        }
        return size;
    }

    /**
     * Puts an item into a group; items of the same name share one entry.
     */
    private void add(int group, String item, ArrayList<String> paths, double size) {
        HashMap<String, ArrayList<String>> items = groups.get(GROUPS[group]);
        if (items.containsKey(item)) {
            items.get(item).addAll(paths);
            sizes.put(item, sizes.get(item) + size);
        } else {
            items.put(item, paths);
            sizes.put(item, size);
        }
        totals[group] += size;
    }
}
