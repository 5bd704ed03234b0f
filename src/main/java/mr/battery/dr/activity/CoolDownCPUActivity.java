package mr.battery.dr.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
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
import mr.battery.dr.util.ProgressWheel;
import mr.battery.dr.util.PurchaseManager;
import mr.battery.dr.util.ThemeColors;

/**
 * Runs one background sweep on open that kills background packages not in the protected list while
 * the wheel animates. It then reveals a done button and may show an interstitial. Unless told
 * otherwise, it ends its own process on destroy.
 */
public class CoolDownCPUActivity extends Activity {
    private ProgressWheel progressWheel;
    private ImageView doneImage;
    private LinearLayout doneButton;
    private int progress = 0;
    private TextView infoText;
    private TextView contentText;
    private PreferenceStore protectedAppStore;
    private InterstitialAd adInterstitial;
    private com.facebook.ads.InterstitialAd fbInterstitial;
    private FrameLayout cpuButton;
    private boolean killOnExit = true;
    private boolean adShown = false;
    /**
     * True from the start of the sweep until the done button has faded in; back presses are
     * ignored for that whole time.
     */
    private boolean scanning = false;
    private FrameLayout boostView;

    public ArrayList<String> ignoredProcesses = new ArrayList<String>();

    public void initViews() {
        Typeface normal = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
        Typeface bold = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        boostView = (FrameLayout) findViewById(R.id.view_boost);
        progressWheel = (ProgressWheel) findViewById(R.id.progress_cpu_cool_down);
        progressWheel.resetProgress();
        progressWheel.setWheelPadding(0, 0, 0, 0);
        doneImage = (ImageView) findViewById(R.id.img_fast_charge_done);
        doneButton = (LinearLayout) findViewById(R.id.ll_btn_done);
        infoText = (TextView) findViewById(R.id.tv_cpu_cool_down_info);
        contentText = (TextView) findViewById(R.id.tv_cpu_cool_down_content_info);
        contentText.setTypeface(normal);
        infoText.setTypeface(normal);
        ((TextView) findViewById(R.id.tv_done)).setTypeface(bold);
        cpuButton = (FrameLayout) findViewById(R.id.button_cpu_cool_down);
        doneButton.setOnClickListener(doneClickListener);
    }

