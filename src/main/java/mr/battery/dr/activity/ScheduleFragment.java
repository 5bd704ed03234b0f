/*
 * Lists the schedule records stored as one string under "NEW_VALUE_1", lets the user enable at
 * most one of them, and arms daily start and end alarms for it. onCreateView seeds a default
 * record when the stored value is "NULL", parses the string with loadItems and binds a
 * ScheduleAdapter. toggleItem and onResume both end in scheduleAlarms, which cancels both alarms
 * and then rearms them from the first enabled item in memory. The record format, seven
 * "_"-separated fields with "@" after each record, is shared with SaveModeFragment.
 */
package mr.battery.dr.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rey.material.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Calendar;

import mr.battery.dr.R;
import mr.battery.dr.schedule.ScheduleAdapter;
import mr.battery.dr.schedule.ScheduleItem;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.widget.AlarmReceiverEnd;
import mr.battery.dr.widget.AlarmReceiverStart;

public class ScheduleFragment extends Fragment {
    /**
     * Set by newInstance to the most recently created fragment.
     */
    public static ScheduleFragment instance;
    private View rootView;
    private ListView listView;
    public ArrayList<ScheduleItem> items = new ArrayList<ScheduleItem>();
    public ScheduleAdapter adapter;
    private FrameLayout addButton;
    private PreferenceStore store;

    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_add:
                    Intent intent = new Intent(getActivity(),  ScheduleItemActivity.class);
                    intent.putExtra("isEdit", false);
                    // Started without a result; a new item appears because onResume reloads the
                    // items from the store.
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                    break;
            }
        }
    };

    private void loadItems(){
        if (items != null) {
            items.clear();
        }
        String datas = store.getValue("NEW_VALUE_1");
        String[] mItems = datas.split("@");
        for (int i=0; i<mItems.length; i++) {
            String data = mItems[i];
            // Records are not length-checked here: each must have at least 7 "_" fields, or the
            // index access throws.
            String[] itemDatas = data.split("_");
            items.add(new ScheduleItem(
                    itemDatas[0],
                    itemDatas[1],
                    itemDatas[2],
                    itemDatas[3],
                    itemDatas[4],
                    itemDatas[5],
                    itemDatas[6]
            ));
        }
    }

    private void saveItems(){
        String datas = "";
        if (items != null) {
            for (int i=0; i<items.size(); i++) {
                datas += items.get(i).isEnabled()+"_"+items.get(i).getHour()+"_"
                        +items.get(i).getMinute()
                        +"_"+items.get(i).getEndHour()
                        +"_"+items.get(i).getEndMinute()
                        +"_"+items.get(i).getModeId()
                        +"_"+items.get(i).getRecoveryModeId()+"@";
            }
         }

        // With an empty list nothing is written, and the earlier string stays stored.
        if (datas.length() > 0) {
            store.setValue("NEW_VALUE_1", datas);
        }
    }

    public static ScheduleFragment newInstance() {
        Bundle args = new Bundle();
        instance = new ScheduleFragment();
        instance.setArguments(args);
        return instance;
    }

    public void scheduleAlarms(){
        Intent startIntent = new Intent(getActivity(), AlarmReceiverStart.class);
        // Request codes 1 and 2 with the same receiver intents give the same PendingIntents on
        // every call, so cancel removes the alarms set last time; when no item is enabled, both
        // alarms stay cancelled.
        PendingIntent startPendingIntent = PendingIntent.getBroadcast(getActivity(), 1, startIntent, 0);
        AlarmManager startAlarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        startAlarmManager.cancel(startPendingIntent);


        Intent endIntent = new Intent(getActivity(), AlarmReceiverEnd.class);
        PendingIntent endPendingIntent = PendingIntent.getBroadcast(getActivity(), 2, endIntent, 0);
        AlarmManager endAlarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        endAlarmManager.cancel(endPendingIntent);

        // only the first enabled item is scheduled
        for (int i=0; i<items.size(); i++) {
            if (items.get(i).isEnabled()) {

                int hour = items.get(i).getHour();
                int minute = items.get(i).getMinute();

                Calendar calendar = Calendar.getInstance();
                Calendar alarmCalendar = (Calendar) calendar.clone();
                alarmCalendar.set(Calendar.HOUR_OF_DAY, hour);
                alarmCalendar.set(Calendar.MINUTE, minute);
                alarmCalendar.set(Calendar.SECOND, 0);
                alarmCalendar.set(Calendar.MILLISECOND, 0);
                // A time at or before now moves to tomorrow. Example: at 14:30 a start of 08:00 is
                // set for 08:00 tomorrow, while an end of 18:00 stays today.
                if (alarmCalendar.compareTo(calendar) <= 0){
                    //add date
                    alarmCalendar.add(Calendar.DATE, 1);
                }

                startAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        alarmCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, startPendingIntent);

                int endHour = items.get(i).getEndHour();
                int endMinute = items.get(i).getEndMinute();

                // The end time is measured from now, not from the start, so it can fall before the
                // start: at 07:00 with start 08:00 and end 06:00, the start is today at 08:00 and
                // the end is tomorrow at 06:00.
                Calendar endCalendar = (Calendar) calendar.clone();
                endCalendar.set(Calendar.HOUR_OF_DAY, endHour);
                endCalendar.set(Calendar.MINUTE, endMinute);
                endCalendar.set(Calendar.SECOND, 0);
                endCalendar.set(Calendar.MILLISECOND, 0);
                if (endCalendar.compareTo(calendar) <= 0){
                    //add date
                    endCalendar.add(Calendar.DATE, 1);
                }

                endAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                        endCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, endPendingIntent);

                return;
            }
        }

    }

    public void initViews() {

        listView = (ListView) rootView.findViewById(R.id.list_view_schedule);
        addButton = (FrameLayout) rootView.findViewById(R.id.btn_add);
        addButton.setOnClickListener(addClickListener);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_battery_schedule, container, false);
        Typeface fontType = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        TextView tvAdd =(TextView)rootView.findViewById(R.id.tv_add);
        tvAdd.setTypeface(fontType);
        store = new PreferenceStore(getActivity());

        if (store.getValue("NEW_VALUE_1").equals("NULL")) {
            // Seeds one disabled item: start 00:00, end 08:00, mode 2, recovery mode 1, in the field
            // order saveItems writes.
            store.setValue("NEW_VALUE_1", "false_00_00_08_00_2_1@");
        }

        initViews();
        loadItems();
        // If the adapter cannot be built, the host activity is finished and rootView is still
        // returned.
        try {
            adapter = new ScheduleAdapter(this, R.layout.schedule_item, items);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            getActivity().finish();
        }
        return rootView;
    }

    public void toggleItem(int position) {
        // Enabling clears every other item first, so at most one item is enabled; disabling the
        // enabled item leaves none, and scheduleAlarms then only cancels.
        if (items.get(position).isEnabled()) {
            items.get(position).setEnabled(false);
        } else {
            for (int i=0; i<items.size(); i++) {
                items.get(i).setEnabled(false);
            }
            items.get(position).setEnabled(true);
        }
        // Saved before scheduling, although scheduleAlarms reads the in-memory items, not the
        // store.
        saveItems();
        scheduleAlarms();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the items and rearms the alarms each time onResume() runs.
        loadItems();
        scheduleAlarms();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (items != null) {
            // The add button is shown only while there are fewer than 5 items.
            if (items.size() < 5) {
                rootView.findViewById(R.id.btn_add_layout).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.btn_add_layout).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (items != null) {
            items.clear();
        }
        items = null;
        adapter = null;
        if (store != null) {
            store.close();
            store= null;
        }
        super.onDestroy();
    }


}
