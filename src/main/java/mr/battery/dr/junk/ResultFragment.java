/*
 * Displays junk scan results as an expandable list of five fixed groups through ResultAdapter,
 * with every group expanded when the view is created. The data maps and cleanItems come from the
 * activity through the argument constructor. When request code 1 returns RESULT_OK,
 * onActivityResult drops the returned item from both maps and refreshes the list. showChildDetails
 * stores one item's paths in the static selectedItems and opens an AppActionDialog with the item's
 * name and size, while selectionChanged forwards selections to CleanJunkActivity.setJunkData.
 */
package mr.battery.dr.junk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashMap;

import mr.battery.dr.AppActionDialog;
import mr.battery.dr.R;
import mr.battery.dr.activity.CleanJunkActivity;
import mr.battery.dr.schedule.AppItem;

public class ResultFragment extends Fragment {
    ExpandableListView listView;
    ResultAdapter adapter;

    HashMap<String, HashMap<String, ArrayList<String>>> groupItems;
    HashMap<String, Double> itemSizes;
    public ArrayList<AppItem> cleanItems = new ArrayList<>();
    /**
     * This is static, so it is shared by all instances and outlives this fragment. It is set by
     * showChildDetails.
     */
    public static ArrayList<String> selectedItems;

    ArrayList<String> groupNames;
    CleanJunkActivity activity;

    /**
     * Required so the system can re-create the fragment, but an instance built this way has null
     * maps and a null activity.
     */
    public ResultFragment() {

    }

    /**
     * Lint is suppressed because fragments should not take constructor arguments, and these fields
     * are not restored if the system re-creates the fragment.
     */
    @SuppressLint("ValidFragment")
    public ResultFragment(CleanJunkActivity activity, HashMap<String, Double> itemSizes, HashMap<String, HashMap<String, ArrayList<String>>> groupItems, ArrayList<AppItem> cleanItems){
        this.itemSizes = itemSizes;
        this.groupItems = groupItems;
        this.activity = activity;
        this.cleanItems = cleanItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_result, container, false);

        listView = (ExpandableListView) view.findViewById(R.id.expandableListView);

        groupNames = new ArrayList<>();

        // showChildDetails looks groups up by these names, so they must equal the keys of
        // groupItems.
        groupNames.add("system cache");
        groupNames.add("APK");
        groupNames.add("Ad Cache");
        groupNames.add("Download");
        groupNames.add("bin");

        adapter = new ResultAdapter(this, getActivity(), groupItems, groupNames, itemSizes, cleanItems);

        if(adapter != null){
            listView.setAdapter(adapter);
            // Expanding each group up front shows all children without the user opening a group.
            for(int i = 0; i < groupNames.size(); i++) {
                listView.expandGroup(i);
            }
        } else {
            view = null;
        }
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only request code 1 with RESULT_OK is handled, and any other code or result is
            // ignored.
            case 1 :
                switch (resultCode){
                    case Activity.RESULT_OK:
                        // An item was removed: drop it and subtract its size from its group
                        String key = data.getStringExtra("group");
                        String item = data.getStringExtra("item");
                        groupItems.get(key).remove(item);
                        // itemSizes keys both group totals and single items by name. For example,
                        // a group total of 500 and an item of 120 leave 380.
                        itemSizes.put(key, itemSizes.get(key) - itemSizes.get(item));
                        // This must follow the subtraction, which reads the item's size.
                        itemSizes.remove(item);
                        adapter.notifyDataSetChanged();
                        break;
                }
        }
    }

    public void selectionChanged(ArrayList<String> paths, boolean clearSystemCache, String summary){
        activity.setJunkData(paths, clearSystemCache, summary);
    }

    public void showChildDetails(int groupPosition, int childPosition){
        // No dialog opens for the system cache group, and contains also matches any group name
        // that holds this text.
        if(!groupNames.get(groupPosition).contains("system cache")){
            // childPosition must index children in this keySet order, which is rebuilt on every
            // call.
            ArrayList<String> children = new ArrayList<>(groupItems.get(groupNames.get(groupPosition)).keySet());
            selectedItems = groupItems.get(groupNames.get(groupPosition)).get(children.get(childPosition));
            new AppActionDialog(ResultFragment.this.getActivity()).show(children.get(childPosition), itemSizes.get(children.get(childPosition)));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing in place also empties the list the activity passed in, since only its reference
        // was stored.
        if(cleanItems != null) {
            cleanItems.clear();
        }
    }
}
