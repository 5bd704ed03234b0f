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

import mr.battery.dr.R;
import mr.battery.dr.model.HistoryEntry;
import mr.battery.dr.util.ThemeColors;

/**
 * Plots stored HistoryEntry rows other than "now" as level over hour. The line is split into circled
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
            // segmentStart is the first index not yet drawn in a circled segment.
            int segmentStart = 0;

            if (start != null) {
                listBefore = realm.where(HistoryEntry.class).notEqualTo("id", "now").notEqualTo("hour", Float.valueOf(Math.round(start.getHour()))).findAll().sort("hour");
            } else {
                listBefore = realm.where(HistoryEntry.class).notEqualTo("id", "now").findAll().sort("hour");
            }

            // Consecutive indexes are treated as adjacent points on the line.
            for (int i=0; i<listBefore.size(); i++) {
                // A "full" row closes the current segment. Example: full at i=4 with segmentStart=0
                // gives aroundFullSet the points 3,4,5 and segmentSet the points 0..3.
                if (listBefore.get(i).getId().contains("full")) {
                    ArrayList<Entry> aroundFullEntries = new ArrayList<>();
                    ArrayList<Entry> segmentEntries = new ArrayList<>();

                    // The first row has no predecessor and the last has no successor, so aroundFullSet
                    // may hold only one or two points.
                    if (i != 0) {
                        aroundFullEntries.add(new Entry(listBefore.get(i - 1).getHour(), listBefore.get(i - 1).getLevel()));
                    }
                    aroundFullEntries.add(new Entry(listBefore.get(i).getHour(), listBefore.get(i).getLevel()));
                    if (i < listBefore.size() - 1) {
                        aroundFullEntries.add(new Entry(listBefore.get(i + 1).getHour(), listBefore.get(i + 1).getLevel()));
                    }

                    //line chart customization
                    LineDataSet aroundFullSet = new LineDataSet(aroundFullEntries, "");
                    aroundFullSet.setColor(ThemeColors.LINE_COLOR); //line color
                    aroundFullSet.setDrawCircles(false);
                    aroundFullSet.setLineWidth(1.5f); //set line width
                    aroundFullSet.setDrawValues(false); //disable draw values
                    aroundFullSet.setDrawFilled(true);

                    // Stops before i so the full row itself gets no circle. When i == segmentStart this
                    // segment is empty.
                    for (int j=segmentStart; j<i; j++){
                        segmentEntries.add(new Entry(listBefore.get(j).getHour(), listBefore.get(j).getLevel()));
                    }

                    //line chart customization
                    LineDataSet segmentSet = new LineDataSet(segmentEntries, "");
                    segmentSet.setColor(ThemeColors.LINE_COLOR); //line color
                    segmentSet.setCircleColor(ThemeColors.CIRCLE_COLOR); //enable circle, circle's stroke color
                    segmentSet.setLineWidth(1.5f); //set line width
                    segmentSet.setCircleRadius(3f); //set circle radius's size
                    segmentSet.setCircleHoleRadius(3f); //hole radius's size
                    segmentSet.setDrawCircleHole(true);// draw holes
                    segmentSet.setDrawValues(false); //disable draw values
                    segmentSet.setDrawFilled(true);

                    // When Utils.getSDKInt() is 18 or more the area uses the drawable; otherwise it uses the
                    // flat fill color.
                    if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        Drawable drawable = ContextCompat.getDrawable(getActivity(), ThemeColors.FILL_DRAWABLE);
                        aroundFullSet.setFillDrawable(drawable); //area chart color
                        segmentSet.setFillDrawable(drawable); //area chart color
                    } else {
                        aroundFullSet.setFillColor(ThemeColors.FILL_COLOR); //area chart color
                        segmentSet.setFillColor(ThemeColors.FILL_COLOR); //area chart color
                    }

                    dataBefore.addDataSet(aroundFullSet);
                    dataBefore.addDataSet(segmentSet);
                    // The next circled segment starts after the full row.
                    segmentStart = i + 1;

                } else if (i == listBefore.size() - 1){
                    ArrayList<Entry> segmentEntries = new ArrayList<>();

                    for (int j=segmentStart; j<=i; j++) {
                        segmentEntries.add(new Entry(listBefore.get(j).getHour(), listBefore.get(j).getLevel()));
                    }

                    //line chart customization
                    LineDataSet segmentSet = new LineDataSet(segmentEntries, "");
                    segmentSet.setColor(ThemeColors.LINE_COLOR); //line color
                    segmentSet.setCircleColor(ThemeColors.CIRCLE_COLOR); //enable circle, circle's stroke color
                    segmentSet.setLineWidth(1.5f); //set line width
                    segmentSet.setCircleRadius(3f); //set circle radius's size
                    segmentSet.setCircleHoleRadius(3f); //hole radius's size
                    segmentSet.setDrawCircleHole(true);// draw holes
                    segmentSet.setDrawValues(false); //disable draw values
                    segmentSet.setDrawFilled(true);

                    if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        Drawable drawable = ContextCompat.getDrawable(getActivity(), ThemeColors.FILL_DRAWABLE);
                        segmentSet.setFillDrawable(drawable); //area chart color
                    } else {
                        segmentSet.setFillColor(ThemeColors.FILL_COLOR); //area chart color
                    }

                    dataBefore.addDataSet(segmentSet);
                }
            }

            // With no rows, setData is never called, so the chart keeps its no-data text.
            if (!listBefore.isEmpty()) {
                ArrayList<Entry> leadInEntries = new ArrayList<>();
                // The dashed line always starts at the origin.
                leadInEntries.add(new Entry(0f, 0f));

                // listedStart is null when no row in listBefore matches "start", and then the dashed set
                // holds only the origin.
                HistoryEntry listedStart = listBefore.where().equalTo("id", "start").findFirst();
                if (listedStart != null) {
                    leadInEntries.add(new Entry(listedStart.getHour(), listedStart.getLevel()));
                }

                //line chart customization
                LineDataSet leadInSet = new LineDataSet(leadInEntries, "");
                leadInSet.setColor(ThemeColors.LINE_COLOR);
                leadInSet.enableDashedLine(10f, 5f, 0f);
                leadInSet.setDrawCircles(false);
                leadInSet.setLineWidth(1.5f);
                leadInSet.setDrawValues(false);
                leadInSet.setDrawFilled(true);

                if (Utils.getSDKInt() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Drawable drawable = ContextCompat.getDrawable(getActivity(), ThemeColors.FILL_DRAWABLE);
                    leadInSet.setFillDrawable(drawable); //area chart color
                } else {
                    leadInSet.setFillColor(ThemeColors.FILL_COLOR); //area chart color
                }

                dataBefore.addDataSet(leadInSet);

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
