package mr.battery.dr.activity;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.realm.implementation.RealmLineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import io.realm.Realm;
import io.realm.s;

import java.util.ArrayList;
import java.util.List;

import mr.battery.dr.R;
import mr.battery.dr.model.TodayBatteryRecord;
import mr.battery.dr.util.DateUtils;
import mr.battery.dr.util.ThemeColors;

/**
 * Fragment charting today's battery percentage by hour. It splits the records into line sets
 * around records whose id contains "full", draws a set from the origin to the "start" record, and
 * adds a set bound directly to Realm results.
 */
public class TodayChartFragment extends Fragment {

    private LineChart chart;

    /**
     * Builds a new LineData on every call, so each reload replaces the chart's sets instead of
     * adding to them.
     */
    private void loadData() {

        Realm realm = null;

        try {

            realm = Realm.l();

            // The "start" record, when it exists, changes the query below. Its hour is rounded, so
            // 7.6 becomes 8.0.
            TodayBatteryRecord startRecord = realm.a(TodayBatteryRecord.class).a("id", "start").c();

            LineData lineData = new LineData();

            s<TodayBatteryRecord> records;

            if (startRecord != null) {

                // Unlike the yesterday chart, this query also takes DateUtils.getCurrentHour().
                records = realm.a(TodayBatteryRecord.class).a("hour", DateUtils.getCurrentHour())
                        .b("id", "now")
                        .b("hour", Float.valueOf(Math.round(startRecord.getHour()))).b().a("hour");
            } else {

                records = realm.a(TodayBatteryRecord.class).a("hour", DateUtils.getCurrentHour())
                        .b("id", "now").b().a("hour");
            }

            // First record not yet drawn. Each "full" record moves it past itself, so runs never
            // repeat points except the neighbours drawn around a "full" record.
            int setStartIndex = 0;

            // With ids [a, b, full, c, d], index 2 draws points 1..3 and the run 0..1, then index
            // 4 draws the trailing run 3..4.
            for (int index = 0; index < records.size(); index ++) {

                if (records.a(index).getId().contains("full")) {

                    List<Entry> entries = new ArrayList<>();
                    List<Entry> fullEntries = new ArrayList<>();

                    // A "full" record at index 0 has no predecessor and one at the end has no
                    // successor, so this set can shrink to one or two points.
                    if (index != 0) {

                        entries.add(new Entry(records.a(index - 1).getHour(), records.a(index - 1).getPercentage()));
                    }

                    entries.add(new Entry(records.a(index).getHour(), records.a(index).getPercentage()));

                    if (index < records.size() - 1) {

                        entries.add(new Entry(records.a(index + 1).getHour(), records.a(index + 1).getPercentage()));
                    }

                    LineDataSet dataSet = new LineDataSet(entries, "");

                    dataSet.b(ThemeColors.LINE_COLOR);

                    dataSet.b(false);
                    dataSet.e(1.5f);

                    dataSet.a(false);
                    dataSet.d(true);

                    // From setStartIndex up to but excluding the "full" record. It is empty when
                    // two "full" records are adjacent or the first record is "full".
                    for (int i = setStartIndex; i < index; i ++) {

                        fullEntries.add(new Entry(records.a(i).getHour(), records.a(i).getPercentage()));
                    }

                    LineDataSet fullDataSet = new LineDataSet(fullEntries, "");

                    fullDataSet.b(ThemeColors.LINE_COLOR);
                    fullDataSet.f(ThemeColors.CIRCLE_COLOR);

                    fullDataSet.e(1.5f);
                    fullDataSet.c(3.0f);
                    fullDataSet.c(true);
                    fullDataSet.d(3.0f);

                    fullDataSet.a(false);
                    fullDataSet.d(true);

                    // Below API 18 a plain fill colour is used instead of the drawable.
                    if (Utils.d() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                        Drawable drawable = ContextCompat.getDrawable(h(), ThemeColors.FILL_DRAWABLE);

                        dataSet.setFillDrawable(drawable);
                        fullDataSet.setFillDrawable(drawable);
                    } else {

                        dataSet.g(ThemeColors.FILL_COLOR);
                        fullDataSet.g(ThemeColors.FILL_COLOR);
                    }

                    lineData.a(dataSet);
                    lineData.a(fullDataSet);

                    setStartIndex = index + 1;

                } else if (index == records.size() - 1) {

                    // Reached only when the last record is not "full". A "full" last record
                    // therefore gets no trailing run.
                    List<Entry> entries = new ArrayList<>();

                    for (int i = setStartIndex; i <= index; i ++) {

                        entries.add(new Entry(records.a(i).getHour(), records.a(i).getPercentage()));
                    }

                    LineDataSet dataSet = new LineDataSet(entries, "");

                    dataSet.b(ThemeColors.LINE_COLOR);
                    dataSet.f(ThemeColors.CIRCLE_COLOR);

                    dataSet.e(1.5f);
                    dataSet.c(3.0f);
                    dataSet.d(3.0f);
                    dataSet.c(true);

                    dataSet.a(false);
                    dataSet.d(true);

                    if (Utils.d() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                        Drawable drawable = ContextCompat.getDrawable(h(), ThemeColors.FILL_DRAWABLE);
                        dataSet.setFillDrawable(drawable);
                    } else {

                        dataSet.g(ThemeColors.FILL_COLOR);
                    }

                    lineData.a(dataSet);
                }
            }

            // With no records setData is never called, so the chart keeps its previous data or
            // shows the no-data text.
            if (!records.isEmpty()) {

                List<Entry> startRecordEntries = new ArrayList<>();

                // The start set always begins at the origin (0 h, 0 %).
                startRecordEntries.add(new Entry(0f, 0f));

                TodayBatteryRecord startBatteryRecord = records.b().a("id", "start").c();

                // When no "start" record comes back, the set holds only the origin point.
                if (startBatteryRecord != null) {

                    startRecordEntries.add(new Entry(startBatteryRecord.getHour(), startBatteryRecord.getPercentage()));
                }

                LineDataSet startDataSet = new LineDataSet(startRecordEntries, "");

                startDataSet.b(ThemeColors.LINE_COLOR);
                startDataSet.a(10f, 5f, 0f);

                startDataSet.b(false);
                startDataSet.e(1f);
                startDataSet.a(false);
                startDataSet.d(true);

                s<TodayBatteryRecord> nowBatteryRecord = realm.a(TodayBatteryRecord.class)
                        .a("hour", Float.valueOf(records.c().getHour())).a().
                        a("id", "now").b();

                // Reads the "hour" and "percentage" fields straight from the Realm results rather
                // than from Entry lists.
                RealmLineDataSet<TodayBatteryRecord> dataSet = new RealmLineDataSet<>(nowBatteryRecord, "hour", "percentage");

                dataSet.b(ThemeColors.LINE_COLOR);
                dataSet.c(false);
                dataSet.b(1.5f);

                dataSet.a(false);
                dataSet.b(true);

                if (Utils.d() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                    Drawable drawable = ContextCompat.getDrawable(h(), ThemeColors.FILL_DRAWABLE);

                    dataSet.setFillDrawable(drawable);
                    startDataSet.setFillDrawable(drawable);
                } else {

                    dataSet.f(ThemeColors.FILL_COLOR);
                    startDataSet.g(ThemeColors.FILL_COLOR);
                }

                lineData.a(startDataSet);
                lineData.a(dataSet);

                chart.setData(lineData);
            }

            // The Realm is closed on success and, if opened, in the catch. An exception before
            // setData leaves the chart's earlier data in place.
            realm.close();
        } catch (Exception e) {

            if (realm != null) {

                realm.close();
            }
        }
    }

