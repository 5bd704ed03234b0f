/*
 * Hosts the battery-saver screen: a MaterialTabHost and a ViewPager backed by ModePagerAdapter
 * drive each other, and a settings icon opens SaveModeSettingActivity with request code 2, after
 * which the theme colours are reapplied. When PurchaseManager.isInAppShown is true, a Facebook
 * banner is requested first, and the AdMob banner is requested only from the Facebook error
 * callback. A successful load from either network makes the shared view_ad container visible if
 * that check still passes. Lifecycle callbacks pause, resume and destroy the AdMob view, and
 * destroy the Facebook view only if it was created.
 */
package mr.battery.dr.activity;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.rey.material.widget.FrameLayout;

import mr.battery.dr.AdEventListener;
import mr.battery.dr.R;
import mr.battery.dr.materialtab.MaterialTabHost;
import mr.battery.dr.materialtab.ModePagerAdapter;
import mr.battery.dr.util.PurchaseManager;
import mr.battery.dr.util.ThemeColors;

public class BatterySaverActivity extends FragmentActivity implements ActionBar.TabListener {

    private MaterialTabHost tabHost;
    private ViewPager pager;
    private ModePagerAdapter tabAdapter;
    private FrameLayout backIcon, settingsIcon;
    private RelativeLayout frameView;

    private AdView adView;
    private android.widget.FrameLayout adContainer;

    private com.facebook.ads.AdView facebookAd;
    private RelativeLayout facebookAdContainer;

    /**
     * Same approach as on the charge-history screen: no change below KitKat; otherwise a
     * translucent status bar with a placeholder view sized to its height and filled with tintBg.
     */
    public void tintStatusBar(View statusBar, int tintBg) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        Window w = getWindow();
        w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        int height = getStatusBarHeight();
        statusBar.getLayoutParams().height = height;
        statusBar.setBackgroundColor(tintBg);
    }

    /**
     * Reached only through the Facebook onError callback. The listener re-checks isInAppShown on
     * load, so the container is revealed only if ads should still show at that moment.
     */
    public void loadAdMobBanner() {
        if (getApplicationContext() != null) {
            adView.setAdListener(new AdEventListener(getApplicationContext().getApplicationContext()) {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (PurchaseManager.isInAppShown(getApplicationContext())) {
                        adContainer.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                }
            });

            // The test device id comes from a string resource.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(getString(R.string.test_id))
                    .build();

            adView.loadAd(adRequest);
        }
    }

    /**
     * Creates a 50dp banner for the placement id in the facebook_ads_banner resource and adds it
     * to its container before loading. The facebookAd field stays null until this runs, and
     * onDestroy relies on that.
     */
    public void loadFacebookBanner() {
        facebookAd = new com.facebook.ads.AdView(getApplicationContext(), getString(R.string.facebook_ads_banner), AdSize.BANNER_HEIGHT_50);

        facebookAdContainer.addView(facebookAd);

        facebookAd.setAdListener(new AdListener() {
            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onError(Ad ad, AdError error) {
                // On any Facebook error, this falls back to an AdMob request.
                loadAdMobBanner();
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (PurchaseManager.isInAppShown(getApplicationContext())) {
                    adContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });
        facebookAd.loadAd();
    }

    /**
     * Shared by the back and settings icons and dispatched on view id. Request code 2 is the value
     * onActivityResult checks to reapply the theme.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.icon_back:
                    onBackPressed();
                    break;
                case R.id.icon_setting:
                    Intent setting = new Intent(getApplicationContext(), SaveModeSettingActivity.class);
                    startActivityForResult(setting, 2);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                    break;
            }
        }
    };

    /**
     * Reloads ThemeColors first, so colour choices made in the settings screen take effect here.
     * Needs frameView and tabHost to be bound already.
     */
    public void applyThemeColors() {
        ThemeColors.load(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ThemeColors.primaryColor);
        } else {
            tintStatusBar(findViewById(R.id.statusBarBackground), ThemeColors.primaryColor);
        }
        frameView.setBackgroundColor(ThemeColors.primaryColor);
        tabHost.setNewBackgroundColor(ThemeColors.primaryColor);
    }

    /**
     * Returns 0 when the platform status_bar_height dimension cannot be found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int kResourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (kResourceId > 0) {
            result = getResources().getDimensionPixelSize(kResourceId);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every fragment held by the support FragmentManager receives every result, whatever the
        // request code.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == 2) {
            applyThemeColors();
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives RESULT_OK with an empty intent.
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_left, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_battery_saver);

        adView = (AdView) findViewById(R.id.adView);
        adContainer = (android.widget.FrameLayout) findViewById(R.id.view_ad);

        facebookAdContainer = (RelativeLayout) findViewById(R.id.adFBView);

        // When the check is false, no banner is requested at all, and the ad container keeps its
        // visibility from the layout.
        if (PurchaseManager.isInAppShown(getApplicationContext())) {
            loadFacebookBanner();
        }

        Typeface boldFace = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        ((TextView) findViewById(R.id.title_name)).setTypeface(boldFace);

        frameView = (RelativeLayout) findViewById(R.id.frameview);
        backIcon = (FrameLayout) findViewById(R.id.icon_back);
        settingsIcon = (FrameLayout) findViewById(R.id.icon_setting);
        ((ImageView) findViewById(R.id.img_icon_setting)).setColorFilter(getResources().getColor(R.color.color_white));
        backIcon.setOnClickListener(clickListener);
        settingsIcon.setOnClickListener(clickListener);

        tabHost = (MaterialTabHost) findViewById(R.id.tab_host);
        tabHost.alignLeft();
        tabAdapter = new ModePagerAdapter(getSupportFragmentManager());
        // Adds one titled tab per adapter page, so the tabs and pages always match in number and
        // order.
        for (int i = 0; i < tabAdapter.getCount(); i++) {
            tabHost.addTabWithTitle(tabAdapter.getPageTitleRes(i));
        }

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(tabAdapter);
        // The pager reports swipes to the tab host, and the listener below turns tab taps into
        // page changes, keeping the two in step in both directions.
        pager.setOnPageChangeListener(tabHost);

        tabHost.setOnTabChangeListener(new MaterialTabHost.TabChangeListener() {
            @Override
            public void onTabSelected(int position) {
                pager.setCurrentItem(position);
            }
        });
        // Keeps up to two pages on each side alive while swiping.
        pager.setOffscreenPageLimit(2);

        // Runs last because it colours frameView and tabHost, which are only bound above.
        applyThemeColors();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adView comes from the layout and is always destroyed; facebookAd exists only if
        // loadFacebookBanner ran.
        adView.destroy();
        if (facebookAd != null) {
            facebookAd.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing and resuming the AdMob view follow the activity's own lifecycle.
        adView.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }
}
