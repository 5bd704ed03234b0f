/*
 * Shows a charging-history screen: counts and details of the last charge are read from the
 * "config" SharedPreferences into text views, and a three-page chart pager covers the day before
 * yesterday, yesterday and today. onCreate sets the Realm default configuration, starts MyService
 * and binds the views, then calls loadStats, applyStyles and setupViewPager in that order.
 * onResume calls loadStats again, so the figures refresh whenever the screen comes back into view.
 * The activity is its own page-change listener, and onPageSelected keeps the date label in step
 * with the visible chart, using the same index-to-day mapping as ChartPagerAdapter.getItem.
 */
package mr.battery.dr.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.rey.material.widget.RelativeLayout;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Date;

import me.relex.circleindicator.CircleIndicator;

import mr.battery.dr.R;
import mr.battery.dr.myservice.MyService;
import mr.battery.dr.util.DateUtils;
import mr.battery.dr.util.ThemeColors;

public class BatteryChargeHistory extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private RelativeLayout backButton;
    private CircleIndicator pageIndicator;
    private SharedPreferences preferences;

    private TextView dateView, healthyValue, fullValue, overValue, lastFullValue, modeValue, durationValue, quantityValue;

    /**
     * Colours the status bar in one of two ways: from Lollipop on, through the window itself;
     * below that, tintStatusBar colours a placeholder view behind a translucent bar. The toolbar,
     * the date and the last-charge values take the theme's primary colour, headings get the bold
     * condensed face and the rest get the regular face. Views are looked up again by id rather
     * than through the fields, so this works whatever the fields hold.
     */
    private void applyStyles() {
        ThemeColors.load(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(ThemeColors.primaryColor);
        } else {
            tintStatusBar(findViewById(R.id.statusBarBackground), ThemeColors.primaryColor);
        }
        findViewById(R.id.toolbar).setBackgroundColor(ThemeColors.primaryColor);
        ((TextView) findViewById(R.id.value_last_full)).setTextColor(ThemeColors.primaryColor);
        ((TextView) findViewById(R.id.value_mode)).setTextColor(ThemeColors.primaryColor);
        ((TextView) findViewById(R.id.value_duration)).setTextColor(ThemeColors.primaryColor);
        ((TextView) findViewById(R.id.value_quantity)).setTextColor(ThemeColors.primaryColor);
        ((TextView) findViewById(R.id.date)).setTextColor(ThemeColors.primaryColor);

        // Both faces are loaded from the APK assets on every call, and each is shared by many
        // views below.
        Typeface boldFace = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        Typeface regularFace = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        ((TextView) findViewById(R.id.title_monitor)).setTypeface(boldFace);

        ((TextView) findViewById(R.id.label_healthy)).setTypeface(boldFace);
        ((TextView) findViewById(R.id.value_healthy)).setTypeface(regularFace, Typeface.BOLD);

        ((TextView) findViewById(R.id.value_full)).setTypeface(regularFace, Typeface.BOLD);
        ((TextView) findViewById(R.id.label_full)).setTypeface(boldFace);

        ((TextView) findViewById(R.id.value_over)).setTypeface(regularFace, Typeface.BOLD);
        ((TextView) findViewById(R.id.label_over)).setTypeface(boldFace);

        ((TextView) findViewById(R.id.last_charge)).setTypeface(boldFace);
        ((TextView) findViewById(R.id.label_last_full)).setTypeface(regularFace);
        ((TextView) findViewById(R.id.value_last_full)).setTypeface(regularFace);

        ((TextView) findViewById(R.id.label_mode)).setTypeface(regularFace);
        ((TextView) findViewById(R.id.value_mode)).setTypeface(regularFace);

        ((TextView) findViewById(R.id.label_duration)).setTypeface(regularFace);
        ((TextView) findViewById(R.id.value_duration)).setTypeface(regularFace);

        (((TextView) findViewById(R.id.label_quantity))).setTypeface(regularFace);
        (((TextView) findViewById(R.id.value_quantity))).setTypeface(regularFace);

        ((TextView) findViewById(R.id.last_3_days_charge)).setTypeface(boldFace);

        ((TextView) findViewById(R.id.battery_trend)).setTypeface(regularFace);
        ((TextView) findViewById(R.id.date)).setTypeface(regularFace);
    }

    /**
     * Called from both onCreate and onResume, so it must tolerate running repeatedly on the same
     * views.
     */
    private void loadStats() {
        int healthy, full, over;

        healthy = preferences.getInt("status healthy", 0);
        full = preferences.getInt("status full", 0);
        over = preferences.getInt("status over", 0);

        // A count of zero leaves the view's current text untouched instead of writing "0". On a
        // later onResume, a count that dropped back to zero therefore keeps showing the old
        // number.
        if (healthy != 0) {
            healthyValue.setText("" + healthy);
        }
        if (full != 0) {
            fullValue.setText("" + full);
        }
        if (over != 0) {
            overValue.setText("" + over);
        }

        // When "last full" was never stored, the -1 default still yields a Date. The value is only
        // displayed when formatDay returns something other than "No record".
        Date lastTime = new Date(preferences.getLong("last full", -1));
        String date = DateUtils.formatDay(lastTime);
        if (!date.equals("No record")) {
            // The day string from formatDay is compared with today(), so the two must use the same
            // format; a match picks the today-style text, anything else the other-day style.
            if (!date.equals(DateUtils.today())) {
                lastFullValue.setText(DateUtils.formatOtherDay(lastTime));
            } else {
                lastFullValue.setText(DateUtils.formatToday(lastTime));
            }
        }

        // The three string values are shown exactly as stored; a missing key falls back to the
        // default_record resource text.
        modeValue.setText(preferences.getString("last charging mode", getString(R.string.default_record)));
        durationValue.setText(preferences.getString("duration", getString(R.string.default_record)));
        quantityValue.setText(preferences.getString("quantity", getString(R.string.default_record)));
    }

    /**
     * Index 2 is today, so the chart opens on the last page. An offscreen limit of 2 on three
     * pages keeps every chart fragment alive while swiping. The page listener is added only after
     * setCurrentItem(2), so this initial selection does not reach onPageSelected, which is why
     * onCreate sets the date label itself.
     */
    private void setupViewPager() {
        pagerAdapter = new ChartPagerAdapter(this.getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(2);
        viewPager.setOffscreenPageLimit(2);
        pageIndicator.setViewPager(viewPager);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Below KitKat nothing changes. Otherwise the status bar turns translucent so the layout draws
     * beneath it, and the placeholder view is sized to the bar and filled with tintBg. If
     * getStatusBarHeight returns 0, the placeholder collapses to zero height.
     */
    public void tintStatusBar(View statusBar, int tintBg) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        Window w = getWindow();
        w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        statusBar.getLayoutParams().height = getStatusBarHeight();
        statusBar.setBackgroundColor(tintBg);
    }

    @Override
    public void onPageSelected(int position) {
        // Positions outside 0–2 leave the label as it was; the adapter only ever reports three
        // pages.
        switch (position) {
            case 0:
                dateView.setText(DateUtils.dayBeforeYesterday());
                break;
            case 1:
                dateView.setText(DateUtils.yesterday());
                break;
            case 2:
                dateView.setText(DateUtils.today());
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The platform dimension is looked up by name. getIdentifier returns 0 when it is not found,
     * and the method then returns 0.
     */
    public int getStatusBarHeight() {
        int resourceId = 0;
        int result = 0;
        resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after super.onBackPressed has finished the activity, so the slide-out animation
        // replaces the default exit transition.
        overridePendingTransition(R.anim.slide_out_left, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_battery_charge_history);

        // Configure Realm for the application
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder(this).deleteRealmIfMigrationNeeded().build());
        // Issued every time the screen is created; if the service is already running, Android
        // delivers another start request to it rather than creating a second instance.
        startService(new Intent(this, MyService.class));

        viewPager = (ViewPager) findViewById(R.id.chart);
        backButton = (RelativeLayout) findViewById(R.id.btn_back);
        pageIndicator = (CircleIndicator) findViewById(R.id.indicator);

        dateView = (TextView) findViewById(R.id.date);
        healthyValue = (TextView) findViewById(R.id.value_healthy);
        fullValue = (TextView) findViewById(R.id.value_full);
        overValue = (TextView) findViewById(R.id.value_over);
        lastFullValue = (TextView) findViewById(R.id.value_last_full);
        modeValue = (TextView) findViewById(R.id.value_mode);
        durationValue = (TextView) findViewById(R.id.value_duration);
        quantityValue = (TextView) findViewById(R.id.value_quantity);

        // Must be assigned before loadStats, which reads from it.
        preferences = getSharedPreferences("config", MODE_PRIVATE);
        dateView.setText(DateUtils.today());

        loadStats();
        applyStyles();
        setupViewPager();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadStats();
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the FragmentManager, so getItem runs only
     * when a page's fragment does not exist yet. Index 0 is the oldest day and 2 is today.
     */
    class ChartPagerAdapter extends FragmentPagerAdapter {
        public ChartPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null for any position outside 0–2, which getCount never allows.
            Fragment f=null;
            switch (position) {
                case 2:
                    f = TodayChartFragment.newInstance();
                    break;
                case 1:
                    f = YesterdayChartFragment.newInstance();
                    break;
                case 0:
                    f = BeforeYesterdayChartFragment.newInstance();
                    break;
            }
            return f;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
