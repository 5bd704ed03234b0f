/*
 * Draws yesterday's battery level as a line chart on a 0 to 24 hour axis, built from
 * YesterdayBatteryRecord rows in the default Realm. onCreateView calls setupChart, which stores
 * the chart, configures the axes and calls loadData; onResume loads and redraws again. loadData
 * takes rows from every hour, splits them by hour at rows whose id contains "full", and adds a
 * dashed line from the origin to the "start" row. It adds no set for the "now" row.
 */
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
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import mr.battery.dr.R;
import mr.battery.dr.model.YesterdayBatteryRecord;
import mr.battery.dr.util.ThemeColors;

/**
 * Each loadData call rebuilds the chart's LineData from Realm; the chart view is the only state
 * held.
 */
public class YesterdayChartFragment extends Fragment {

    /**
     * Assigned in setupChart; loadData and onResume dereference it, so they must run after
     * onCreateView.
     */
    private LineChart chart;

    /**
     * Any exception skips the chart update and is dropped after the Realm is closed.
     */
    private void loadData() {

        Realm realm = null;

        try {

            realm = Realm.getDefaultInstance();

            // Used below to drop the whole-hour row at the start hour.
            YesterdayBatteryRecord startRecord =
                    realm.where(YesterdayBatteryRecord.class).equalTo("id", "start").findFirst();

            LineData lineData = new LineData();

            RealmResults<YesterdayBatteryRecord> records;

            // No upper bound on the hour, since the whole day is shown. A start at 14.2 rounds to
            // 14 and removes a row at 14.0, while the start row stays unless its own hour is
            // whole.
            if (startRecord != null) {

                records = realm.where(YesterdayBatteryRecord.class)
                        .notEqualTo("id", "now")
                        .notEqualTo("hour", Float.valueOf(Math.round(startRecord.getHour()))).findAll().sort("hour");
            } else {

                records = realm.where(YesterdayBatteryRecord.class)
                        .notEqualTo("id", "now").findAll().sort("hour");
            }

            // Start of the segment still being collected; it moves past each full record.
            int setStartIndex = 0;

            for (int index = 0; index < records.size(); index ++) {

                // For hours 1, 2, 3 (full), 4, 5, index 2 gives a no-circle set through 2, 3 and 4
                // and a circled set for 1 and 2; setStartIndex becomes 3, and the last record
                // later flushes 4 and 5.
                if (records.get(index).getId().contains("full")) {

                    List<Entry> entries = new ArrayList<>();
                    List<Entry> fullEntries = new ArrayList<>();

                    // These guards keep the neighbour reads inside the list when the full record
                    // is at either end.
                    if (index != 0) {

                        entries.add(new Entry(records.get(index - 1).getHour(), records.get(index - 1).getPercentage()));
                    }

                    entries.add(new Entry(records.get(index).getHour(), records.get(index).getPercentage()));

                    if (index < records.size() - 1) {

                        entries.add(new Entry(records.get(index + 1).getHour(), records.get(index + 1).getPercentage()));
                    }

                    LineDataSet dataSet = new LineDataSet(entries, "");

                    dataSet.setColor(ThemeColors.LINE_COLOR);

                    dataSet.setDrawCircles(false);
                    dataSet.setLineWidth(1.5f);

                    dataSet.setDrawValues(false);
                    dataSet.setDrawFilled(true);

                    // The full record is excluded here; this list is empty when the segment has
                    // nothing before it.
                    for (int i = setStartIndex; i < index; i ++) {

                        fullEntries.add(new Entry(records.get(i).getHour(), records.get(i).getPercentage()));
                    }

                    LineDataSet fullDataSet = new LineDataSet(fullEntries, "");

                    fullDataSet.setColor(ThemeColors.LINE_COLOR);
                    fullDataSet.setCircleColor(ThemeColors.CIRCLE_COLOR);

                    fullDataSet.setLineWidth(1.5f);
                    fullDataSet.setCircleRadius(3.0f);
                    // Circles in this set are solid, while the trailing set below draws them with
                    // a hole.
                    fullDataSet.setDrawCircleHole(false);
                    fullDataSet.setCircleHoleRadius(3.0f);

                    fullDataSet.setDrawValues(false);
                    fullDataSet.setDrawFilled(true);

                    // API 18 and up uses the fill drawable; earlier versions use the flat fill
                    // colour.
                    if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                        Drawable drawable = ContextCompat.getDrawable(getActivity(), ThemeColors.FILL_DRAWABLE);

                        dataSet.setFillDrawable(drawable);
                        fullDataSet.setFillDrawable(drawable);
                    } else {

                        dataSet.setFillColor(ThemeColors.FILL_COLOR);
                        fullDataSet.setFillColor(ThemeColors.FILL_COLOR);
                    }

                    lineData.addDataSet(dataSet);
                    lineData.addDataSet(fullDataSet);

                    setStartIndex = index + 1;

                } else if (index == records.size() - 1) {

                    // Runs only for a last record that is not full, gathering everything after the
                    // last full record into one circled set.
                    List<Entry> entries = new ArrayList<>();

                    for (int i = setStartIndex; i <= index; i ++) {

                        entries.add(new Entry(records.get(i).getHour(), records.get(i).getPercentage()));
                    }

                    LineDataSet dataSet = new LineDataSet(entries, "");

                    dataSet.setColor(ThemeColors.LINE_COLOR);
                    dataSet.setCircleColor(ThemeColors.CIRCLE_COLOR);
                    dataSet.setLineWidth(1.5f);
                    dataSet.setCircleRadius(3.0f);
                    dataSet.setDrawCircleHole(true);
                    dataSet.setCircleHoleRadius(3.0f);

                    dataSet.setDrawValues(false);
                    dataSet.setDrawFilled(true);

                    if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                        Drawable drawable = ContextCompat.getDrawable(getActivity(), ThemeColors.FILL_DRAWABLE);
                        dataSet.setFillDrawable(drawable);
                    } else {

                        dataSet.setFillColor(ThemeColors.FILL_COLOR);
                    }

                    lineData.addDataSet(dataSet);
                }
            }

