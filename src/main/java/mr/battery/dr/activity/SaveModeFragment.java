/*
 * Shows the stored power-saving modes in a list and lets the user activate, add, edit or delete
 * them. onCreateView creates the PreferenceStore, reads the modes into the static saveModes list
 * and marks as running the record whose id is stored under "SAVE_MODE_WILL_RUN" when
 * "SAVE_IS_RUNNING" is "true". Adding and editing open AddModeActivity with request code 6, and
 * onActivityResult copies the changed record back from the store. Deleting a mode also rewrites
 * the schedule string under "NEW_VALUE_1", which ScheduleFragment reads too, so no schedule item
 * keeps the deleted id. activateMode writes the running flags and pushes the chosen mode's
 * settings to the device through DeviceSettings.
 */
package mr.battery.dr.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rey.material.widget.FrameLayout;

import java.util.ArrayList;

import mr.battery.dr.R;
import mr.battery.dr.schedule.SaveModeAdapter;
import mr.battery.dr.schedule.ScheduleItem;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.DataRecord;
import mr.battery.dr.util.DeviceSettings;

public class SaveModeFragment extends Fragment {
    /** Set by newInstance. */
    public static SaveModeFragment instance;
    private View rootView;
    private ListView listView;
    /**
     * Static, so the list and the adapter outlive one fragment instance; onDestroy clears and
     * nulls both, and onActivityResult checks them for null before using them.
     */
    public static ArrayList<DataRecord> saveModes = new ArrayList<>();
    public static SaveModeAdapter adapter;
    private FrameLayout addButton;
    private PreferenceStore store;

    /**
     * Working copy of the schedule records, refilled from the store by loadScheduleItems before
     * each rewrite.
     */
    public ArrayList<ScheduleItem> scheduleItems = new ArrayList<ScheduleItem>();
    public ArrayList<String> names = new ArrayList<String>();

    private DeviceSettings controller;
    /**
     * Index into saveModes of the mode last passed to activateMode.
     */
    private int selectedPosition;

