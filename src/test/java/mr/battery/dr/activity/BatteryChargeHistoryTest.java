/*
 * Checks the charge-history screen under Robolectric. A BatteryDriver records battery readings for
 * three days before the activity is built. The tests then read the statistic labels and the points
 * of the three line charts. Each chart's points are flattened into "x:y" strings, so a test can
 * check that the expected points are present regardless of data-set order or extra points.
 * tearDown closes the driver after every test.
 */
package mr.battery.dr.activity;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import mr.battery.dr.R;
import mr.battery.dr.myservice.BatteryDriver;
import mr.battery.dr.myservice.MyService;
import mr.battery.dr.util.DateUtils;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BatteryChargeHistoryTest {

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets a fresh driver, and
     * tearDown closes it.
     */
    private final BatteryDriver driver = new BatteryDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    private static String text(BatteryChargeHistory activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The points of all the chart's data sets, each as "hour:percentage". */
    private static Set<String> points(BatteryChargeHistory activity, int chart) {
        Set<String> points = new HashSet<>();
        for (LineDataSet set : ((LineChart) activity.findViewById(chart)).getData().getDataSets()) {
            for (Entry entry : set.getValues()) {
                // Both values are floats, so they print with a decimal: a reading of 100% at 9.5
                // becomes "9.5:100.0", the form the assertions use.
                points.add(entry.getX() + ":" + entry.getY());
            }
        }
        return points;
    }

    @Test
    public void showsTheStatisticsAndTheChartsOfThreeDays() {
        // The first two days get two discharging points each; the last day charges on AC from 20%
        // to 100% and is then unplugged at full.
        driver.at(0, 10.25f);
        driver.battery(60, 0);
        driver.at(0, 12);
        driver.battery(50, 0);
        driver.at(1, 9.25f);
        driver.battery(80, 0);
        driver.at(1, 11);
        driver.battery(70, 0);
        driver.at(2, 7.75f);
        driver.battery(20, BATTERY_PLUGGED_AC);
        driver.at(2, 9.5f);
        driver.battery(100, BATTERY_PLUGGED_AC);
        driver.battery(100, 0);

        BatteryChargeHistory activity = Robolectric.buildActivity(BatteryChargeHistory.class).setup().get();
        assertEquals("0", text(activity, R.id.value_healthy));
        assertEquals("1", text(activity, R.id.value_full));
        assertEquals("0", text(activity, R.id.value_over));
        assertEquals("09:30", text(activity, R.id.value_last_full));
        assertEquals("AC", text(activity, R.id.value_mode));
        // The expected labels follow from the last day: charging from 7.75 to 9.5 takes 1.75 h,
        // shown as "1h 45m"; 100 - 20 gives "80%"; and 9.5 is the "09:30" of the last full charge.
        assertEquals("1h 45m", text(activity, R.id.value_duration));
        assertEquals("80%", text(activity, R.id.value_quantity));
        assertEquals(DateUtils.today(), text(activity, R.id.date));
        // containsAll lets the chart hold more points than these, and 9.0:100.0 must be among them
        // besides the two charging readings.
        assertTrue(points(activity, R.id.today_chart).containsAll(Arrays.asList("7.75:20.0", "9.0:100.0", "9.5:100.0")));

        // The pager starts on today; page 1 is yesterday and page 0 the day before, and the date
        // label follows the page shown.
        ViewPager pager = (ViewPager) activity.findViewById(R.id.chart);
        pager.setCurrentItem(1);
        assertEquals(DateUtils.yesterday(), text(activity, R.id.date));
        assertTrue(points(activity, R.id.yesterday_chart).containsAll(Arrays.asList("9.25:80.0", "11.0:70.0")));
        pager.setCurrentItem(0);
        assertEquals(DateUtils.dayBeforeYesterday(), text(activity, R.id.date));
        assertTrue(points(activity, R.id.before_yesterday_chart).containsAll(Arrays.asList("10.25:60.0", "12.0:50.0")));
    }

    @Test
    public void withNoRecordsTheChartsShowTheirNoDataText() {
        BatteryChargeHistory activity = Robolectric.buildActivity(BatteryChargeHistory.class).setup().get();
        // Even with no records, opening the screen starts MyService, seen as the next started
        // service.
        assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        for (int chart : new int[]{R.id.today_chart, R.id.yesterday_chart, R.id.before_yesterday_chart}) {
            // A chart with nothing to draw has null data; the labels fall back to the
            // default_record string.
            assertNull(((LineChart) activity.findViewById(chart)).getData());
        }
        assertEquals(activity.getString(R.string.default_record), text(activity, R.id.value_mode));
        assertEquals(activity.getString(R.string.default_record), text(activity, R.id.value_last_full));
    }
}