            if (!records.isEmpty()) {

                // Dashed line from (0, 0) to the start row, found among the filtered records. If
                // it was filtered out, for example because its hour is a whole number, only the
                // origin point remains.
                List<Entry> startRecordEntries = new ArrayList<>();

                startRecordEntries.add(new Entry(0f, 0f));

                YesterdayBatteryRecord startBatteryRecord = records.where().equalTo("id", "start").findFirst();

                if (startBatteryRecord != null) {

                    startRecordEntries.add(new Entry(startBatteryRecord.getHour(), startBatteryRecord.getPercentage()));
                }

                LineDataSet startDataSet = new LineDataSet(startRecordEntries, "");

                startDataSet.setColor(ThemeColors.LINE_COLOR);
                startDataSet.enableDashedLine(10f, 5f, 0f);

                startDataSet.setDrawCircles(false);
                startDataSet.setLineWidth(1f);
                startDataSet.setDrawValues(false);
                startDataSet.setDrawFilled(true);

                // The fill is set here because no "now" set exists to share the drawable with, as
                // there is in the today chart.
                if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                    Drawable drawable = ContextCompat.getDrawable(getActivity(), ThemeColors.FILL_DRAWABLE);
                    startDataSet.setFillDrawable(drawable);
                } else {

                    startDataSet.setFillColor(ThemeColors.FILL_COLOR);
                }

                lineData.addDataSet(startDataSet);

                // Reached only when records is not empty.
                chart.setData(lineData);
            }

            // Closed after every data set is built from the query results.
            realm.close();
        } catch (Exception e) {

            if (realm != null) {

                realm.close();
            }
        }
    }

    /**
     * Returns a fragment with an empty argument bundle, which nothing here reads.
     */
    public static YesterdayChartFragment newInstance() {

        Bundle args = new Bundle();

        YesterdayChartFragment fragment = new YesterdayChartFragment();

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Disables touch, the legend, the description and the right axis, and pins x to 0 to 24 and y
     * to 0 to 100 before the first load.
     */
    private void setupChart(View view) {

        chart = (LineChart) view.findViewById(R.id.yesterday_chart);

        chart.setDescription(null);

        chart.getLegend().setEnabled(false);

        chart.setDrawGridBackground(false);
        chart.setTouchEnabled(false);

        chart.setNoDataText(getString(R.string.no_chart_data_available));

        XAxis xAxis = chart.getXAxis();

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);

        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // Truncates the hour and pads it with a zero: 9.6 gives "09:00" and 21 gives
                // "21:00".
                return value < 10 ? "0" + (int) value + ":00" : (int) value + ":00";
            }
        });

        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(24f);

        xAxis.setAxisLineColor(getActivity().getResources().getColor(R.color.axis_line_color));
        xAxis.setTextColor(getActivity().getResources().getColor(R.color.color_text_chart));

        YAxis yAxisLeft = chart.getAxisLeft();

        yAxisLeft.setDrawAxisLine(false);

        yAxisLeft.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // An empty label at 0 keeps the baseline unlabelled; 75 shows as "75%".
                return value == 0 ? "" : (int) value + "%";
            }
        });

        yAxisLeft.setAxisMaximum(100f);
        yAxisLeft.setAxisMinimum(0f);

        yAxisLeft.enableGridDashedLine(10f, 10f, 0f);

        yAxisLeft.setTextColor(getActivity().getResources().getColor(R.color.color_text_chart));
        yAxisLeft.setGridColor(getActivity().getResources().getColor(R.color.color_text_chart));
        yAxisLeft.setAxisLineColor(getActivity().getResources().getColor(R.color.axis_line_color));

        chart.getAxisRight().setEnabled(false);

        // Called after chart is assigned, as loadData requires.
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_yesterday_chart, container, false);

        /** Setup chart */
        setupChart(view);

        return view;
    }

    @Override
    public void onResume() {
        // Repeats the setupChart load on first show and refreshes after later pauses.
        super.onResume();

        // Load data again. For updating the chart
        loadData();

        // Redraws with the data just loaded.
        chart.invalidate();
    }
}