    View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_add:
                    Intent intent = new Intent(getActivity(),  AddModeActivity.class);
                    // Request code 6 is the value onActivityResult checks for, and the request is
                    // started on the host activity.
                    getActivity().startActivityForResult(intent, 6);
                    getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                    break;
            }
        }
    };

    /**
     * Reads "NEW_VALUE_1", where records are split by "@" and fields by "_". Records with fewer
     * than 7 fields are skipped. Example: "false_00_00_08_00_2_1@" yields one item. With no store,
     * scheduleItems stays empty.
     */
    private void loadScheduleItems(){
        if (scheduleItems != null) {
            scheduleItems.clear();
        } else {
            scheduleItems = new ArrayList<>();
        }

        if (store != null) {
            String datas = store.getValue("NEW_VALUE_1");

            // String.split drops trailing empty strings, so the final "@" adds no empty record; an
            // empty stored string yields one empty record, which has only one field and is
            // skipped.
            String[] items = datas.split("@");

            for (int i=0; i<items.length; i++) {
                String data = items[i];

                String[] itemDatas = data.split("_");
                if (itemDatas.length > 6) {
                    scheduleItems.add(new ScheduleItem(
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
        }
    }

    /**
     * Writes fields in the order loadScheduleItems reads them. An empty list writes nothing, so the stored
     * string keeps its previous records.
     */
    private void saveScheduleItems(){
        String datas = "";
        if (scheduleItems != null) {
            for (int i=0; i<scheduleItems.size(); i++) {
                // isEnabled() is concatenated as "true" or "false", fields are joined by "_" and
                // each record ends with "@".
                datas += scheduleItems.get(i).isEnabled()+"_"+scheduleItems.get(i).getHour()+"_"
                        +scheduleItems.get(i).getMinute()
                        +"_"+scheduleItems.get(i).getEndHour()
                        +"_"+scheduleItems.get(i).getEndMinute()
                        +"_"+scheduleItems.get(i).getModeId()
                        +"_"+scheduleItems.get(i).getRecoveryModeId()+"@";
            }
        }

        if (datas.length() > 0) {
            // store is used here without a null check, so this must run after onCreateView has
            // created it.
            store.setValue("NEW_VALUE_1", datas);
        }
    }

    public static SaveModeFragment newInstance() {
        Bundle args = new Bundle();
        instance = new SaveModeFragment();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Matches each item's getModeId() and getRecoveryModeId() against the deleted record's getId().
     * Matching items are rewritten before saveScheduleItems() persists them.
     */
    private void refreshModeFlags(int posId){
        for (int i=0; i<scheduleItems.size(); i++) {
            // Example: deleting the record with id 5 turns an item with mode 5 and recovery mode 5
            // into mode 2 and recovery mode 1, the same ids the default schedule record uses.
            if (scheduleItems.get(i).getModeId() == posId) {
                scheduleItems.get(i).setModeId("2");
            }
            if (scheduleItems.get(i).getRecoveryModeId() == posId) {
                scheduleItems.get(i).setRecoveryModeId("1");
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_battery_save_mode, container, false);
        // Created before anything below, since the names, saveModes and the running flag are all
        // read from it.
        store = new PreferenceStore(getActivity());

        Typeface fontType = Typeface.createFromAsset(getActivity().getAssets(), "fonts/RobotoCondensed-Bold.ttf");
        TextView tvAdd =(TextView)rootView.findViewById(R.id.tv_add);
        tvAdd.setTypeface(fontType);
        names = null;
        names = store.getModeNames();
        addButton = (FrameLayout) rootView.findViewById(R.id.btn_add);
        listView = (ListView) rootView.findViewById(R.id.list_view_save_mode);
        addButton.setOnClickListener(addClickListener);
        // Replaces the static list with a fresh copy from the store each time the view is built.
        saveModes = store.getSaveModes();

        if (store.getValue("SAVE_IS_RUNNING").equals("true")){
            // "SAVE_MODE_WILL_RUN" holds the running mode's id, as deleteMode and the settings
            // screen read it. A non-numeric value throws NumberFormatException.
            int modeId = Integer.parseInt(store.getValue("SAVE_MODE_WILL_RUN"));
            for (DataRecord mode : saveModes) {
                if (mode.getId() == modeId) {
                    mode.setRunning(1);
                }
            }
        }

        adapter = new SaveModeAdapter(getActivity(), R.layout.save_item, saveModes, -1, null, this);
        listView.setAdapter(adapter);

        controller = new DeviceSettings(getActivity());
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("dev.tag", "onActivityResult Fragment:  requestCode = "+requestCode);
        // The null checks cover a result that arrives with no data or after onDestroy has nulled
        // the store and the static fields.
        if (requestCode == 6) {
            if ( data != null && saveModes != null && adapter != null && store != null) {
                // Mode 1 means an edited record: RESULT_MODE_POSITION indexes both saveModes and
                // the store's list, so the two lists must be in the same order.
                int mode = data.getExtras().getInt("RESULT_MODE");
                Log.i("dev.tag", "onActivityResult Fragment:  mode = "+mode);
                if (mode == 1) {
                    int posId = data.getExtras().getInt("RESULT_MODE_POSITION");
                    ArrayList<DataRecord> modes = store.getSaveModes();
                    saveModes.set(posId, modes.get(posId));
                    adapter.notifyDataSetChanged();
                }
                if (mode == 2) {
                    ArrayList<DataRecord> modes = store.getSaveModes();
                    // Mode 2 means an added record, taken to be the last one in the store's list.
                    saveModes.add(modes.get(modes.size()-1));
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public void editMode(int position) {
        DataRecord record = saveModes.get(position);
        Intent intent = new Intent(getActivity(),  AddModeActivity.class);
        intent.putExtra("EDIT_MODE", record);
        // onActivityResult expects this index back as RESULT_MODE_POSITION to replace the record
        // in place.
        intent.putExtra("EDIT_MODE_POSITION", position);
        getActivity().startActivityForResult(intent, 6);
    }

    public void deleteMode(int position) {
        DataRecord record = saveModes.remove(position);
        // The store is keyed by getId(). If the deleted record was the running mode,
        // "SAVE_MODE_WILL_RUN" falls back to "1".
        store.deleteMode(record.getId());
        if (record.getId() == Integer.parseInt(store.getValue("SAVE_MODE_WILL_RUN"))) {
            store.setValue("SAVE_MODE_WILL_RUN", "1");
        }
        adapter.notifyDataSetChanged();

        // The schedule is reloaded from the store before it is rewritten, so the in-memory list
        // matches what is saved; load, refresh and save must stay in this order.
        loadScheduleItems();
        refreshModeFlags(record.getId());
        saveScheduleItems();
    }

    /**
     * Exactly one record gets running 1. Each radio is only switched off when its field is "0" and is
     * otherwise left as it is. Any exception is swallowed, and settings applied before it stay
     * applied.
     */
    public void activateMode(int position) {
        try {
            // Kept in a field so every step below reads the chosen record through this index.
            selectedPosition = position;
            // onDestroy sets controller to null, so it is rebuilt here when needed.
            if (controller == null) {
                controller = new DeviceSettings(getActivity());
            }
            //change state
            for (int i = 0; i < saveModes.size(); i++) {
                if (i == selectedPosition) {
                    saveModes.get(i).setRunning(1);
                } else {
                    saveModes.get(i).setRunning(0);
                }
            }
            store.setValue("SAVE_IS_RUNNING", "true");
            // Stores the record's id, not its list index, so the value still names the same mode
            // after other modes are deleted.
            store.setValue("SAVE_MODE_WILL_RUN", ""+saveModes.get(selectedPosition).getId());
            adapter.notifyDataSetChanged();

            //setup hardware config
            // wi fi
            if (saveModes.get(selectedPosition).getWifi().equals("0")) {
                controller.setWifiEnabled(false);
            }
            // 3 g
            if (saveModes.get(selectedPosition).getMobileData().equals("0")) {
                controller.setMobileData(false);
            }
            // sync
            if (saveModes.get(selectedPosition).getSync().equals("0")) {
                controller.setMasterSync(false);
            }
            // bluetooth
            if (saveModes.get(selectedPosition).getBluetooth().equals("0")) {
                controller.setBluetoothEnabled(false);
            }
            // ringer style
            if (saveModes.get(selectedPosition).getRinger().equals("0")) {
                // Ringer codes: "0" silent, "1" vibrate, "2" normal; any other value leaves the
                // ringer as it is.
                controller.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } else if (saveModes.get(selectedPosition).getRinger().equals("1")) {
                controller.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
            } else if (saveModes.get(selectedPosition).getRinger().equals("2")) {
                controller.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
            // haptic feedback
            if (saveModes.get(selectedPosition).getHaptic().equals("0")) {
                controller.setHapticFeedback(0);
            } else if (saveModes.get(selectedPosition).getHaptic().equals("1")) {
                controller.setHapticFeedback(1);
            }
            //screen timeout
            if (saveModes.get(selectedPosition).getTimeout().equals("15s")) {
                // Timeouts are passed in milliseconds, e.g. "2m" gives 2*60*1000 = 120000; an
                // unlisted label leaves the timeout unchanged.
                DeviceSettings.setScreenOffTimeout(getActivity(), 15*1000);
            } else if (saveModes.get(selectedPosition).getTimeout().equals("30s")) {
                DeviceSettings.setScreenOffTimeout(getActivity(), 30*1000);
            } else if (saveModes.get(selectedPosition).getTimeout().equals("1m")) {
                DeviceSettings.setScreenOffTimeout(getActivity(), 60*1000);
            } else if (saveModes.get(selectedPosition).getTimeout().equals("2m")) {
                DeviceSettings.setScreenOffTimeout(getActivity(), 2*60*1000);
            } else if (saveModes.get(selectedPosition).getTimeout().equals("5m")) {
                DeviceSettings.setScreenOffTimeout(getActivity(), 5*60*1000);
            } else if (saveModes.get(selectedPosition).getTimeout().equals("10m")) {
                DeviceSettings.setScreenOffTimeout(getActivity(), 10*60*1000);
            } else if (saveModes.get(selectedPosition).getTimeout().equals("30m")) {
                DeviceSettings.setScreenOffTimeout(getActivity(), 30*60*1000);
            }
            //brightness mode
            if (saveModes.get(selectedPosition).getBrightness().equals("1000")) {
                // The value "1000" selects brightness mode 1 instead of a level, while the
                // percentage labels pass the number itself, e.g. "30%" gives 30.
                controller.setBrightnessMode(1);
            } else if (saveModes.get(selectedPosition).getBrightness().equals("10%")) {
                controller.setScreenBrightness(10);
            } else if (saveModes.get(selectedPosition).getBrightness().equals("20%")) {
                controller.setScreenBrightness(20);
            } else if (saveModes.get(selectedPosition).getBrightness().equals("30%")) {
                controller.setScreenBrightness(30);
            } else if (saveModes.get(selectedPosition).getBrightness().equals("50%")) {
                controller.setScreenBrightness(50);
            } else if (saveModes.get(selectedPosition).getBrightness().equals("80%")) {
                controller.setScreenBrightness(80);
            } else if (saveModes.get(selectedPosition).getBrightness().equals("100%")) {
                controller.setScreenBrightness(100);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // Clearing the static list also empties it for any other holder of the same list object,
        // not only for this fragment.
        if (saveModes != null) {
            saveModes.clear();
        }
        saveModes = null;
        adapter = null;

        controller = null;
        if (store != null) {
            // After this the store is null, so saveScheduleItems and deleteMode must not run on
            // this instance again.
            store.close();
            store= null;
        }

        if (names != null) {
            names.clear();
        }
        names = null;
        super.onDestroy();
    }
}
