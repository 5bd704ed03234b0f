/*
 * Runs a one-screen boost sequence. On creation it reads the whitelist and preferences, sets up
 * the animated views and theme, may load two interstitial ads, and then starts ScanTask on the
 * thread pool. ScanTask walks running services (newer API levels) or running app processes (older
 * ones) and asks the system to kill each background process that is neither whitelisted nor this
 * app's own. It then flips Wi-Fi, master sync, Bluetooth and brightness according to stored
 * preference values, and pads a step counter up to 361 with short sleeps. When it finishes,
 * showResults cross-fades to the done state, clears the scanning flag that blocks leaving, and
 * shows whichever ad loaded; onDestroy may then kill the whole process.
 */
package mr.battery.dr.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import mr.battery.dr.AdEventListener;
import mr.battery.dr.R;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.DeviceSettings;
import mr.battery.dr.util.ProgressWheel;
import mr.battery.dr.util.PurchaseManager;
import mr.battery.dr.util.ThemeColors;

/**
 * Activity behind the boost screen. Its fields are shared between the UI thread and ScanTask's
 * worker thread, which writes progress and scanning and drives the progress wheel.
 */
public class FastChargeActivity extends Activity {

    private FrameLayout boostView;
    private ProgressWheel progressWheel;
    private ImageView doneImage;
    private ImageView fastChargeImage;
    private ImageView starImage;
    private ImageView optimizeImage;
    private TextView infoText;
    private DeviceSettings toggles;
    private TextView contentInfoText;
    private LinearLayout doneButton;
    private FrameLayout boostButton;
    /**
     * Defaults to true, but onCreate overwrites it from the "KILL" extra whenever any extras
     * exist. Bundle.getBoolean yields false for a missing key, so an intent that carries other
     * extras but no "KILL" turns the kill off.
     */
    private boolean killOnExit = true;
    private PreferenceStore settings;
    private boolean adShown = false;
    /**
     * True while ScanTask's background work runs; onBackPressed ignores back presses and Done
     * clicks while it is set.
     */
    private boolean scanning = false;
    private InterstitialAd interstitialAd;
    private com.facebook.ads.InterstitialAd facebookAd;

    /**
     * Step counter for the scan, shown as a percentage of 360. The scan ends with it at 361 or
     * higher.
     */
    private int progress = 0;
    /**
     * Set from the "OPTIMIZE" extra; it selects the RAM animation and the "optimized" texts
     * instead of the fast-charge ones.
     */
    private boolean optimizeMode = false;

    /**
     * Names the scan must not kill. It is loaded from PreferenceStore in onCreate and cleared and
     * dropped in onDestroy.
     */
    public ArrayList<String> whitelist = new ArrayList<>();

    /**
     * Looks up the platform's status_bar_height dimension by name. When the lookup returns id 0
     * the method returns 0, so callers get a zero-height view rather than an exception.
     */
    public int getStatusBarHeight() {
        int result = 0;

        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    /**
     * On KitKat and later, makes the status bar translucent and turns the given view into a
     * colored strip of status-bar height behind it; below KitKat nothing changes. applyTheme calls
     * this only below Lollipop, so it takes effect only at the KitKat level.
     */
    public void applyStatusBarTint(View view, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window w = getWindow();
            w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int actionBarSize = getStatusBarHeight();
            view.getLayoutParams().height = actionBarSize;
            view.setBackgroundColor(color);
        }
    }

    /**
     * Binds every view and picks the animation set. In optimizeMode only the RAM frame animation
     * runs and the charge and star images are hidden; otherwise the charge and star animations run
     * and the optimize image is hidden. The AnimationDrawable casts need those drawable resources
     * to be animation lists.
     */
    public void initViews() {
        final Typeface light = Typeface.createFromAsset(getAssets(),
                "fonts/Roboto-Light.ttf");
        final Typeface bold = Typeface.createFromAsset(getAssets(),
                "fonts/RobotoCondensed-Bold.ttf");
        boostView = (FrameLayout) findViewById(R.id.view_boost);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_fast_charge_boosting);
        // The wheel stays idle until onCreate calls startSpinning, after the theme is applied.
        progressWheel.stopSpinning();