    public void setupStatusBar() {
        ThemeColors.load(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeColors.primaryColor);
        } else {
            tintStatusBar(findViewById(R.id.statusBarBackground), ThemeColors.primaryColor);
        }
        boostView.setBackgroundColor(ThemeColors.primaryColor);

    }

    public void loadInterstitialAd() {
        adInterstitial = new InterstitialAd(this);
        adInterstitial.setAdUnitId(getResources().getString(R.string.ad_interstitial_unit_id));
        adInterstitial.setAdListener(new AdEventListener(this) {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

        });
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getString(R.string.test_id))
                .build();
        adInterstitial.loadAd(adRequest);
    }

    public void loadFacebookAd() {
        fbInterstitial = new com.facebook.ads.InterstitialAd(getApplication(), getString(R.string.facebook_ads_interstitial));
        fbInterstitial.loadAd();

    }

    @Override
    public void finish() {
        super.finish();

    }

    @Override
    public void onBackPressed() {
        // While scanning, back is swallowed so the sweep and its fade sequence can finish. Any
        // exception raised while leaving is dropped.
        try {
            if (!scanning) {
                super.onBackPressed();
                overridePendingTransition(R.anim.slide_out_left, R.anim.fade_out);
            }
        } catch (IllegalArgumentException ingnored) {

        } catch (Exception ex) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cool_down_cpu);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Bundle.getBoolean returns false for a missing key. So a launch with extras but no
            // "KILL" keeps the process alive after destroy, and a launch with no extras keeps the
            // default of true.
            killOnExit = bundle.getBoolean("KILL");
        }
        // Closes the notification shade and other system dialogs so this screen is not covered.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        protectedAppStore = new PreferenceStore(getApplicationContext());
        ignoredProcesses = null;
        // These protected names are compared with process names during the sweep; a match is never
        // killed.
        ignoredProcesses = protectedAppStore.getWhitelist();
        if (PurchaseManager.isInAppShown(getApplicationContext())) {
            loadInterstitialAd();
            loadFacebookAd();
        }
        initViews();
        setupStatusBar();
        progress = 0;
        progressWheel.startSpinning();
        // Uses the thread pool so the sweep is not queued behind other AsyncTasks on the default
        // serial executor.
        new ProcessScanTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override public void onDestroy() {
        if (ignoredProcesses != null) {
            ignoredProcesses.clear();
        }
        ignoredProcesses = null;
        adInterstitial = null;
        if (fbInterstitial != null)
            fbInterstitial.destroy();
        if (protectedAppStore != null) {
            protectedAppStore.close();
            protectedAppStore = null;
        }
        super.onDestroy();
        // Killing after super.onDestroy also ends a sweep that may still be running on its worker
        // thread.
        if (killOnExit) {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * The outer catch swallows every failure and doInBackground still returns normally, so
     * onPostExecute and the completion animation always run.
     */
    public class ProcessScanTask extends AsyncTask<Void, Void, Void>{
        String percent, message;
        // The sweep's own copy, made on the main thread, which onDestroy cannot clear or drop.
        ArrayList<String> ignoredProcesses = new ArrayList<String>(CoolDownCPUActivity.this.ignoredProcesses);

        @Override
        protected Void doInBackground(Void... params) {
            scanning = true;
            try {
                PackageManager pm = getPackageManager();
                // API 22 and above walks running services grouped by package; older versions walk
                // running app processes.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    // Group running services by package and kill each package that is not protected
                    Hashtable<String, List<ActivityManager.RunningServiceInfo>> runninglist = new Hashtable<String, List<ActivityManager.RunningServiceInfo>>();
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(Integer.MAX_VALUE);
                    for (ActivityManager.RunningServiceInfo info : list) {
                        String packageName = info.service.getPackageName();
                        List<ActivityManager.RunningServiceInfo> processes = runninglist.get(packageName);
                        if (processes == null) {
                            processes = new ArrayList<ActivityManager.RunningServiceInfo>();
                            processes.add(info);
                            runninglist.put(packageName, processes);
                        } else {
                            processes.add(info);
                        }
                    }
                    for (Iterator<String> iterator = runninglist.keySet().iterator(); iterator.hasNext(); ) {
                        // Hashtable key order is unspecified, so packages are visited in no fixed
                        // order. Only the first service's process name stands for the whole
                        // package.
                        List<ActivityManager.RunningServiceInfo> infolist = runninglist.get(iterator.next());
                        publishProgress();
                        boolean isProtected = false;
                        CharSequence header;
                        // The text before the first ':' is the package part, e.g.
                        // "com.example:sync" gives "com.example". Anything containing this app's
                        // package name is skipped and does not advance the wheel.
                        if (!infolist.get(0).process.split(":")[0].contains(getPackageName())) {
                            for (int i = 0; i < ignoredProcesses.size(); i++) {
                                if (infolist.get(0).process.split(":")[0].equals(ignoredProcesses.get(i))) {
                                    isProtected = true;
                                    break;
                                }
                            }
                            if (!isProtected) {
                                // Protected packages are still labelled and counted; they are only
                                // spared the kill.
                                am.killBackgroundProcesses(infolist.get(0).process.split(":")[0]);
                            }
                            try {
                                ApplicationInfo ai = pm.getApplicationInfo(infolist.get(0).process.split(":")[0], PackageManager.GET_META_DATA);
                                header = pm.getApplicationLabel(ai);
                            } catch (final PackageManager.NameNotFoundException e) {
                                // Without a package of that name, the process name is shown.
                                header = infolist.get(0).process.split(":")[0];
                            }
                            // Percent is measured against a 360-step circle with integer division,
                            // e.g. 90 steps gives 25%.
                            setProgressText((progress * 100 / 360) + "%", getText(R.string.scanning) + " " + header);
                            progressWheel.incrementProgress();
                            progress++;
                            try {
                                // The pause paces the wheel at roughly one package per 50 ms. An
                                // interrupt only prints and the sweep carries on.
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    runninglist.clear();
                } else {
                    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningAppProcessInfo> list = am
                            .getRunningAppProcesses();
                    // Keeps the last resolved label when a package cannot be found
                    CharSequence header = "";
                    for (ActivityManager.RunningAppProcessInfo processInfo : list) {
                        // Here the full process name is compared, so "com.example:sync" is spared
                        // only if that exact name is protected.
                        if (!processInfo.processName.contains(getPackageName())) {
                            publishProgress();
                            boolean isProtected = false;
                            for (int i = 0; i < ignoredProcesses.size(); i++) {
                                if (processInfo.processName.equals(ignoredProcesses.get(i))) {
                                    isProtected = true;
                                    break;
                                }
                            }
                            if (!isProtected) {
                                am.killBackgroundProcesses(processInfo.processName);
                            }
                            try {
                                // A process name that is not a package name, such as one with a
                                // ':' suffix, throws here and keeps the previous label.
                                ApplicationInfo ai = pm.getApplicationInfo(processInfo.processName, PackageManager.GET_META_DATA);
                                header = pm.getApplicationLabel(ai);
                            } catch (final PackageManager.NameNotFoundException e) {
                            }
                            setProgressText((progress * 100 / 360) + "%", getText(R.string.scanning) + " " + header);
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

                // Fill the wheel up to the full circle
                while (progress < 361) {
                    progressWheel.incrementProgress();
                    progress++;
                    publishProgress();
                    setProgressText(progress * 100 / 360 + "%", getText(R.string.scanning) + " " + getText(R.string.btn_optimize) + " CPU, GPU, RAM");
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception ex) {

            }
            return null;
        }

        /**
         * Called on the worker thread. The UI later copies message in onProgressUpdate, so it
         * shows whatever was stored last when that update runs.
         */
        public void setProgressText(String percent, String message) {
            this.percent = percent;
            this.message = message;
        }

        /**
         * Each fade-out swaps in its replacement when it ends. The done button appears and
         * scanning is cleared only at the end of the content text fade.
         */
        protected void onScanComplete(Void result) {
            super.onPostExecute(result);
            cpuButton.setVisibility(View.GONE);
            Animation mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            cpuButton.startAnimation(mAnimation);
            mAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    doneImage.setVisibility(View.VISIBLE);
                    Animation mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
                    doneImage.startAnimation(mAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            infoText.setVisibility(View.INVISIBLE);
            Animation infoFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            infoText.startAnimation(infoFadeOut);
            infoFadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    infoText.setText(getString(R.string.device_cool));
                    infoText.setVisibility(View.VISIBLE);
                    Animation mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
                    infoText.startAnimation(mAnimation);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            contentText.setVisibility(View.INVISIBLE);
            Animation contentAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
            contentText.startAnimation(contentAnimation);
            contentAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    doneButton.setVisibility(View.VISIBLE);
                    Animation doneAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
                    doneButton.startAnimation(doneAnimation);
                    scanning = false;
                    if ((adInterstitial != null || fbInterstitial != null)
                            && PurchaseManager.isInAppShown(getApplicationContext())) {
                        // The Facebook interstitial is tried first, and AdMob only when that one
                        // is not ready. adShown is set even if neither was shown.
                        if (fbInterstitial != null && fbInterstitial.isAdLoaded()) {
                            fbInterstitial.show();
                        } else if (adInterstitial != null && adInterstitial.isLoaded()) {
                            adInterstitial.show();
                        }
                        adShown = true;
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }

        protected void updateProgress(Void... values) {
            contentText.setText(message);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onScanComplete(aVoid);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            updateProgress(values);
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Returns 0 when the platform has no such dimen.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void tintStatusBar(View statusBar, int color) {
        // Below API 19 nothing changes. On 19–20 the status bar turns translucent, and the
        // placeholder view is sized to its height and painted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarHeight = getStatusBarHeight();
            statusBar.getLayoutParams().height = statusBarHeight;
            statusBar.setBackgroundColor(color);
        }
    }

    View.OnClickListener doneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ll_btn_done:
                    Intent intent = new Intent();
                    intent.putExtra("RESULT_MODE", 11);
                    // The result is set before leaving so it is delivered with the finish. Leaving
                    // goes through onBackPressed, which does nothing while scanning.
                    setResult(RESULT_OK, intent);
                    onBackPressed();
                    break;
                default:
                    break;
            }
        }
    };
}
