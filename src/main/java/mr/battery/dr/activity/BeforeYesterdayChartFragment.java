package mr.battery.dr.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v4.c.a_2;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.d.j;
import com.github.mikephil.charting.d.k;
import com.github.mikephil.charting.j.h;

import io.realm.i;
import io.realm.s;

import java.util.ArrayList;

import mr.battery.dr.R;
import mr.battery.dr.model.HistoryEntry;
import mr.battery.dr.util.ThemeColors;

/**
 * Plots stored HistoryEntry rows with id "now" as level over hour. The line is split into circled
 * segments at rows whose state contains "full", and a dashed lead-in runs to the "start" row.
 */
public class BeforeYesterdayChartFragment extends l {

    private LineChart lineChart;

    public static BeforeYesterdayChartFragment newInstance() {
        Bundle args = new Bundle();

        BeforeYesterdayChartFragment fragment = new BeforeYesterdayChartFragment();
        fragment.g(args);
        return fragment;
    }

    @Override
    public View a(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_before_yesterday_chart, container, false);
        initChart(root);
        return root;
    }

    private void loadChartData() {
        i realm = null;
        try {
            realm = i.l();
            // The "start" row is optional. When present, its hour is rounded and passed as an
            // extra "hour" filter; for example, 7.6 becomes 8.0.
            HistoryEntry start = realm.a(HistoryEntry.class).a("id", "start").c();

            j dataBefore = new j();
            s<HistoryEntry> listBefore = null;
            // n is the first index not yet drawn in a circled segment.
            int n = 0;

            if (start != null) {
                listBefore = realm.a(HistoryEntry.class).b("id", "now").b("hour", Float.valueOf(Math.round(start.getHour()))).b().a("hour");
            } else {
                listBefore = realm.a(HistoryEntry.class).b("id", "now").b().a("hour");
            }

            // Consecutive indexes are treated as adjacent points on the line.
            for (int i=0; i<listBefore.size(); i++) {
                // A "full" row closes the current segment. Example: full at i=4 with n=0 gives
                // dataSet0 the points 3,4,5 and dataSet1 the points 0..3.
                if (listBefore.a(i).getState().contains("full")) {
                    ArrayList<com.github.mikephil.charting.d.i> entriesBefore = new ArrayList<>();
                    ArrayList<com.github.mikephil.charting.d.i> entriesBefore2 = new ArrayList<>();

                    // The first row has no predecessor and the last has no successor, so dataSet0
                    // may hold only one or two points.
                    if (i != 0) {
                        entriesBefore.add(new com.github.mikephil.charting.d.i(listBefore.a(i - 1).getHour(), listBefore.a(i - 1).getLevel()));
                    }
                    entriesBefore.add(new com.github.mikephil.charting.d.i(listBefore.a(i).getHour(), listBefore.a(i).getLevel()));
                    if (i < listBefore.size() - 1) {
                        entriesBefore.add(new com.github.mikephil.charting.d.i(listBefore.a(i + 1).getHour(), listBefore.a(i + 1).getLevel()));
                    }

                    //line chart customization
                    k dataSet0 = new k(entriesBefore, "");
                    dataSet0.b(ThemeColors.LINE_COLOR); //line color
                    dataSet0.b(false);
                    dataSet0.e(1.5f); //set line width
                    dataSet0.a(false); //disable draw values
                    dataSet0.d(true);

                    // Stops before i so the full row itself gets no circle. When i == n this
                    // segment is empty.
                    for (int j=n; j<i; j++){
                        entriesBefore2.add(new com.github.mikephil.charting.d.i(listBefore.a(j).getHour(), listBefore.a(j).getLevel()));
                    }

                    //line chart customization
                    k dataSet1 = new k(entriesBefore2, "");
                    dataSet1.b(ThemeColors.LINE_COLOR); //line color
                    dataSet1.f(ThemeColors.CIRCLE_COLOR); //enable circle, circle's stroke color
                    dataSet1.e(1.5f); //set line width
                    dataSet1.c(3f); //set circle radius's size
                    dataSet1.d(3f); //hole radius's size
                    dataSet1.c(true);// draw holes
                    dataSet1.a(false); //disable draw values
                    dataSet1.d(true);

                    // When h.d() is 18 or more the area uses the drawable; otherwise it uses the
                    // flat fill color.
                    if (h.d() >= 18) {
                        Drawable drawable = a_2.a(h(), ThemeColors.FILL_DRAWABLE);
                        dataSet0.a(drawable); //area chart color
                        dataSet1.a(drawable); //area chart color
                    } else {
                        dataSet0.g(ThemeColors.FILL_COLOR); //area chart color
                        dataSet1.g(ThemeColors.FILL_COLOR); //area chart color
                    }

                    dataBefore.a(dataSet0);
                    dataBefore.a(dataSet1);
                    // The next circled segment starts after the full row.
                    n = i + 1;

                } else if (i == listBefore.size() - 1){
                    ArrayList<com.github.mikephil.charting.d.i> entriesBefore2 = new ArrayList<>();

                    for (int j=n; j<=i; j++) {
                        entriesBefore2.add(new com.github.mikephil.charting.d.i(listBefore.a(j).getHour(), listBefore.a(j).getLevel()));
                    }

                    //line chart customization
                    k dataSet1 = new k(entriesBefore2, "");
                    dataSet1.b(ThemeColors.LINE_COLOR); //line color
                    dataSet1.f(ThemeColors.CIRCLE_COLOR); //enable circle, circle's stroke color
                    dataSet1.e(1.5f); //set line width
                    dataSet1.c(3f); //set circle radius's size
                    dataSet1.d(3f); //hole radius's size
                    dataSet1.c(true);// draw holes
                    dataSet1.a(false); //disable draw values
                    dataSet1.d(true);

                    if (h.d() >= 18) {
                        Drawable drawable0 = a_2.a(h(), ThemeColors.FILL_DRAWABLE);
                        dataSet1.a(drawable0); //area chart color
                    } else {
                        dataSet1.g(ThemeColors.FILL_COLOR); //area chart color
                    }

                    dataBefore.a(dataSet1);
                }
            }

            // With no rows, setData is never called, so the chart keeps its no-data text.
            if (!listBefore.isEmpty()) {
                ArrayList<com.github.mikephil.charting.d.i> entriesBefore3 = new ArrayList<>();
                // The dashed line always starts at the origin.
                entriesBefore3.add(new com.github.mikephil.charting.d.i(0f, 0f));

                // last is null when no row in listBefore matches "start", and then the dashed set
                // holds only the origin.
                HistoryEntry last = listBefore.b().a("id", "start").c();
                if (last != null) {
                    entriesBefore3.add(new com.github.mikephil.charting.d.i(last.getHour(), last.getLevel()));
                }

                //line chart customization
                k dataSet2 = new k(entriesBefore3, "");
                dataSet2.b(ThemeColors.LINE_COLOR);
                dataSet2.a(10f, 5f, 0f);
                dataSet2.b(false);
                dataSet2.e(1.5f);
                dataSet2.a(false);
                dataSet2.d(true);

                if (h.d() >= 18) {
                    Drawable drawable1 = a_2.a(h(), ThemeColors.FILL_DRAWABLE);
                    dataSet2.a(drawable1); //area chart color
                } else {
                    dataSet2.g(ThemeColors.FILL_COLOR); //area chart color
                }

                dataBefore.a(dataSet2);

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
        lineChart.getLegend().b(false);
        lineChart.setDrawGridBackground(false);
        lineChart.setTouchEnabled(false);

        lineChart.setNoDataText(a(R.string.no_chart_data_available));

        com.github.mikephil.charting.c.h xAxis = lineChart.getXAxis();
        xAxis.a(com.github.mikephil.charting.c.h.a.BOTTOM);
        xAxis.a(false);
        xAxis.a(new com.github.mikephil.charting.e.d()
        {
            @Override
            public String a(float value, com.github.mikephil.charting.c.a axis) {
                // Hours are zero-padded and truncated: 9.5 gives "09:00" and 13 gives "13:00".
                if (value < 10){
                    return "0"+(int) value+":00";
                } else {
                    return (int) value+":00";
                }
            }
        });
        xAxis.a(0f);
        xAxis.b(24f);
        xAxis.b(h().getResources().getColor(R.color.axis_line_color));
        xAxis.e(h().getResources().getColor(R.color.color_text_chart));

        com.github.mikephil.charting.c.i yAxisLeft = lineChart.getAxisLeft();
        yAxisLeft.c(false);
        yAxisLeft.a(new com.github.mikephil.charting.e.d()
        {
            @Override
            public String a(float value, com.github.mikephil.charting.c.a axis) {
                // Values are truncated to whole percent, so 50.7 gives "50%". Zero gets a blank
                // label so the origin is unlabelled.
                String s = (int) value+"%";
                if (value == 0) {
                    s = "";
                }
                return s;
            }
        });

        yAxisLeft.b(100f);
        yAxisLeft.a(0f);
        yAxisLeft.a(10f, 10f, 0f);
        yAxisLeft.e(h().getResources().getColor(R.color.color_text_chart));
        yAxisLeft.a(h().getResources().getColor(R.color.color_text_chart));
        yAxisLeft.b(h().getResources().getColor(R.color.axis_line_color));

        lineChart.getAxisRight().b(false); //disable right axis

        // Data is loaded here and again in p(), which also invalidates the chart to redraw it.
        loadChartData();
    }

    @Override
    public void p() {
        super.p();
        loadChartData();
        lineChart.invalidate();
    }
}
