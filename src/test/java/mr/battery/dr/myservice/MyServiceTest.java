package mr.battery.dr.myservice;

import android.content.SharedPreferences;

import io.realm.Realm;
import io.realm.RealmObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mr.battery.dr.model.HistoryEntry;
import mr.battery.dr.model.TodayBatteryRecord;
import mr.battery.dr.model.YesterdayBatteryRecord;

import static android.os.BatteryManager.BATTERY_PLUGGED_AC;
import static android.os.BatteryManager.BATTERY_PLUGGED_USB;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

    private final BatteryDriver driver = new BatteryDriver();
    private final SharedPreferences config = RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);

    @After
    public void tearDown() {
        driver.close();
    }

    /** The records of a model in hour order, each as "id hour percentage". */
    private static List<String> records(Class<? extends RealmObject> type) {
        List<String> found = new ArrayList<>();
        Realm realm = Realm.getDefaultInstance();
        for (RealmObject record : realm.where(type).findAll().sort("hour")) {
            if (record instanceof TodayBatteryRecord) {
                TodayBatteryRecord r = (TodayBatteryRecord) record;
                found.add(r.getId() + " " + r.getHour() + " " + r.getPercentage());
            } else if (record instanceof YesterdayBatteryRecord) {
                YesterdayBatteryRecord r = (YesterdayBatteryRecord) record;
                found.add(r.getId() + " " + r.getHour() + " " + r.getPercentage());
            } else {
                HistoryEntry r = (HistoryEntry) record;
                found.add(r.getState() + " " + r.getHour() + " " + r.getLevel());
            }
        }
        realm.close();
        return found;
    }

    @Test
    public void recordsTheLevelsAndAFullChargeAsTheChartsRecords() {
        driver.at(0, 8.5f);
        driver.battery(40, 0);
        driver.at(0, 9.25f);
        driver.battery(38, 0);
        driver.at(0, 9.75f);
        driver.battery(37, 0);
        driver.at(0, 10.5f);
        driver.battery(37, BATTERY_PLUGGED_AC);
        driver.at(0, 11.5f);
        driver.battery(100, BATTERY_PLUGGED_AC);
        driver.at(0, 12.25f);
        driver.battery(100, BATTERY_PLUGGED_AC);

        assertEquals(Arrays.asList("start 8.5 40.0", "9 9.0 38.0", "10 10.0 37.0", "11 11.0 100.0", "full 11.5 100.0",
                "12 12.0 100.0", "now 12.25 100.0"), records(TodayBatteryRecord.class));
    }

    @Test
    public void theEndOfEachChargeWritesItsStatistics() {
        // Plugged in on AC at 30%, full an hour later, left plugged in for another hour.
        driver.at(0, 8);
        driver.battery(30, BATTERY_PLUGGED_AC);
        driver.at(0, 9);
        driver.battery(100, BATTERY_PLUGGED_AC);
        long full = System.currentTimeMillis();
        driver.at(0, 10);
        driver.battery(100, 0);
        assertEquals(full, config.getLong("last full", -1), 1000);
        assertEquals(1, config.getInt("status over", 0));
        assertEquals("AC", config.getString("last charging mode", null));
        assertEquals("2h 00m", config.getString("duration", null));
        assertEquals("70%", config.getString("quantity", null));

        // Unplugged before full: a healthy charge.
        driver.at(0, 12);
        driver.battery(60, BATTERY_PLUGGED_USB);
        driver.at(0, 12.75f);
        driver.battery(80, BATTERY_PLUGGED_USB);
        driver.at(0, 13);
        driver.battery(85, 0);
        assertEquals(1, config.getInt("status healthy", 0));
        assertEquals("USB", config.getString("last charging mode", null));
        assertEquals("1h 00m", config.getString("duration", null));
        assertEquals("25%", config.getString("quantity", null));

        // Unplugged a quarter of an hour after full: a full charge.
        driver.at(0, 14);
        driver.battery(90, BATTERY_PLUGGED_AC);
        driver.at(0, 14.5f);
        driver.battery(100, BATTERY_PLUGGED_AC);
        driver.at(0, 14.75f);
        driver.battery(100, 0);
        assertEquals(1, config.getInt("status full", 0));
        assertEquals(1, config.getInt("status over", 0));
        assertEquals(1, config.getInt("status healthy", 0));
        assertEquals("0h 45m", config.getString("duration", null));
        assertEquals("10%", config.getString("quantity", null));
    }

    @Test
    public void aDayChangeMovesTheRecordsBackADay() {
        driver.at(0, 20);
        driver.battery(50, 0);
        driver.at(0, 21);
        driver.battery(45, 0);
        driver.at(1, 7);
        driver.battery(90, 0);
        List<String> firstDay = Arrays.asList("start 20.0 50.0", "now 21.0 45.0", "21 21.0 45.0");
        assertEquals(firstDay, records(YesterdayBatteryRecord.class));
        assertEquals(Arrays.asList("start 7.0 90.0", "now 7.0 90.0"), records(TodayBatteryRecord.class));
        assertTrue(records(HistoryEntry.class).isEmpty());

        driver.at(2, 6.5f);
        driver.battery(80, 0);
        assertEquals(firstDay, records(HistoryEntry.class));
        assertEquals(Arrays.asList("start 7.0 90.0", "now 7.0 90.0"), records(YesterdayBatteryRecord.class));
        assertEquals(Arrays.asList("start 6.5 80.0", "now 6.5 80.0"), records(TodayBatteryRecord.class));
    }

    @Test
    public void daysWithoutReadingsMoveTheRecordsBackAsManyDays() {
        driver.at(0, 20);
        driver.battery(50, 0);
        driver.at(2, 8);
        driver.battery(90, 0);
        assertEquals(Arrays.asList("start 20.0 50.0", "now 20.0 50.0"), records(HistoryEntry.class));
        assertTrue(records(YesterdayBatteryRecord.class).isEmpty());

        driver.at(6, 8);
        driver.battery(70, 0);
        assertTrue(records(HistoryEntry.class).isEmpty());
        assertTrue(records(YesterdayBatteryRecord.class).isEmpty());
        assertEquals(Arrays.asList("start 8.0 70.0", "now 8.0 70.0"), records(TodayBatteryRecord.class));
    }
}