    public static TodayChartFragment newInstance() {

        Bundle args = new Bundle();

        TodayChartFragment fragment = new TodayChartFragment();

        fragment.g(args);

        return fragment;
    }

    private void setupChart(View view) {

        chart = (LineChart) view.findViewById(R.id.today_chart);

        chart.setDescription(null);

        chart.getLegend().b(false);

        chart.setDrawGridBackground(false);
        chart.setTouchEnabled(false);

        chart.setNoDataText(getString(R.string.no_chart_data_available));

        XAxis xAxis = chart.getXAxis();

        xAxis.a(XAxis.XAxisPosition.BOTTOM);
        xAxis.a(false);

        xAxis.a(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // The cast truncates, so 7.0 gives "07:00" and 13.6 gives "13:00".
                return value < 10 ? "0" + (int) value + ":00" : (int) value + ":00";
            }
        });

        xAxis.a(0f);
        xAxis.b(24f);
        xAxis.b(h().getResources().getColor(R.color.axis_line_color));
        xAxis.e(h().getResources().getColor(R.color.color_text_chart));

        YAxis yAxisLeft = chart.getAxisLeft();

        yAxisLeft.c(false);

        yAxisLeft.a(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                String suffix = "%";

                // The zero label is left blank. 50f gives "50%".
                return value == 0 ? "" : (int) value + suffix;
            }
        });

        yAxisLeft.b(100f);
        yAxisLeft.a(0f);

        yAxisLeft.a(10f, 10f, 0f);

        yAxisLeft.c(5);

        yAxisLeft.e(h().getResources().getColor(R.color.color_text_chart));
        yAxisLeft.a(h().getResources().getColor(R.color.color_text_chart));
        yAxisLeft.b(h().getResources().getColor(R.color.axis_line_color));

        chart.getAxisRight().b(false);

        // Data is loaded only after the axes and formatters are configured.
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_today_chart, container, false);

        /** Setup chart */
        setupChart(view);

        return view;
    }

    @Override
    public void p() {
        super.p();

        // Load data again. For updating the chart
        loadData();

        // Redraws so the reloaded sets appear.
        chart.invalidate();
    }
}
