/*
 * Loads installed packages on a worker thread into userApps or systemApps, split by the
 * FLAG_SYSTEM bit, with label, version, icon and install date, and asks the hidden
 * getPackageSizeInfo for their sizes. The AppGroupAdapter built in onCreateView holds both lists
 * from the start, and sortAndShow followed by notifyDataSetChanged refreshes it when loading ends
 * and when the last package's sizes arrive. Row actions record selectedPosition, then show an
 * AppActionDialog, start an uninstall with request code 1 or open system settings with request
 * code 2. onActivityResult drops the user app at selectedPosition once request 1 finds it gone.
 */
package mr.battery.dr.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import mr.battery.dr.AppActionDialog;
import mr.battery.dr.R;
import mr.battery.dr.circularprogress.CircularProgressView;
import mr.battery.dr.schedule.AppGroupAdapter;
import mr.battery.dr.schedule.AppItem;
import mr.battery.dr.util.ThemeColors;

/**
 * Shows installed packages in two groups, user apps and system apps. Each group is sorted by label
 * once loading ends, and again when the last package reports its sizes.
 */
public class UserAppsFragment extends Fragment {

    private View rootView;
    private AppGroupAdapter adapter;
    private ExpandableListView expandableListView;
    private CircularProgressView progressBar;
    /**
     * Index into userApps, set by showDetails and uninstallApp and read by onActivityResult for
     * request code 1.
     */
    public int selectedPosition;
    public ArrayList<AppItem> userApps = new ArrayList<>();
    public ArrayList<AppItem> systemApps = new ArrayList<>();
    public static UserAppsFragment instance;

