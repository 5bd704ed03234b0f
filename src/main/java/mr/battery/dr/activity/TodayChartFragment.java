/*
 * Draws today's battery level as a line chart on a 0 to 24 hour axis, built from
 * TodayBatteryRecord rows in the default Realm. onCreateView calls setupChart, which stores and
 * styles the chart and then runs loadData; onResume runs loadData again and redraws. loadData
 * splits the hour-sorted rows into segments at rows whose id contains "full". It also adds a
 * dashed line from the origin to the "start" row and a final set joining the last plotted hour to
 * the "now" row.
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
import com.github.mikephil.charting.data.realm.implementation.RealmLineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import mr.battery.dr.R;
import mr.battery.dr.model.TodayBatteryRecord;
import mr.battery.dr.util.DateUtils;
import mr.battery.dr.util.ThemeColors;

/**
 * Keeps no state besides the chart view, so each loadData call rebuilds the whole LineData from
 * Realm.
 */
public class TodayChartFragment extends Fragment {

    /**
     * Set in setupChart from the inflated view; loadData and onResume use it without a null check,
     * so they rely on onCreateView having run first.
     */
    private LineChart chart;

    /**
     * Builds a new LineData from Realm and hands it to the chart. If anything throws, the chart is
     * not updated and the exception is dropped after the Realm is closed.
     */
    private void loadData() {

        Realm realm = null;

        try {

            realm = Realm.getDefaultInstance();

            // Its hour is used below to drop the whole-hour row that the start row falls in.
            TodayBatteryRecord startRecord = realm.where(TodayBatteryRecord.class).equalTo("id", "start").findFirst();

            LineData lineData = new LineData();

            RealmResults<TodayBatteryRecord> records;

            // Only hours up to the current hour are kept, and the "now" row is left out because it
            // gets its own set below. With a start row, rows at the start hour rounded to an int
            // are also dropped: a start at 9.4 rounds to 9 and removes a row at 9.0, but the start
            // row itself stays unless its hour is a whole number.
            if (startRecord != null) {

                records = realm.where(TodayBatteryRecord.class).lessThanOrEqualTo("hour", DateUtils.getCurrentHour())
                        .notEqualTo("id", "now")
                        .notEqualTo("hour", Float.valueOf(Math.round(startRecord.getHour()))).findAll().sort("hour");
            } else {

                records = realm.where(TodayBatteryRecord.class).lessThanOrEqualTo("hour", DateUtils.getCurrentHour())
                        .notEqualTo("id", "now").findAll().sort("hour");
            }

            // Index of the first record not yet placed in a set; after a "full" record it moves
            // just past it.
            int setStartIndex = 0;

            for (int index = 0; index < records.size(); index ++) {

                // A "full" record closes the current segment. For hours 1, 2, 3 (full), 4, 5,
                // index 2 yields a circle-less set through hours 2, 3 and 4 and a circled set for
                // 1 and 2, and setStartIndex becomes 3, so the last branch later draws 4 and 5.
                if (records.get(index).getId().contains("full")) {

                    List<Entry> entries = new ArrayList<>();
                    List<Entry> fullEntries = new ArrayList<>();

                    // The neighbour checks keep index - 1 and index + 1 in range when the full
                    // record is first or last.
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

                    // Stops before the full record, so that record appears only in the circle-less
                    // set; the list is empty when the first record is full or two full records are
                    // adjacent.
                    for (int i = setStartIndex; i < index; i ++) {

                        fullEntries.add(new Entry(records.get(i).getHour(), records.get(i).getPercentage()));
                    }

                    LineDataSet fullDataSet = new LineDataSet(fullEntries, "");

                    fullDataSet.setColor(ThemeColors.LINE_COLOR);
                    fullDataSet.setCircleColor(ThemeColors.CIRCLE_COLOR);

                    fullDataSet.setLineWidth(1.5f);
                    fullDataSet.setCircleRadius(3.0f);
                    fullDataSet.setDrawCircleHole(true);
                    fullDataSet.setCircleHoleRadius(3.0f);

                    fullDataSet.setDrawValues(false);
                    fullDataSet.setDrawFilled(true);

                    // Gradient drawables are used as the fill only on API 18 and up; older
                    // versions get a plain fill colour.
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

                    // Reached only when the last record is not full. It puts every record since
                    // the last full one into a circled set; a trailing full record was already
                    // handled above.
                    List<Entry> entries = new ArrayList<>();

                    for (int i = setStartIndex; i <= index; i ++) {

                        entries.add(new Entry(records.get(i).getHour(), records.get(i).getPercentage()));
                    }

                    LineDataSet dataSet = new LineDataSet(entries, "");

                    dataSet.setColor(ThemeColors.LINE_COLOR);
                    dataSet.setCircleColor(ThemeColors.CIRCLE_COLOR);

                    dataSet.setLineWidth(1.5f);
                    dataSet.setCircleRadius(3.0f);
                    dataSet.setCircleHoleRadius(3.0f);
                    dataSet.setDrawCircleHole(true);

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

            // With no records the chart's data is cleared, so it shows the no-data text rather
            // than earlier sets.
            if (!records.isEmpty()) {

                // Dashed line from (0, 0) to the start row. If the start row was filtered out of
                // records, for example because its hour is later than the current hour, the set
                // holds only the origin.
                List<Entry> startRecordEntries = new ArrayList<>();

                startRecordEntries.add(new Entry(0f, 0f));

                TodayBatteryRecord startBatteryRecord = records.where().equalTo("id", "start").findFirst();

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

                // This query runs over all TodayBatteryRecord rows, not over records. It matches
                // every row at the last plotted hour plus the "now" row, so the line continues
                // from the last point to the live reading; x comes from "hour" and y from
                // "percentage".
                RealmResults<TodayBatteryRecord> nowRecords = realm.where(TodayBatteryRecord.class)
                        .equalTo("hour", Float.valueOf(records.last().getHour())).or().
                        equalTo("id", "now").findAll();

                RealmLineDataSet<TodayBatteryRecord> dataSet = new RealmLineDataSet<>(nowRecords, "hour", "percentage");

                dataSet.setColor(ThemeColors.LINE_COLOR);
                dataSet.setDrawCircles(false);
                dataSet.setLineWidth(1.5f);

                dataSet.setDrawValues(false);
                dataSet.setDrawFilled(true);

                if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                    Drawable drawable = ContextCompat.getDrawable(getActivity(), ThemeColors.FILL_DRAWABLE);

                    dataSet.setFillDrawable(drawable);
                    startDataSet.setFillDrawable(drawable);
                } else {

                    dataSet.setFillColor(ThemeColors.FILL_COLOR);
                    startDataSet.setFillColor(ThemeColors.FILL_COLOR);
                }

                lineData.addDataSet(startDataSet);
                lineData.addDataSet(dataSet);

                // The start line and the now line are added after the segment sets.
                chart.setData(lineData);
            } else {
                chart.setData(null);
            }

            // Closed after the data sets are built from the query results.
            realm.close();
        } catch (Exception e) {

            if (realm != null) {

                realm.close();
            }
        }
    }

    /**
     * The argument bundle is empty; nothing in this fragment reads it.
     */
    public static TodayChartFragment newInstance() {

        Bundle args = new Bundle();

        TodayChartFragment fragment = new TodayChartFragment();

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Turns off touch, the legend, the description and the right axis, fixes x to 0 to 24 and y to
     * 0 to 100, and then does the first load.
     */
    private void setupChart(View view) {

        chart = (LineChart) view.findViewById(R.id.today_chart);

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

                // Truncates to whole hours and pads with a zero: 7.5 gives "07:00" and 14 gives
                // "14:00".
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

                // Leaves 0 blank so the baseline has no label; 50 shows as "50%".
                return value == 0 ? "" : (int) value + "%";
            }
        });

        yAxisLeft.setAxisMaximum(100f);
        yAxisLeft.setAxisMinimum(0f);

        yAxisLeft.enableGridDashedLine(10f, 10f, 0f);

        yAxisLeft.setLabelCount(5);

        yAxisLeft.setTextColor(getActivity().getResources().getColor(R.color.color_text_chart));
        yAxisLeft.setGridColor(getActivity().getResources().getColor(R.color.color_text_chart));
        yAxisLeft.setAxisLineColor(getActivity().getResources().getColor(R.color.axis_line_color));

        chart.getAxisRight().setEnabled(false);

        // Runs only after chart is assigned above, which loadData needs.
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
    public void onResume() {
        // On first show this repeats the load from setupChart; later it picks up rows written
        // while the fragment was paused.
        super.onResume();

        // Load data again. For updating the chart
        loadData();

        // Forces a redraw with the data loadData just set.
        chart.invalidate();
    }
}
