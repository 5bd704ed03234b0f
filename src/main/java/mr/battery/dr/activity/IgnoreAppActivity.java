/*
 * Shows the installed apps split into an ignored list, whose package names are kept in a
 * PreferenceStore whitelist, and the list of all other apps, and lets the user move apps between
 * them. onCreate reads the whitelist and starts LoadAppsTask, which sorts every installed package
 * into one of the two lists off the UI thread; onPostExecute then attaches the adapters and shows
 * the ignored list. Tapping an item moves it to the other list and adds or removes its package in
 * the store. A search box filters whichever list is on screen against a snapshot kept in allApps,
 * and onBackPressed closes the search, leaves the add screen or finishes the activity, in that
 * order of priority.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mr.battery.dr.R;
import mr.battery.dr.circularprogress.CircularProgressView;
import mr.battery.dr.schedule.AppAdapter;
import mr.battery.dr.schedule.AppItem;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.ThemeColors;

public class IgnoreAppActivity extends Activity {

    private ListView ignoredListView, appListView;
    private TextView emptyText, appCountText;
    
    private FrameLayout addButton, addButtonLayout;
    private CircularProgressView progressView;

    /**
     * ignoredApps and notIgnoredApps back the two list views; allApps is empty except while a
     * search is open, when it holds the unfiltered copy of the list being searched.
     */
    public ArrayList<AppItem> ignoredApps = new ArrayList<>(), notIgnoredApps = new ArrayList<>(), allApps = new ArrayList<>();
    private PreferenceStore ignoreDatabase;

    /**
     * Package names from the store's whitelist; LoadAppsTask compares each installed package
     * against them.
     */
    public ArrayList<String> ignoredPackages = new ArrayList<>();
    /**
     * True while the add screen (the not-ignored list) is shown; it decides which list search,
     * back and clicks act on.
     */
    boolean addScreenShown = false;

    private LinearLayout backButton, searchButton;
    private ImageView backIcon, searchIcon, searchIconView, cancelIcon;
    
    private TextView titleView;
    private RelativeLayout actionBarView, searchLayout;
    private EditText searchInput;
    private LinearLayout appCountLayout;
    public AppAdapter ignoredAdapter, notIgnoredAdapter;

    /**
     * Shared by the back, add, search and cancel views; the cancel icon reuses onBackPressed,
     * which closes the search when one is open.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch (v.getId()) {

                case R.id.btn_back:
                    onBackPressed();
                    break;

                case R.id.icon_cancel:
                    onBackPressed();
                    break;

                case R.id.btn_add:
                    if (notIgnoredAdapter != null) {
                        // A search still open on the ignored list is closed first, so the ignored
                        // list is whole again and its snapshot is not taken for the add list.
                        if (searchButton.getVisibility() == View.GONE)
                            onBackPressed();
                        addScreenShown = true;
                        appCountText.setText("" + notIgnoredApps.size());
                        notIgnoredAdapter.notifyDataSetChanged();
                        titleView.setText(R.string.add_app_ignore);
                        emptyText.setVisibility(View.GONE);
                        
                        if (notIgnoredApps.size() > 0) {
                            ignoredListView.setVisibility(View.GONE);
                            appListView.setVisibility(View.VISIBLE);
                        } else {
                            emptyText.setVisibility(View.VISIBLE);
                        }
                        addButton.setVisibility(View.GONE);
                        addButtonLayout.setVisibility(View.GONE);
                    }
                    break;

                // Swaps the title, search button and count for the search bar; onBackPressed
                // treats a hidden search button as the sign that a search is open.
                case R.id.btn_search:
                    titleView.setVisibility(View.GONE);
                    searchButton.setVisibility(View.GONE);
                    appCountLayout.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.VISIBLE);

                    searchInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    break;
            }
        }
    };

    private void applyColors() {
        actionBarView.setBackgroundColor(ThemeColors.primaryColor);
        progressView.setColor(getResources().getColor(R.color.color_ignore_progress_bar));
    }

    /**
     * Moves each user app to the front in place and returns the same list instance, so callers
     * that reassign keep the field on that list. Example: [S, U1, U2] becomes [U1, S, U2] at i=1
     * and [U2, U1, S] at i=2, so user apps end up first in reverse order of discovery. Each add at
     * index 0 shifts item i to i+1, which is why i+1 is removed.
     */
    public ArrayList<AppItem> sortUserAppsFirst(ArrayList<AppItem> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getType().equals(getString(R.string.user_app))) {
                list.add(0, list.get(i));
                list.remove(i + 1);
            }
        }
        return list;
    }

    // Initialize Views
    public void initViews() {
        // custom font
        final Typeface tf_light = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        final Typeface tf_bold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");

        backButton = (LinearLayout) findViewById(R.id.btn_back);
        backButton.setOnClickListener(clickListener);
        
        addButton = (FrameLayout) findViewById(R.id.btn_add);
        addButtonLayout = (FrameLayout) findViewById(R.id.btn_add_layout);
        addButton.setOnClickListener(clickListener);
        
        progressView = (CircularProgressView) findViewById(R.id.progress_bar);
        ignoredListView = (ListView) findViewById(R.id.list_view);
        appListView = (ListView) findViewById(R.id.list_view_app);
        emptyText = (TextView) findViewById(R.id.tv_no_item);
        appCountText = (TextView) findViewById(R.id.app_count);
        titleView = (TextView) findViewById(R.id.title_name);

        emptyText.setTypeface(tf_light);
        appCountText.setTypeface(tf_light);
        titleView.setTypeface(tf_bold);
        ((TextView) findViewById(R.id.tv_add)).setTypeface(tf_bold);

        searchButton = (LinearLayout) findViewById(R.id.btn_search);
        appCountLayout = (LinearLayout) findViewById(R.id.ll_app_count);
        actionBarView = (RelativeLayout) findViewById(R.id.view_action_bar);
        searchLayout = (RelativeLayout) findViewById(R.id.layout_search);
        searchIcon = (ImageView) findViewById(R.id.icon_search);
        backIcon = (ImageView) findViewById(R.id.ic_back);
        searchIconView = (ImageView) findViewById(R.id.btn_ic_search);
        cancelIcon = (ImageView) findViewById(R.id.icon_cancel);
        searchInput = (EditText) findViewById(R.id.edt_search);

        searchButton.setOnClickListener(clickListener);
        cancelIcon.setOnClickListener(clickListener);

        // Starts in the non-search state the visibility checks elsewhere rely on.
        titleView.setVisibility(View.VISIBLE);
        searchButton.setVisibility(View.VISIBLE);
        appCountLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        searchIcon.setColorFilter(Color.parseColor("#FAFAFA"));
        backIcon.setColorFilter(Color.parseColor("#FAFAFA"));
        searchIconView.setColorFilter(Color.parseColor("#FAFAFA"));
        cancelIcon.setColorFilter(Color.parseColor("#FAFAFA"));
        // Filtering happens on every text change; the list being searched is rebuilt from allApps,
        // so each query is matched against the full list rather than the result of the previous
        // query.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // addScreenShown is true while the add screen (the not-ignored list) is shown, so
                // the query filters that list; otherwise it filters the ignored list.
                if (addScreenShown) {
                    // The first change of a search takes the snapshot; later changes reuse it
                    // until onBackPressed clears it.
                    if (allApps.size() == 0)
                        allApps.addAll(notIgnoredApps);
                    notIgnoredApps.clear();
                    // An empty query restores every item from the snapshot.
                    if (s.length() == 0)
                        notIgnoredApps.addAll(allApps);
                    else
                        for (int j = 0; j < allApps.size(); j++) {
                            AppItem item = allApps.get(j);
                            // Case-insensitive substring match on the label, so "map" matches
                            // "Maps".
                            if (item.getLabel().toString().toLowerCase().contains(s.toString().toLowerCase()))
                                notIgnoredApps.add(item);
                        }
                    notIgnoredAdapter.notifyDataSetChanged();
                } else {
                    if (allApps.size() == 0)
                        allApps.addAll(ignoredApps);
                    ignoredApps.clear();
                    if (s.length() == 0)
                        ignoredApps.addAll(allApps);
                    else
                        for (int j = 0; j < allApps.size(); j++) {
                            AppItem item = allApps.get(j);
                            if (item.getLabel().toString().toLowerCase().contains(s.toString().toLowerCase()))
                                ignoredApps.add(item);
                        }
                    // The ignored adapter exists only after LoadAppsTask finishes, hence the null
                    // check.
                    if (ignoredAdapter != null) ignoredAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Only acts on API 19 and up: the status bar is made translucent and the given placeholder
     * view is sized to the status bar height and coloured, so content does not slide under it.
     * onCreate calls it only below API 21.
     */
    public void applyStatusBarPadding(View statusBar, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarHeight = getStatusBarHeight();
            statusBar.getLayoutParams().height = statusBarHeight;
            statusBar.setBackgroundColor(color);
        }
    }

    // Remove package from all apps
    public void removeFromAllApps(String pkg) {
        // Keeps the search snapshot in step when an item is moved during a search, so closing the
        // search does not put the moved item back. Only the first package name matching
        // case-insensitively is removed; with no search open allApps is empty and nothing happens.
        if (allApps != null)
            for (int v = 0; v < allApps.size(); v++)
                if (allApps.get(v).getPackageName().equalsIgnoreCase(pkg)) {
                    allApps.remove(v);
                    break;
                }
    }

    // Get status bar height
    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimension, in which case the
        // height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // A hidden search button means a search is open: the query is cleared, the bar is restored
        // and the searched list is refilled from the snapshot.
        if (searchButton.getVisibility() == View.GONE) {
            searchInput.setText("");
            titleView.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            appCountLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
            if (addScreenShown) {
                notIgnoredApps.clear();
                notIgnoredApps.addAll(allApps);
                notIgnoredAdapter.notifyDataSetChanged();
            } else {
                ignoredApps.clear();
                ignoredApps.addAll(allApps);
                if (ignoredAdapter != null) ignoredAdapter.notifyDataSetChanged();
            }
            // Emptying the snapshot lets the next search take a fresh one from the current list.
            allApps.clear();
        } else {
            if (addScreenShown) { // back from ignore apps screen to ignored apps screen
                // Items added on the add screen only notified the other adapter, so the ignored
                // list is refreshed here before it is shown again.
                ignoredAdapter.notifyDataSetChanged();
                appCountText.setText("" + ignoredApps.size());
                addScreenShown = false;
                titleView.setText(R.string.app_ignore);
                emptyText.setVisibility(View.GONE);
                
                if (ignoredApps.size() > 0) {
                    appListView.setVisibility(View.GONE);
                    ignoredListView.setVisibility(View.VISIBLE);
                } else {
                    appListView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                }
                addButton.setVisibility(View.VISIBLE);
                addButtonLayout.setVisibility(View.VISIBLE);
            } else { // back from ignored apps screen to main screen
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_out_left, R.anim.fade_out);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ignore_app_activity);
        initViews();
        applyColors();

        // API 21 and up colour the status bar directly; older versions use a placeholder view
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeColors.primaryColor);
        } else {
            applyStatusBarPadding(findViewById(R.id.statusBarBackground), ThemeColors.primaryColor);
        }

        ignoreDatabase = new PreferenceStore(getApplicationContext());
        // The whitelist must be read before LoadAppsTask runs, since the task splits packages by
        // it.
        ignoredPackages = ignoreDatabase.getWhitelist();

        new LoadAppsTask().execute();

        ignoredListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                // Moves the tapped app out of the ignored list: it is unmarked, added to the other
                // list, dropped from the search snapshot and from the store, then removed here.
                // The item is read by pos before the remove, since removing shifts later indexes.
                ignoredApps.get(pos).setIgnored(false);
                notIgnoredApps.add(ignoredApps.get(pos));
                removeFromAllApps(ignoredApps.get(pos).getPackageName());
                ignoreDatabase.removePackage(ignoredApps.get(pos).getPackageName());
                ignoredApps.remove(pos);
                appCountText.setText("" + ignoredApps.size());

                notIgnoredApps = sortUserAppsFirst(notIgnoredApps);
                // Only the visible ignored adapter is notified; the not-ignored adapter is
                // notified when the add screen is next opened.
                ignoredAdapter.notifyDataSetChanged();

                if (ignoredApps.size() == 0)
                    emptyText.setVisibility(View.VISIBLE);
            }
        });

        appListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                // Mirror of the ignored-list click: the tapped app is marked ignored, added to
                // ignoredApps, dropped from the snapshot, saved to the store and removed from this
                // list.
                notIgnoredApps.get(pos).setIgnored(true);
                ignoredApps.add(notIgnoredApps.get(pos));
                removeFromAllApps(notIgnoredApps.get(pos).getPackageName());
                ignoreDatabase.addPackage(notIgnoredApps.get(pos).getPackageName());
                notIgnoredApps.remove(pos);
                appCountText.setText("" + notIgnoredApps.size());

                ignoredApps = sortUserAppsFirst(ignoredApps);
                notIgnoredAdapter.notifyDataSetChanged();
                // Hides the empty message now that the ignored list has at least one item;
                // onBackPressed sets it again from the list size.
                emptyText.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Nulling the lists is also the signal that makes a running LoadAppsTask return early. It
        // happens under the lock the task holds while it adds to or sorts them.
        synchronized (this) {
            if (ignoredPackages != null) {
                ignoredPackages.clear();
                ignoredPackages = null;
            }

            // Delete all data
            if (ignoredApps != null) {
                ignoredApps.clear();
                ignoredApps = null;
            }
            if (notIgnoredApps != null) {
                notIgnoredApps.clear();
                notIgnoredApps = null;
            }
        }
        // The store is closed outside the lock, since the task never touches it.
        if (ignoreDatabase != null) {
            ignoreDatabase.close();
            ignoreDatabase = null;
        }

        super.onDestroy();
    }

    class LoadAppsTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Builds an AppItem for every installed package with a version name, and sorts it into
         * ignoredApps or notIgnoredApps by the whitelist.
         */
        protected String doInBackground(String... args) {
            PackageInfo packageInfo;
            AppItem appDetail;
            List<PackageInfo> packageList = getPackageManager().getInstalledPackages(0);
            for (int i = 0; i < packageList.size(); i++) {
                packageInfo = packageList.get(i);
                if (packageInfo.versionName != null) {
                    // Get detail of package
                    appDetail = new AppItem();
                    appDetail.setLabel(packageInfo.applicationInfo.loadLabel(getPackageManager()).toString());
                    appDetail.setPackageName(packageInfo.packageName);

                    // Apps without the system flag are typed as user apps, which sortUserAppsFirst
                    // moves forward.
                    if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                        appDetail.setType(getString(R.string.user_app));
                    else
                        appDetail.setType(getString(R.string.system_app));

                    appDetail.setIcon(packageInfo.applicationInfo.loadIcon(getPackageManager()));
                    appDetail.setEnabled(true);

                    // onDestroy nulls these lists, so the task stops early once the activity has
                    // been destroyed. The lock keeps onDestroy from releasing them meanwhile.
                    synchronized (IgnoreAppActivity.this) {
                        if (ignoredPackages == null || notIgnoredApps == null) // lists already released
                            return null;
                        else if (ignoredPackages.size() != 0) {
                            for (int v = 0; v < ignoredPackages.size(); v++) {
                                if (packageInfo.packageName.toString().equalsIgnoreCase(ignoredPackages.get(v).toString())) {
                                    appDetail.setIgnored(true);
                                    ignoredApps.add(appDetail);
                                    break;
                                } else if (v == ignoredPackages.size() - 1) {
                                    appDetail.setIgnored(false);
                                    notIgnoredApps.add(appDetail);
                                }
                            }
                        } else
                            notIgnoredApps.add(appDetail);
                    }
                }
            }

            // Both lists are sorted once, after all packages are added, under the same lock that
            // onDestroy takes.
            synchronized (IgnoreAppActivity.this) {
                if (ignoredApps == null) // lists already released
                    return null;
                ignoredApps = sortUserAppsFirst(ignoredApps);
                notIgnoredApps = sortUserAppsFirst(notIgnoredApps);
            }

            return null;
        }

        protected void onPostExecute(String nothing) {
            super.onPostExecute(nothing);

            // Runs on the UI thread; the progress view is hidden even if the activity was
            // destroyed, but adapters are only built while the lists still exist.
            progressView.setVisibility(View.GONE);
            if (ignoredApps != null) {

                ignoredAdapter = new AppAdapter(IgnoreAppActivity.this, R.layout.item_ignore_app, ignoredApps);
                ignoredListView.setAdapter(ignoredAdapter);

                notIgnoredAdapter = new AppAdapter(IgnoreAppActivity.this, R.layout.item_ignore_app, notIgnoredApps);
                appListView.setAdapter(notIgnoredAdapter);

                // The count shows the ignored list, since that screen is shown first; the add
                // screen replaces it with its own size.
                appCountText.setText("" + ignoredApps.size());
                
                if (ignoredApps.size() > 0)
                    ignoredListView.setVisibility(View.VISIBLE);
                else
                    emptyText.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.VISIBLE);
                addButtonLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