    /**
     * Each call replaces the static instance. onCreateView points it at the fragment shown, which
     * the system may have recreated without this call, and its adapter passes that field along.
     */
    public static UserAppsFragment newInstance() {
        Bundle args = new Bundle();
        instance = new UserAppsFragment();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Sorts both lists by label, ignoring case. The list replaces the progress bar only when at
     * least one app exists. This touches views, so it runs on the main thread, as the end of
     * loading and the size callback ensure.
     */
    public void sortAndShow() {
        try {
            Collections.sort(userApps, new LabelComparator());
            Collections.sort(systemApps, new LabelComparator());
            if (userApps.size() > 0 || systemApps.size() > 0) {
                progressBar.setVisibility(View.GONE);
                expandableListView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_user_app, container, false);
        progressBar = (CircularProgressView) rootView.findViewById(R.id.progress_bar);
        expandableListView = (ExpandableListView) rootView.findViewById(R.id.expandableListView);
        progressBar.setColor(ThemeColors.accentColor);
        instance = this;
        adapter = new AppGroupAdapter(getActivity(), instance, userApps, systemApps);
        expandableListView.setAdapter(adapter);
        // Expands groups 0 and 1 at once, so rows appear without a tap.
        expandableListView.expandGroup(0);
        expandableListView.expandGroup(1);
        // The task starts only after the adapter is bound, so the adapter already holds the very
        // lists the task fills, though it is told of changes only later.
        new PackageLoadTask().execute(new String[0]);
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one uninstallApp uses. The row goes only if getApplicationInfo no
        // longer finds the package, so a cancelled uninstall leaves it in place.
        if (requestCode == 1 && !isInstalled(userApps.get(selectedPosition).getPackageName())) {
            userApps.remove(selectedPosition);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Formats firstInstallTime as two-digit day, short month name and four-digit year. If the
     * package is missing, it falls back to Date(0).toString(), which uses Date's own longer text
     * form.
     */
    public String getInstallDate(String pckg) {
        PackageManager pm = getActivity().getPackageManager();
        String date;
        try {
            PackageInfo pi = pm.getPackageInfo(pckg, 0);
            long firstInstallTime = pi.firstInstallTime;
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(firstInstallTime);
            date = sdf.format(cal.getTime());
        } catch (PackageManager.NameNotFoundException e) {
            date = new Date(0).toString();
        }
        return date;
    }

    /**
     * Queries with flags 0; any NameNotFoundException means not installed.
     */
    public boolean isInstalled(String pckg) {
        try {
            getActivity().getPackageManager().getApplicationInfo(pckg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    class PackageLoadTask extends AsyncTask<String, Integer, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            return loadPackages(args);
        }

        @Override
        protected void onPostExecute(String result) {
            finish(result);
        }

        /**
         * Runs on a worker thread. Exceptions are swallowed, so a failure midway leaves partial
         * lists, which finish shows.
         */
        protected String loadPackages(String... args) {
            try {
                List<PackageInfo> packages = getActivity().getPackageManager().getInstalledPackages(0);
                for (int i = 0; i < packages.size(); i++) {
                    PackageInfo packageInfo = packages.get(i);
                    final AppItem appItem;
                    PackageManager pm = getActivity().getPackageManager();
                    appItem = new AppItem();
                    appItem.setLabel(packageInfo.applicationInfo.loadLabel(getActivity().getPackageManager()).toString());
                    appItem.setPackageName(packageInfo.packageName);
                    appItem.versionName = packageInfo.versionName;
                    appItem.setIcon(packageInfo.applicationInfo.loadIcon(getActivity().getPackageManager()));
                    appItem.setLoaded(true);
                    appItem.installDate = getInstallDate(appItem.getPackageName());
                    // isLast marks the final package in getInstalledPackages order. The refresh
                    // keys on that package's size callback, not on whichever callback arrives
                    // last.
                    if (i == packages.size() - 1)
                        appItem.isLast = true;
                    // A clear FLAG_SYSTEM bit puts the package in userApps; any package with the
                    // bit set goes to systemApps.
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                        appItem.isUserApp = true;
                        userApps.add(appItem);
                    } else {
                        appItem.isUserApp = false;
                        systemApps.add(appItem);
                    }
                    try {
                        // getPackageSizeInfo is hidden, so it is called through reflection
                        Method method = pm.getClass().getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
                        method.invoke(pm, packageInfo.packageName,
                                new IPackageStatsObserver.Stub() {
                                    @Override
                                    public void onGetStatsCompleted(PackageStats stats, boolean succeeded) {
                                        try {
                                            appItem.cacheSize = stats.cacheSize;
                                            appItem.dataSize = stats.dataSize;
                                            appItem.codeSize = stats.codeSize;
                                            // Sizes are bytes; for example a 2 MB cache, 10 MB of
                                            // data and 30 MB of code give a total of 42 MB.
                                            appItem.totalSize = stats.cacheSize + stats.dataSize + stats.codeSize;
                                            // Refresh the list once the last package has reported its sizes
                                            if (appItem.isLast)
                                                getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        sortAndShow();
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                        } catch (Exception e) {

                                        }
                                    }
                                }
                        );
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        protected void finish(String result) {
            super.onPostExecute(result);
            // Shown here too, as the hidden size call may be gone or answer without sizes (as
            // Android 8 and later do for this app), and then no size callback shows the list.
            sortAndShow();
            adapter.notifyDataSetChanged();
        }
    }

    public void showDetails(int position) {
        this.selectedPosition = position;
        AppActionDialog dialog = new AppActionDialog(getActivity());
        // Passes the userApps item and its position; the dialog receives both.
        dialog.show(userApps.get(position), position);
    }

    public void uninstallApp(int position) {
        try {
            this.selectedPosition = position;
            // ACTION_DELETE with a package: URI opens the system uninstall prompt for that
            // package; it is started from the activity with request code 1.
            Uri packageUri = Uri.parse("package:" + userApps.get(position).getPackageName());
            Intent uninstallIntent =
                    new Intent(Intent.ACTION_DELETE, packageUri);
            getActivity().startActivityForResult(uninstallIntent, 1);
        } catch (Exception e) {

        }
    }

    public void openAppSettings(int i) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Indexes systemApps, not userApps; request code 2 gets no handling in
            // onActivityResult.
            Uri uri = Uri.parse("package:" + systemApps.get(i).getPackageName());
            intent.setData(uri);
            getActivity().startActivityForResult(intent, 2);
        } catch (IllegalArgumentException ignored) {

        } catch (Exception ignored) {

        }
    }

    public void showSystemAppDetails(int i) {
        AppActionDialog dialog = new AppActionDialog(getActivity());
        // Same dialog as showDetails, but fed from systemApps, and selectedPosition is left
        // unchanged.
        dialog.show(systemApps.get(i), i);
    }

    public class LabelComparator implements Comparator<AppItem> {
        @Override
        public int compare(AppItem ai1, AppItem ai2) {
            return compareLabels(ai1, ai2);
        }

        public int compareLabels(AppItem ai1, AppItem ai2) {
            // Case-insensitive order, so "alpha" sorts before "Beta". A null label throws here,
            // and the catch in sortAndShow absorbs it.
            return ai1.getLabel().toString().compareToIgnoreCase(ai2.getLabel().toString());
        }
    }
}