        progressWheel.setWheelPadding(0, 0, 0, 0);
        doneImage = (ImageView) findViewById(R.id.img_fast_charge_done);
        fastChargeImage = (ImageView) findViewById(R.id.img_fast_charge);
        optimizeImage = (ImageView) findViewById(R.id.img_optimize);
        starImage = (ImageView) findViewById(R.id.img_star);
        doneButton = (LinearLayout) findViewById(R.id.ll_btn_done);
        boostButton = (FrameLayout) findViewById(R.id.button_fast_charge_boosting);
        infoText = (TextView) findViewById(R.id.tv_fast_charge_info);
        contentInfoText = (TextView) findViewById(R.id.tv_fast_charge_content_info);
        infoText.setTypeface(light);
        contentInfoText.setTypeface(light);
        ((TextView) findViewById(R.id.tv_done)).setTypeface(bold);
        doneButton.setOnClickListener(doneClickListener);
        if (optimizeMode) {
            infoText.setText(R.string.btn_optimize);
            fastChargeImage.setVisibility(View.GONE);
            starImage.setVisibility(View.GONE);
            optimizeImage.setBackgroundResource(R.drawable.animation_boost_ram);
            ((AnimationDrawable) optimizeImage.getBackground()).start();
        } else {
            optimizeImage.setVisibility(View.GONE);
            fastChargeImage.setBackgroundResource(R.drawable.animation_fast_charge);
            ((AnimationDrawable) fastChargeImage.getBackground()).start();
            starImage.setBackgroundResource(R.drawable.animation_star);
            ((AnimationDrawable) starImage.getBackground()).start();
        }
    }

    /**
     * Loads the theme colors before using them. On Lollipop and later it colors the status bar
     * directly; older versions tint the statusBarBackground view instead. It must run after
     * initViews, because boostView is assigned there.
     */
    public void applyTheme() {
        ThemeColors.load(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeColors.accentColor);
        } else {
            applyStatusBarTint(findViewById(R.id.statusBarBackground), ThemeColors.accentColor);
        }
        boostView.setBackgroundColor(ThemeColors.accentColor);
    }

    /**
     * Only the Done button uses this listener. Its click goes through onBackPressed, so it is
     * ignored during a scan and leaves with the same result as the back key.
     */
    View.OnClickListener doneClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_btn_done:
                    onBackPressed();
                    break;
            }
        }
    };

    /**
     * Builds the AdMob interstitial with the unit id from resources and a request that registers
     * the test device id from resources. The listener only forwards to AdEventListener;
     * showResults shows the ad later if it has loaded by then.
     */
    public void loadAdmobInterstitial() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.ad_interstitial_unit_id));
        interstitialAd.setAdListener(new AdEventListener(this) {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int arg0) {
                super.onAdFailedToLoad(arg0);
            }
        });

        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addTestDevice(getString(R.string.test_id));

        interstitialAd.loadAd(builder.build());
    }

    /**
     * Created with the application context and loaded at once. showResults shows it only when the
     * AdMob ad is not ready, and onDestroy destroys it.
     */
    public void loadFacebookInterstitial() {
        facebookAd = new com.facebook.ads.InterstitialAd(getApplication(), getString(R.string.facebook_ads_interstitial));
        facebookAd.loadAd();
    }


    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // While scanning is set, back presses and Done clicks do nothing, so the user cannot leave
        // in the middle of a scan.
        if (!scanning) {
            Intent intent = new Intent();
            // The caller receives RESULT_OK with RESULT_MODE 0, and the shared
            // ThemeColors.problemFixed flag is raised before the screen closes.
            intent.putExtra("RESULT_MODE", 0);
            setResult(RESULT_OK, intent);
            ThemeColors.problemFixed = true;
            // An IllegalStateException from the framework's back handling is swallowed, and the
            // slide-out transition is still applied.
            try {
                super.onBackPressed();
            } catch (IllegalStateException ignored) {
            }
            overridePendingTransition(R.anim.slide_out_left, R.anim.fade_out);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fast_charge);

        // Without extras, killOnExit stays true and optimizeMode stays false.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            killOnExit = extras.getBoolean("KILL");

        Bundle b = getIntent().getExtras();
        if (b != null)
            optimizeMode = b.getBoolean("OPTIMIZE");

        //close notification panels
        final Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        this.sendBroadcast(intent);

        settings = new PreferenceStore(getApplicationContext());
        whitelist = null;

        // The whitelist has to be loaded before ScanTask is constructed, because the task copies
        // it when it is created.
        whitelist = settings.getWhitelist();

        // Ads load only when PurchaseManager.isInAppShown is true; showResults checks that again
        // before showing one.
        if (PurchaseManager.isInAppShown(getApplicationContext())) {
            loadAdmobInterstitial();
            loadFacebookInterstitial();
        }

        // The order matters: initViews assigns boostView and progressWheel, which applyTheme and
        // the startSpinning call below rely on.
        initViews();
        applyTheme();

        // DeviceSettings has to exist before the task starts, since the scan's toggle steps call
        // it.
        toggles = new DeviceSettings(getApplicationContext());

        progress = 0;
        progressWheel.startSpinning();
        // executeOnExecutor with the thread pool runs the scan alongside other AsyncTasks instead
        // of queuing it on the default serial executor.
        new ScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        // Drops references, destroys the Facebook ad and closes the store. Then, if killOnExit is
        // set, it kills the whole process after super.onDestroy, which also ends any scan still
        // running.
        toggles = null;
        if (whitelist != null) whitelist.clear();
        whitelist = null;
        interstitialAd = null;
        if (facebookAd != null) facebookAd.destroy();

        if (settings != null) {
            settings.close();
            settings = null;
        }
        super.onDestroy();
        if (killOnExit)
            Process.killProcess(Process.myPid());
    }

    /**
     * doInBackground delegates to scanProcesses and onPostExecute to showResults. Labels travel
     * from the worker to the UI through the currentProgress and currentLabel fields.
     */
    public class ScanTask extends AsyncTask<Void, Void, Void> {

        /**
         * currentProgress holds text such as "25%", and currentLabel holds the "scanning X" line;
         * onProgressUpdate displays only the label.
         */
        String currentProgress;
        String currentLabel;
        // The scan's own copy, made on the main thread, which onDestroy cannot clear or drop.
        ArrayList<String> whitelist = new ArrayList<>(FastChargeActivity.this.whitelist);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Sets scanning, then visits running entries. Each visited entry may be killed, is
         * labeled, adds one step and sleeps 50 ms. After that come seven fixed preference steps
         * and a fill loop up to 361.
         */
        protected Void scanProcesses(Void... unused) {
            scanning = true;
            try {

                PackageManager mPm = getPackageManager();

                // Above Lollipop, meaning API 22 and later, processes are found through running
                // services grouped by package; at Lollipop and below, through
                // getRunningAppProcesses.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {

                    Hashtable<String, List<RunningServiceInfo>> processesTable = new Hashtable<String, List<RunningServiceInfo>>();
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    // Integer.MAX_VALUE asks for every running service without a cap.
                    List<RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);

                    // Groups services by package. For example, two services of one package give
                    // one key with a two-element list, so each package is visited once.
                    for (RunningServiceInfo info : services) {
                        String pkg = info.service.getPackageName();

                        if (processesTable.get(pkg) == null) {
                            List<RunningServiceInfo> serviceList = new ArrayList<RunningServiceInfo>();
                            serviceList.add(info);
                            processesTable.put(pkg, serviceList);
                        } else {
                            processesTable.get(pkg).add(info);
                        }
                    }

                    Iterator<String> packageIterator = processesTable.keySet().iterator();
                    int i = 0;

                    while (packageIterator.hasNext()) {

                        List<RunningServiceInfo> sinfo = processesTable.get(packageIterator.next());
                        publishProgress();
                        // Only the first service's process name is used. split(":")[0] strips a
                        // private-process suffix, so "com.example.app:remote" becomes
                        // "com.example.app". Names that contain this app's package name are
                        // skipped entirely and add no step.
                        if (!sinfo.get(0).process.split(":")[0].contains(getPackageName())) {
                            boolean whitelisted = false;

                            // The whitelist check is an exact match against the base name. A
                            // whitelisted package is not killed, but it is still labeled and
                            // counted as a step.
                            for (int j = 0; j < whitelist.size(); j++)
                                if (sinfo.get(0).process.split(":")[0].equals(whitelist.get(j))) {
                                    whitelisted = true;
                                    break;
                                } else whitelisted = false;

                            if (!whitelisted) am.killBackgroundProcesses(sinfo.get(0).process.split(":")[0]);

                            ApplicationInfo app = null;
                            CharSequence label;
                            try {
                                // When the package manager does not know the name, the label falls
                                // back to the raw base name.
                                app = mPm.getApplicationInfo(sinfo.get(0).process.split(":")[0], PackageManager.GET_META_DATA);
                                label = mPm.getApplicationLabel(app);
                            } catch (NameNotFoundException e) {
                                app = null;
                                label = sinfo.get(0).process.split(":")[0];
                            }

                            // The percentage uses integer math over 360: progress 90 gives
                            // 9000/360 = "25%", and progress 100 gives "27%".
                            setProgress((progress * 100 / 360) + "%", getText(R.string.scanning) + " " + label);

                            progressWheel.incrementProgress();
                            progress++;

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        i++;
                    }
                    processesTable.clear();
                    processesTable = null;

                } else {

                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    List<RunningAppProcessInfo> pids;
                    pids = am.getRunningAppProcesses();
                    ApplicationInfo app;
                    // The label is not reset for each process. An unknown first process shows an
                    // empty name, and later unknown ones show the previous label.
                    CharSequence label = "";

                    Iterator<RunningAppProcessInfo> iter = pids.iterator();

                    while (iter.hasNext()) {
                        RunningAppProcessInfo pi = iter.next();
                        app = null;
                        // Process names here are used unsplit, so a whitelist entry matches only
                        // the full process name, including any ":suffix".
                        if (!pi.processName.contains(getPackageName())) {
                            publishProgress();

                            boolean whitelisted = false;

                            for (int i = 0; i < whitelist.size(); i++)
                                if (pi.processName.equals(whitelist.get(i))) {
                                    whitelisted = true;
                                    break;
                                } else whitelisted = false;

                            if (!whitelisted) am.killBackgroundProcesses(pi.processName);
                            try {
                                app = mPm.getApplicationInfo(pi.processName, PackageManager.GET_META_DATA);
                                label = mPm.getApplicationLabel(app);
                            } catch (NameNotFoundException e) {
                                // keep the previous label
                            }

                            setProgress((progress * 100 / 360) + "%", getText(R.string.scanning) + " " + label);

                            progressWheel.incrementProgress();
                            progress++;

                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // Seven fixed steps follow. Each sets a label, publishes progress, applies a
                // preference-driven toggle where one exists, adds one step and sleeps 100 ms. The
                // screen-timeout, haptic and CPU/GPU/RAM steps only change the label.
                setProgress((progress * 100 / 360) + "%", getText(R.string.scanning) + " " + getText(R.string.btn_wifi));
                publishProgress();
                // Wi-Fi is switched off only when SKIP_WIFI_ON holds exactly "false"; any other
                // value leaves Wi-Fi as it is.
                if (settings.getValue("SKIP_WIFI_ON").equals("false"))
                    toggles.setWifiEnabled(false);

                progressWheel.incrementProgress();
                progress++;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                setProgress((progress * 100 / 360) + "%", getText(R.string.scanning) + " " + getText(R.string.btn_auto_sync));
                publishProgress();
                // Master sync is turned off when this key holds "true", as the settings screen stores it.
                if (settings.getValue("MEMORY_REMINDER_LEVEL").equals("true"))
                    toggles.setMasterSync(false);

                progressWheel.incrementProgress();
                progress++;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                publishProgress();
                setProgress((progress * 100 / 360) + "%", getText(R.string.scanning) + " " + getText(R.string.btn_bluetooth));
                // Bluetooth is turned off when this key holds "true".
                if (settings.getValue("MEMORY_REMINDER").equals("true"))
                    toggles.setBluetoothEnabled(false);


                progressWheel.incrementProgress();
                progress++;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                publishProgress();
                setProgress((progress * 100 / 360) + "%", getText(R.string.scanning) + " " + getText(R.string.btn_brightness));
                // Brightness is set to automatic when the value is "true". Otherwise the current
                // mode is left unchanged and not switched to manual.
                if (settings.getValue("AUTO_BRIGHTESS_ON").equals("true")) {
                    toggles.setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                }

                progressWheel.incrementProgress();
                progress++;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                publishProgress();
                setProgress((progress * 100 / 360) + "%", getText(R.string.scanning) + " " + getText(R.string.btn_screen_time_ot));
                progressWheel.incrementProgress();
                progress++;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                publishProgress();
                setProgress((progress * 100 / 360) + "%", getText(R.string.scanning) + " " + getText(R.string.btn_haptic));
                progressWheel.incrementProgress();

                progress++;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                publishProgress();
                setProgress((progress * 100 / 360) + "%", getText(R.string.scanning) + " " + getText(R.string.btn_optimize) + " CPU, GPU, RAM");
                progressWheel.incrementProgress();

                progress++;

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Advances one step every 5 ms until progress reaches 361; the last label is
                // 36100/360 = "100%". If no process was visited, progress is 7 here, so 354 more
                // steps take about 1.8 s. If the process loop already went past 361, this loop
                // does not run.
                while (progress < 361) {
                    progressWheel.incrementProgress();
                    progress++;
                    publishProgress();

                    setProgress((progress * 100 / 360) + "%", getText(R.string.scanning) + " " + getText(R.string.btn_optimize) + " CPU, GPU, RAM");

                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            } catch (Exception ignored) {
            }
            return null;
        }

        /**
         * Called on the worker thread; onProgressUpdate later reads these fields on the UI thread.
         */
        public void setProgress(String progress, String label) {
            currentProgress = progress;
            currentLabel = label;
        }

        /**
         * Starts three fade-outs at once: the boost button gives way to the done image, the info
         * text to the result text, and the content text to the Done button. Each reveal happens in
         * the matching onAnimationEnd. It then clears scanning and shows an ad.
         */
        protected void showResults(Void unused) {
            super.onPostExecute(unused);

            // The button is set to GONE before its fade-out starts; the animation still plays, and
            // its end callback reveals the done image.
            boostButton.setVisibility(View.GONE);
            final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.fade_out);
            boostButton.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    doneImage.setVisibility(View.VISIBLE);
                    final Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.fade_in);
                    doneImage.startAnimation(fadeIn);
                }
            });

            infoText.setVisibility(View.INVISIBLE);
            final Animation infoFadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.fade_out);
            infoText.startAnimation(infoFadeOut);
            infoFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The final heading depends on the mode: "optimized" for the RAM mode, the
                    // boosted text for fast charge.
                    if (optimizeMode) {
                        infoText.setText(R.string.optimized);
                    } else {
                        infoText.setText(getString(R.string.fast_charge_boosted));
                    }
                    infoText.setVisibility(View.VISIBLE);
                    final Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.fade_in);
                    infoText.startAnimation(fadeIn);
                }
            });

            contentInfoText.setVisibility(View.INVISIBLE);
            final Animation contentFadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
                    R.anim.fade_out);
            contentInfoText.startAnimation(contentFadeOut);
            contentFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    doneButton.setVisibility(View.VISIBLE);
                    final Animation fadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.fade_in);
                    doneButton.startAnimation(fadeIn);
                }
            });
            // From here on, back presses and the Done button close the screen.
            scanning = false;
            try {
                // AdMob is preferred, and Facebook is shown only when AdMob has not loaded.
                // adShown is set even if neither ad was ready.
                if (interstitialAd != null || facebookAd != null) {
                    if (PurchaseManager.isInAppShown(getApplicationContext())) {
                        if (interstitialAd != null && interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        } else if (facebookAd != null && facebookAd.isAdLoaded()) {
                            facebookAd.show();
                        }
                        adShown = true;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        /**
         * Runs on the UI thread after each publishProgress and shows the most recent label the
         * worker stored.
         */
        @Override
        protected void onProgressUpdate(Void... unused) {
            contentInfoText.setText(currentLabel);
        }

        /**
         * Runs on the pool thread and hands off to scanProcesses, which always returns null.
         */
        protected Void doInBackground(Void... params) {
            return scanProcesses(params);
        }

        @Override
        protected void onPostExecute(Void unused) {
            showResults(unused);
        }
    }
}
