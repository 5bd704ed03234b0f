/*
 * Hosts tabbed pages from TabPagerAdapter in a ViewPager kept in step with a MaterialTabHost, plus
 * an optional banner ad strip. When PurchaseManager.isInAppShown is true at creation, a Facebook
 * banner is requested; if it errors, an AdMob banner takes its place. Either banner makes the ad
 * container visible on load only while that check still holds. Status bar, header and tab colors
 * come from ThemeColors and are reapplied on every resume, and activity results are forwarded to
 * all hosted fragments.
 */
package mr.battery.dr.activity;

import android.app.ActionBar;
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
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Iterator;

import mr.battery.dr.AdEventListener;
import mr.battery.dr.R;
import mr.battery.dr.materialtab.MaterialTabHost;
import mr.battery.dr.materialtab.TabPagerAdapter;
import mr.battery.dr.util.PurchaseManager;
import mr.battery.dr.util.ThemeColors;

public class MonitorActivity extends FragmentActivity implements ActionBar.TabListener {

    private MaterialTabHost tabHost;
    private FrameLayout backButton;
    private TabPagerAdapter tabAdapter;
    private ViewPager viewPager;

    /**
     * Outer container for the banners; it becomes visible only when an ad loads while isInAppShown
     * is true.
     */
    private FrameLayout adContainer;

    /**
     * AdMob banner from the layout; it is loaded only as the fallback when the Facebook banner
     * errors, but it is paused, resumed and destroyed with the activity in every case.
     */
    private AdView adView;

    /**
     * Created only by loadFacebookBanner, so it stays null when isInAppShown was false at
     * creation; onDestroy checks for that.
     */
    private com.facebook.ads.AdView facebookBannerAd;

    private RelativeLayout facebookAdContainer;

    private Typeface typeface;

    /**
     * ThemeColors.load runs first so primaryColor is current before it is used below. This needs
     * tabHost set, so in onCreate it must come after tabHost is assigned.
     */
    private void applyWindowTheme() {

        ThemeColors.load(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // let the window draw the status bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // finally change the color
            window.setStatusBarColor(ThemeColors.primaryColor);
        } else {
            applyStatusBarColor(findViewById(R.id.statusBarBackground), ThemeColors.primaryColor);
        }

        findViewById(R.id.frameview).setBackgroundColor(ThemeColors.primaryColor);

        tabHost.setNewBackgroundColor(ThemeColors.primaryColor);
    }

    /**
     * Same placeholder approach as the language screen: on KitKat and later the bar turns
     * translucent and statusBar is sized to its height and painted; older versions are left as
     * they are.
     */
    public void applyStatusBarColor(View statusBar, int color) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int statusBarHeight = getStatusBarHeight();
            statusBar.getLayoutParams().height = statusBarHeight;
            statusBar.setBackgroundColor(color);
        }
    }

    /**
     * Sets the listener before loadAd so the loaded callback is in place for the result; that
     * callback shows the container only when isInAppShown is true, and a failed load leaves it
     * hidden.
     */
    public void loadAdMobBanner() {

        if (getApplicationContext() != null) {
            adView.setAdListener(new AdEventListener(getApplicationContext().getApplicationContext()) {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    if (PurchaseManager.isInAppShown(MonitorActivity.this.getApplicationContext())) {
                        adContainer.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                }
            });

            // The test device id comes from the test_id string resource.
            AdRequest adRequest = new AdRequest.Builder().addTestDevice(getString(R.string.test_id)).build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Creates the Facebook banner and adds it to its container. On error it falls back to the
     * AdMob banner, and in onAdLoaded it shows the container when isInAppShown is true.
     */
    public void loadFacebookBanner() {

        facebookBannerAd = new com.facebook.ads.AdView(getApplicationContext(), getString(R.string.facebook_ads_banner), com.facebook.ads.AdSize.BANNER_HEIGHT_50);

        facebookAdContainer.addView(facebookBannerAd);

        facebookBannerAd.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onError(Ad ad, com.facebook.ads.AdError error) {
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

        facebookBannerAd.loadAd();
    }

    /**
     * Returns the system status_bar_height dimen in pixels, or 0 when the resource is not found.
     */
    public int getStatusBarHeight() {

        int result = 0;

        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            result = getResources().getDimensionPixelSize(resId);
        }

        return result;
    }

    /**
     * Passes each result to every fragment the support manager holds, so whichever tab fragment
     * started the request can handle it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Iterator<Fragment> iterator = getSupportFragmentManager().getFragments().iterator();

        while (iterator.hasNext()) {
            iterator.next().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Plays slide_out_left and fade_out as the activity closes; the call follows
     * super.onBackPressed so it applies to that closing transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_out_left, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_monitor);

        adView = (AdView) findViewById(R.id.adView);
        adContainer = (FrameLayout) findViewById(R.id.view_ad);

        facebookAdContainer = (RelativeLayout) findViewById(R.id.adFBView);
        // The Facebook banner, and through its error path the AdMob one, is requested only when
        // isInAppShown is true.
        if (PurchaseManager.isInAppShown(getApplicationContext())) {
            loadFacebookBanner();
        }

        typeface = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        ((TextView) findViewById(R.id.title_name)).setTypeface(typeface);

        backButton = (FrameLayout) findViewById(R.id.icon_back);
        backButton.setOnClickListener(backClickListener);

        tabHost = (MaterialTabHost) findViewById(R.id.tab_host);
        tabHost.alignLeft();

        tabAdapter = new TabPagerAdapter(getSupportFragmentManager());

        // One tab per adapter page, added in the same order, so a tab index and a pager position
        // always refer to the same page.
        for (int i = 0; i < tabAdapter.getCount(); i++) {
            tabHost.addTabWithTitle(tabAdapter.getPageTitleRes(i));
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(tabAdapter);
        // Two-way sync: page swipes reach the tab host as its page-change listener, and tab taps
        // move the pager through the listener below.
        viewPager.setOnPageChangeListener(tabHost);

        tabHost.setOnTabChangeListener(new MaterialTabHost.TabChangeListener() {

            @Override
            public void onTabSelected(int position) {
                viewPager.setCurrentItem(position);
            }
        });

        // Keeps up to two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        // Runs last because applyWindowTheme touches tabHost, which is only assigned above.
        applyWindowTheme();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adView.destroy();
        if (facebookBannerAd != null) {
            facebookBannerAd.destroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        adView.pause();
    }

    /**
     * Reapplies the theme on every resume, reloading ThemeColors, so color changes made while away
     * show up here.
     */
    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
        applyWindowTheme();
    }

    /**
     * The ActionBar.TabListener methods are left empty; tab switching goes through MaterialTabHost
     * instead.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, android.app.FragmentTransaction fragmentTransaction) {
    }

    /**
     * Handles only the back icon; any other id is ignored.
     */
    View.OnClickListener backClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                case R.id.icon_back:
                    onBackPressed();
                    break;

                default:
                    break;
            }
        }
    };
}
