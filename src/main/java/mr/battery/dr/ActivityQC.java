/*
 * Runs the app's main screen: a navigation drawer whose first section is MainFragment and whose
 * other entries launch the saver, clean-up, cooler, app-manager, info, settings, uninstall, policy
 * and store screens. init sets everything up in a fixed order. That order covers the purchase
 * manager, the preference store, locale and the background service, then flags, the drawer header
 * and theme, and last the sections. Shared values go into ThemeColors static fields for other code
 * to read. onResume re-applies language and theme. onStop and onDestroy end the whole process, and
 * back presses go through a what's-new check, a reminder dialog or a one-second double-press rule.
 */
package mr.battery.dr;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import mr.battery.dr.activity.BatteryInfoActivity;
import mr.battery.dr.activity.BatterySaverActivity;
import mr.battery.dr.activity.CleanJunkActivity;
import mr.battery.dr.activity.CoolDownCPUActivity;
import mr.battery.dr.activity.DeviceAdminActivity;
import mr.battery.dr.activity.MonitorActivity;
import mr.battery.dr.activity.PolicyView;
import mr.battery.dr.activity.SettingActivity;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.myservice.MyService;
import mr.battery.dr.schedule.AppItem;
import mr.battery.dr.util.DeviceSettings;
import mr.battery.dr.util.PurchaseManager;
import mr.battery.dr.util.ThemeColors;

public class ActivityQC extends it.neokree.materialnavigationdrawer.MaterialNavigationDrawer<Object>  {
    public static String PREFERENCES_NAME = "setting_preferences";
    private PackageManager packageManager;
    private ActivityManager activityManager;
    private List<ActivityManager.RunningAppProcessInfo> runningProcesses;
    public MainFragment mainFragment;
    public ArrayList<AppItem> items = new ArrayList<>();
    private FrameLayout drawerContainer;
    /**
     * Starts at 0, so the first back press always falls outside the one-second window and only
     * shows the toast.
     */
    private long lastBackPressTime = 0;
    private DeviceSettings deviceHelper;
    private PreferenceStore preferences;
    /**
     * Static and replaced on every init; onActivityResult checks it for null before passing
     * results on.
     */
    public static PurchaseManager resultHandler;

