package mr.battery.dr.activity;

import android.graphics.drawable.Drawable;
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

import mr.battery.dr.R;
import mr.battery.dr.model.HistoryEntry;
import mr.battery.dr.util.ThemeColors;

/**
 * Plots stored HistoryEntry rows with id "now" as level over hour. The line is split into circled
 * segments at rows whose id contains "full", and a dashed lead-in runs to the "start" row.
 */
public class BeforeYesterdayChartFragment extends Fragment {

    private LineChart lineChart;

    public static BeforeYesterdayChartFragment newInstance() {
        Bundle args = new Bundle();

        BeforeYesterdayChartFragment fragment = new BeforeYesterdayChartFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_before_yesterday_chart, container, false);
        initChart(root);
        return root;
    }

    private void loadChartData() {
        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();
            // The "start" row is optional. When present, its hour is rounded and passed as an
            // extra "hour" filter; for example, 7.6 becomes 8.0.
            HistoryEntry start = realm.where(HistoryEntry.class).equalTo("id", "start").findFirst();

            LineData dataBefore = new LineData();
            RealmResults<HistoryEntry> listBefore = null;
            // n is the first index not yet drawn in a circled segment.
            int n = 0;

            if (start != null) {
                listBefore = realm.where(HistoryEntry.class).notEqualTo("id", "now").notEqualTo("hour", Float.valueOf(Math.round(start.getHour()))).findAll().sort("hour");
            } else {
                listBefore = realm.where(HistoryEntry.class).notEqualTo("id", "now").findAll().sort("hour");
            }

            // Consecutive indexes are treated as adjacent points on the line.
            for (int i=0; i<listBefore.size(); i++) {
                // A "full" row closes the current segment. Example: full at i=4 with n=0 gives
                // dataSet0 the points 3,4,5 and dataSet1 the points 0..3.
                if (listBefore.get(i).getId().contains("full")) {
                    ArrayList<Entry> entriesBefore = new ArrayList<>();
                    ArrayList<Entry> entriesBefore2 = new ArrayList<>();

                    // The first row has no predecessor and the last has no successor, so dataSet0
                    // may hold only one or two points.
                    if (i != 0) {
                        entriesBefore.add(new Entry(listBefore.get(i - 1).getHour(), listBefore.get(i - 1).getLevel()));
                    }
                    entriesBefore.add(new Entry(listBefore.get(i).getHour(), listBefore.get(i).getLevel()));
                    if (i < listBefore.size() - 1) {
                        entriesBefore.add(new Entry(listBefore.get(i + 1).getHour(), listBefore.get(i + 1).getLevel()));
                    }

                    //line chart customization
                    LineDataSet dataSet0 = new LineDataSet(entriesBefore, "");
                    dataSet0.setColor(ThemeColors.LINE_COLOR); //line color
                    dataSet0.setDrawCircles(false);
                    dataSet0.setLineWidth(1.5f); //set line width
                    dataSet0.setDrawValues(false); //disable draw values
                    dataSet0.setDrawFilled(true);

                    // Stops before i so the full row itself gets no circle. When i == n this
                    // segment is empty.
                    for (int j=n; j<i; j++){
                        entriesBefore2.add(new Entry(listBefore.get(j).getHour(), listBefore.get(j).getLevel()));
                    }

                    //line chart customization
                    LineDataSet dataSet1 = new LineDataSet(entriesBefore2, "");
                    dataSet1.setColor(ThemeColors.LINE_COLOR); //line color
                    dataSet1.setCircleColor(ThemeColors.CIRCLE_COLOR); //enable circle, circle's stroke color
                    dataSet1.setLineWidth(1.5f); //set line width
                    dataSet1.setCircleRadius(3f); //set circle radius's size
                    dataSet1.setCircleHoleRadius(3f); //hole radius's size
                    dataSet1.setDrawCircleHole(true);// draw holes
                    dataSet1.setDrawValues(false); //disable draw values
                    dataSet1.setDrawFilled(true);

                    // When Utils.getSDKInt() is 18 or more the area uses the drawable; otherwise it uses the
                    // flat fill color.
                    if (Utils.getSDKInt() >= 18) {
                        Drawable drawable = ContextCompat.getDrawable(getActivity(), ThemeColors.FILL_DRAWABLE);
                        dataSet0.setFillDrawable(drawable); //area chart color
                        dataSet1.setFillDrawable(drawable); //area chart color
                    } else {
                        dataSet0.setFillColor(ThemeColors.FILL_COLOR); //area chart color
                        dataSet1.setFillColor(ThemeColors.FILL_COLOR); //area chart color
                    }

                    dataBefore.addDataSet(dataSet0);
                    dataBefore.addDataSet(dataSet1);
                    // The next circled segment starts after the full row.
                    n = i + 1;

                } else if (i == listBefore.size() - 1){
                    ArrayList<Entry> entriesBefore2 = new ArrayList<>();

                    for (int j=n; j<=i; j++) {
                        entriesBefore2.add(new Entry(listBefore.get(j).getHour(), listBefore.get(j).getLevel()));
                    }

                    //line chart customization
                    LineDataSet dataSet1 = new LineDataSet(entriesBefore2, "");
                    dataSet1.setColor(ThemeColors.LINE_COLOR); //line color
                    dataSet1.setCircleColor(ThemeColors.CIRCLE_COLOR); //enable circle, circle's stroke color
                    dataSet1.setLineWidth(1.5f); //set line width
                    dataSet1.setCircleRadius(3f); //set circle radius's size
                    dataSet1.setCircleHoleRadius(3f); //hole radius's size
                    dataSet1.setDrawCircleHole(true);// draw holes
                    dataSet1.setDrawValues(false); //disable draw values
                    dataSet1.setDrawFilled(true);

                    if (Utils.getSDKInt() >= 18) {
                        Drawable drawable0 = ContextCompat.getDrawable(getActivity(), ThemeColors.FILL_DRAWABLE);
                        dataSet1.setFillDrawable(drawable0); //area chart color
                    } else {
                        dataSet1.setFillColor(ThemeColors.FILL_COLOR); //area chart color
                    }

                    dataBefore.addDataSet(dataSet1);
                }
            }

            // With no rows, setData is never called, so the chart keeps its no-data text.
            if (!listBefore.isEmpty()) {
                ArrayList<Entry> entriesBefore3 = new ArrayList<>();
                // The dashed line always starts at the origin.
                entriesBefore3.add(new Entry(0f, 0f));

                // last is null when no row in listBefore matches "start", and then the dashed set
                // holds only the origin.
                HistoryEntry last = listBefore.where().equalTo("id", "start").findFirst();
                if (last != null) {
                    entriesBefore3.add(new Entry(last.getHour(), last.getLevel()));
                }

                //line chart customization
                LineDataSet dataSet2 = new LineDataSet(entriesBefore3, "");
                dataSet2.setColor(ThemeColors.LINE_COLOR);
                dataSet2.enableDashedLine(10f, 5f, 0f);
                dataSet2.setDrawCircles(false);
                dataSet2.setLineWidth(1.5f);
                dataSet2.setDrawValues(false);
                dataSet2.setDrawFilled(true);

                if (Utils.getSDKInt() >= 18) {
                    Drawable drawable1 = ContextCompat.getDrawable(getActivity(), ThemeColors.FILL_DRAWABLE);
                    dataSet2.setFillDrawable(drawable1); //area chart color
                } else {
                    dataSet2.setFillColor(ThemeColors.FILL_COLOR); //area chart color
                }

                dataBefore.addDataSet(dataSet2);

                //draw chart
                lineChart.setData(dataBefore);
            }

            // The realm is closed on both paths. Any exception is dropped without a message, and
            // the chart keeps whatever data it already had.
            realm.close();
        } catch (Exception e) {
            if (realm != null) {
                realm.close();
            }
        }
    }

    private void initChart(View view){
        lineChart = (LineChart) view.findViewById(R.id.before_yesterday_chart);
        lineChart.setDescription(null);
        lineChart.getLegend().setEnabled(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setTouchEnabled(false);

        lineChart.setNoDataText(getString(R.string.no_chart_data_available));

        XAxis xAxis = lineChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(false);
        xAxis.setValueFormatter(new IAxisValueFormatter()
        {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Hours are zero-padded and truncated: 9.5 gives "09:00" and 13 gives "13:00".
                if (value < 10){
                    return "0"+(int) value+":00";
                } else {
                    return (int) value+":00";
                }
            }
        });
        xAxis.setAxisMinimum(0f);
        xAxis.setAxisMaximum(24f);
        xAxis.setAxisLineColor(getActivity().getResources().getColor(R.color.axis_line_color));
        xAxis.setTextColor(getActivity().getResources().getColor(R.color.color_text_chart));

        YAxis yAxisLeft = lineChart.getAxisLeft();
        yAxisLeft.setDrawAxisLine(false);
        yAxisLeft.setValueFormatter(new IAxisValueFormatter()
        {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Values are truncated to whole percent, so 50.7 gives "50%". Zero gets a blank
                // label so the origin is unlabelled.
                String s = (int) value+"%";
                if (value == 0) {
                    s = "";
                }
                return s;
            }
        });

        yAxisLeft.setAxisMaximum(100f);
        yAxisLeft.setAxisMinimum(0f);
        yAxisLeft.enableGridDashedLine(10f, 10f, 0f);
        yAxisLeft.setTextColor(getActivity().getResources().getColor(R.color.color_text_chart));
        yAxisLeft.setGridColor(getActivity().getResources().getColor(R.color.color_text_chart));
        yAxisLeft.setAxisLineColor(getActivity().getResources().getColor(R.color.axis_line_color));

        lineChart.getAxisRight().setEnabled(false); //disable right axis

        // Data is loaded here and again in onResume(), which also invalidates the chart to redraw it.
        loadChartData();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadChartData();
        lineChart.invalidate();
    }
}