    /**
     * Both callbacks are empty, so a purchase outcome triggers nothing in this activity itself.
     */
    PurchaseManager.PurchaseListener resultListener = new PurchaseManager.PurchaseListener() {
        @Override
        public void onPurchased() {

        }

        @Override
        public void onFailed() {

        }

    };
    /**
     * drawerContainer must already be set, so this can only run after the drawer header is
     * inflated in init(). onResume relies on init() having run first.
     */
    private void applyTheme() {
        // Loads the stored colors first; the same primaryColor is then passed as both toolbar
        // colors and the drawer background.
        ThemeColors.load(this);
        int primaryColor = ThemeColors.primaryColor;
        changeToolbarColor(primaryColor, primaryColor);
        setDrawerBackgroundColor(primaryColor);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // A zero-alpha color, so the status bar is fully transparent over the themed content.
            window.setStatusBarColor(Color.parseColor("#00000000"));
        }
        // Hidden on every call, including each onResume.
        getSupportActionBar().hide();
        drawerContainer.setBackgroundColor(ThemeColors.primaryColor);
    }

    @Override
    public void init(Bundle savedInstanceState) {
        // Any exception thrown during setup finishes the activity, so a partly built drawer is
        // never shown.
        try {
            resultHandler = new PurchaseManager(this, resultListener);
            preferences = new PreferenceStore(getApplicationContext());
            // Records the device language before loadLanguage changes the configuration, so
            // setLanguage can fall back to it when LANGUAGE is "N/A".
            preferences.setValue("NEW_VALUE_4",this.getResources().getConfiguration().locale.getLanguage().toLowerCase());
            loadLanguage();
            ThemeColors.processId = Process.myPid();
            // Starts MyService only when it isn't already listed among running services, to avoid
            // a second start request.
            if (!isServiceRunning(MyService.class)) {
                Intent intent = new Intent(this, MyService.class);
                this.startService(intent);
            }

            // A "NULL" value is treated as unset and replaced with "0" so parseLong below gets a
            // number.
            if (preferences.getValue("NEW_VALUE_6").equalsIgnoreCase("NULL")) {
                preferences.setValue("NEW_VALUE_6", "0");
            }

            // Flag whether the stored timestamp is less than five minutes old
            if (System.currentTimeMillis() - Long.parseLong(preferences.getValue("NEW_VALUE_6")) > 5 * 60 * 1000) {
                // The limit is 300000 ms. A stamp 400000 ms old gives false and one 200000 ms old
                // gives true. The default "0" always gives false, and a non-numeric value throws
                // into the catch that finishes the activity.
                ThemeColors.isRecent = false;
            } else {
                ThemeColors.isRecent = true;
            }
            deviceHelper = new DeviceSettings(this);
            // Stored as 0 when the reflective lookup fails.
            ThemeColors.batteryCapacity = getBatteryCapacity();
            // Inflated with no parent; drawerContainer has to be assigned before applyTheme on the
            // next lines, which colors it.
            View drawerHeader = LayoutInflater.from(this).inflate(R.layout.my_custom_drawer, null);
            drawerContainer = (FrameLayout) drawerHeader.findViewById(R.id.view_drawer);
            setDrawerHeaderCustom(drawerHeader);
            applyTheme();
            // Kept in a field because onBackPressed asks it to dismiss its what's-new view.
            mainFragment = MainFragment.newInstance(this);
            addSection(newSection(getString(R.string.battery_doctor), mainFragment).setSectionColor(ThemeColors.primaryColor));
            addSection(newSection(getString(R.string.saving_mode), new Intent(this, BatterySaverActivity.class)));

            // The clean-up, cooler and uninstall entries each pass KILL as false; only the
            // uninstall entry also sets UNINSTALL to true.
            Intent cleanJunkIntent = new Intent(this, CleanJunkActivity.class);
            cleanJunkIntent.putExtra("KILL", false);
            addSection(newSection(getString(R.string.clean_up), cleanJunkIntent));

            Intent cpuIntent = new Intent(this, CoolDownCPUActivity.class);
            cpuIntent.putExtra("KILL", false);
            addSection(newSection(getString(R.string.device_cooler), cpuIntent));

            Intent monitor = new Intent(this, MonitorActivity.class);
            addSection(newSection(getString(R.string.bt_main_AppManager), monitor));

            addSection(newSection(getString(R.string.device_info), new Intent(this, BatteryInfoActivity.class)));

            addSubheader(getString(R.string.other));
            addSection(newSection(getString(R.string.action_settings), R.drawable.ic_settings, new Intent(this, SettingActivity.class)));
            Intent uninstallIntent = new Intent(this, DeviceAdminActivity.class);
            uninstallIntent.putExtra("KILL", false);
            uninstallIntent.putExtra("UNINSTALL", true);
            addSection(newSection(getString(R.string.uninstall), R.drawable.ic_delete,
                    uninstallIntent));

            // Opens the store developer page externally and shows a notification count of 2 on the
            // section; the bottom section below opens the same page.
            addSection(newSection(getString(R.string.more_app), R.drawable.ic_more_apps, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio"))).setNotifications(2));
            addSection(newSection(getString(R.string.about_us_privacy_policy), R.drawable.ic_book_black_24dp, new Intent(this, PolicyView.class)));
            addBottomSection(newSection(getString(R.string.battery_doctor_studio), new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Studio"))));

        } catch (RuntimeException re) {
            this.finish();
        } catch (Exception e) {
            this.finish();
        }
    }

    /**
     * The value has the form "language" or "language country". For example, "pt BR" gives
     * Locale("pt", "BR") and "en" gives Locale("en"). "N/A" is replaced by the recorded device
     * language unless that is still "NULL".
     */
    public void setLanguage(String language) {
        String systemLanguage = preferences.getValue("NEW_VALUE_4");
        if (language.equalsIgnoreCase("N/A") && !systemLanguage.equalsIgnoreCase("NULL")) {
            language = systemLanguage;
        }
        String locales[] = language.split(" ");
        Locale locale = null;
        if (locales.length > 1) {
            locale = new Locale(locales[0], locales[1]);
        } else {
            locale = new Locale(locales[0]);
        }
        Locale.setDefault(locale);
        Configuration configuration = new Configuration();
        configuration.locale = locale;
        // Updates the base context's resources and the JVM default, then invalidates the options
        // menu so text reloads in the new locale.
        getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());
        supportInvalidateOptionsMenu();
    }

    public boolean isServiceRunning(final Class<?> clazz) {
        final ActivityManager activityManager = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the list, so a match anywhere in it is found; the check
        // compares fully qualified class names.
        final List<ActivityManager.RunningServiceInfo> services = activityManager
                .getRunningServices(Integer.MAX_VALUE);

        for (final ActivityManager.RunningServiceInfo runningServiceInfo : services) {
            if (clazz.getName().equals(runningServiceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Titles go to the support action bar rather than the window title.
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void finish() {
        super.finish();
    }

    // Reads the battery capacity through the hidden PowerProfile class
    public double getBatteryCapacity() {
        Object mPowerProfile = null;
        double batteryCapacity = 0;

        // The two lookups are in separate try blocks. If construction fails, mPowerProfile stays
        // null, the invoke below throws, and 0 is returned.
        try {
            mPowerProfile = Class.forName("com.android.internal.os.PowerProfile")
                    .getConstructor(Context.class).newInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            batteryCapacity = (Double) Class
                    .forName("com.android.internal.os.PowerProfile")
                    .getMethod("getAveragePower", java.lang.String.class)
                    .invoke(mPowerProfile, "battery.capacity");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return batteryCapacity;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // True whenever the system reports an active network.
        return cm.getActiveNetworkInfo() != null;
    }

    public void loadLanguage() {
        // Called from init and again from each onResume, so a language picked in settings takes
        // effect on return.
        setLanguage(preferences.getValue("LANGUAGE"));
    }

    /**
     * The purchase manager sees every result first. Requests 0, 1 (the main screen's optimize and
     * clean screens) and 11 always reach the fragments; requests 10 and 12 do only when data is
     * not null.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultHandler != null) {
            resultHandler.handleActivityResult(requestCode,
                    resultCode, data);
        }
        // Each block forwards to every fragment held by the support fragment manager, not only the
        // visible one.
        if (requestCode == 11 || requestCode == 0 || requestCode == 1) {
            for (Fragment fragment : this.getSupportFragmentManager()
                    .getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }

        if ((requestCode == 10 || requestCode == 12) && data != null) {
            for (Fragment fragment : this.getSupportFragmentManager()
                    .getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Closing the what's-new view consumes the press without updating lastBackPressTime.
        if (mainFragment.dismissWhatsNew()) {
            return;
        }
        // When online and TEMP_REMINDER_LEVEL parses to 1, the dialog replaces the exit logic
        // entirely.
        if (isNetworkConnected() && Integer.parseInt(preferences.getValue("TEMP_REMINDER_LEVEL")) == 1) {
            AppActionDialog dialog = new AppActionDialog(ActivityQC.this);
            dialog.show(ActivityQC.this);
        } else {
            // With a previous press at t, a press at t+800 ms exits, while one at t+1500 ms only
            // shows the toast.
            if (lastBackPressTime + 1000 > System.currentTimeMillis()) {
                super.onBackPressed();
            } else {
                Toast.makeText(getApplicationContext(), R.string.press_once_again_to_exit, Toast.LENGTH_LONG).show();
            }
        }
        // Updated after every branch, including the dialog one, so the next press is measured from
        // this one.
        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops references and closes the preference store, then deletes the files directly inside
        // the external cache folder. File.delete fails on non-empty subfolders, and any exception
        // is swallowed so the process kill still runs.
        try {
            if (packageManager != null) {
                packageManager = null;
            }

            if (activityManager != null) {
                activityManager = null;
            }

            if (runningProcesses != null) {
                runningProcesses = null;
            }

            if (items != null) {
                items = null;
            }

            if (deviceHelper != null) {
                deviceHelper = null;
            }

            if (preferences != null) {
                preferences.close();
                preferences = null;
            }
            File cacheDir = getExternalCacheDir();
            if (cacheDir != null) {
                for (File child : cacheDir.listFiles()) {
                    if (child != null) {
                        child.delete();
                    }
                }
                cacheDir.delete();
            }
        } catch (Exception ex) {
        }
        // Ends the whole app process, not just this activity.
        Process.killProcess(Process.myPid());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        String refresh = preferences.getValue("NEW_VALUE_2");
        // Any stored value other than "true" is overwritten with "hide" on every resume.
        if (!refresh.equals("true")) {
            preferences.setValue("NEW_VALUE_2", "hide");
        }
        loadLanguage();
        applyTheme();
    }

    // Closes the app when the screen has been turned off
    @Override
    public void onStop() {
        // Uses isScreenOn before Lollipop and isInteractive from Lollipop on. When the screen is
        // off, the process is killed before super.onStop is reached.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (!powerManager.isScreenOn()) {
                finish();
                Process.killProcess(Process.myPid());
            }
        } else {
            if (!powerManager.isInteractive()) {
                finish();
                Process.killProcess(Process.myPid());
            }
        }
        super.onStop();
    }

}
