/*
 * Backs an expandable list of junk groups and their items, where each item or a whole group can be
 * checked or unchecked. The group names list fixes the group order; the nested map gives each
 * group's items and their paths, and itemSizes gives sizes keyed by both item and group name. The
 * checked sets are the only state the adapter changes. Every toggle redraws the list and then
 * sends the new selection to the fragment through report, which also runs once from the
 * constructor. Child rows are addressed by their position in the key order of the group's map.
 */
package mr.battery.dr.junk;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rey.material.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import mr.battery.dr.R;
import mr.battery.dr.schedule.AppItem;

/**
 * The scan's result: a group row per junk group and a child row per item, each with its name,
 * size and a check. Every item starts checked; after each change the checked items' paths,
 * whether a system cache item is checked and their total size go to the fragment's
 * selectionChanged.
 */
public class ResultAdapter extends BaseExpandableListAdapter {

    private final ResultFragment fragment;
    private final FragmentActivity activity;
    /**
     * Group name to item name to that item's paths; read here, never changed.
     */
    private final HashMap<String, HashMap<String, ArrayList<String>>> groupItems;
    private final ArrayList<String> groupNames;
    /**
     * Must hold a size under every item name and every group name; a missing key fails when the
     * Double is unboxed.
     */
    private final HashMap<String, Double> itemSizes;
    private final ArrayList<AppItem> apps;
    /** The checked items of each group. */
    private final HashMap<String, HashSet<String>> checked = new HashMap<>();

    public ResultAdapter(ResultFragment fragment, FragmentActivity activity,
                         HashMap<String, HashMap<String, ArrayList<String>>> groupItems, ArrayList<String> groupNames,
                         HashMap<String, Double> itemSizes, ArrayList<AppItem> apps) {
        this.fragment = fragment;
        this.activity = activity;
        this.groupItems = groupItems;
        this.groupNames = groupNames;
        this.itemSizes = itemSizes;
        this.apps = apps;
        for (String group : groupNames) {
            // A copy of the key set, so toggling checks never removes items from groupItems.
            checked.put(group, new HashSet<>(groupItems.get(group).keySet()));
        }
        // Reports the initial all-checked selection before any row is drawn.
        report();
    }

    /** In the order ResultFragment.showChildDetails indexes them. */
    private ArrayList<String> items(int group) {
        // A fresh list of the map's keys on each call; HashMap iteration order stays the same
        // while the map is unchanged, so positions from getChild and showChildDetails agree.
        return new ArrayList<>(groupItems.get(groupNames.get(group)).keySet());
    }

    private void report() {
        ArrayList<String> paths = new ArrayList<>();
        double size = 0;
        boolean systemCache = false;
        // Walks groups in list order, so the reported paths come out grouped.
        for (String group : groupNames) {
            for (String item : groupItems.get(group).keySet()) {
                if (checked.get(group).contains(item)) {
                    paths.addAll(groupItems.get(group).get(item));
                    size += itemSizes.get(item);
                    // True if at least one checked item sits in the system cache group.
                    systemCache |= group.equals("system cache");
                }
            }
        }
        fragment.selectionChanged(paths, systemCache, SizeFormatter.formatBytes(size));
    }

    @Override
    public int getGroupCount() {
        return groupNames.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupItems.get(groupNames.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupNames.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return items(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are plain positions, which shift whenever the lists change.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder holder;
        // Holder pattern: the row's views are found once per inflation and kept in the tag for
        // reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_junk_group, parent, false);
            holder = new GroupHolder();
            holder.container = (RelativeLayout) convertView;
            holder.title = (TextView) convertView.findViewById(R.id.tv_group_name);
            holder.subtitle = (TextView) convertView.findViewById(R.id.tv_group_size);
            holder.checkContainer = (FrameLayout) convertView.findViewById(R.id.fl_group_check);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.img_group_check);
            convertView.setTag(holder);
        } else {
            holder = (GroupHolder) convertView.getTag();
        }
        final String group = groupNames.get(groupPosition);
        // A group counts as fully checked only if it has items and all of them are checked; an
        // empty group always shows unchecked.
        final boolean all = !groupItems.get(group).isEmpty()
                && checked.get(group).containsAll(groupItems.get(group).keySet());
        holder.title.setText(group);
        holder.subtitle.setText(SizeFormatter.formatBytes(itemSizes.get(group)));
        holder.checkIcon.setImageResource(all ? R.drawable.checked : R.drawable.unchecked);
        // Set on every bind because rows are recycled; it captures this bind's group and its all
        // state.
        holder.checkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: a fully checked group is cleared, a partly or wholly unchecked one gets
                // every item, so 2 of 3 checked becomes 3 of 3.
                checked.get(group).clear();
                if (!all) {
                    checked.get(group).addAll(groupItems.get(group).keySet());
                }
                // Redraws first so the icons match the new sets, then reports the selection.
                notifyDataSetChanged();
                report();
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_junk_child, parent, false);
            holder = new ChildHolder();
            holder.container = (RelativeLayout) convertView;
            holder.icon = (ImageView) convertView.findViewById(R.id.img_item_icon);
            holder.title = (TextView) convertView.findViewById(R.id.tv_item_name);
            holder.subtitle = (TextView) convertView.findViewById(R.id.tv_item_size);
            holder.checkContainer = (FrameLayout) convertView.findViewById(R.id.fl_item_check);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.img_item_check);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        final String group = groupNames.get(groupPosition);
        final String item = items(groupPosition).get(childPosition);
        AppItem app = null;
        // Only system cache items get an icon: the app whose label equals the item name, the last
        // match if labels repeat.
        for (AppItem found : apps) {
            if (group.equals("system cache") && found.getLabel().toString().equals(item)) {
                app = found;
            }
        }
        // Null clears an icon a recycled row may still show.
        holder.icon.setImageDrawable(app == null ? null : app.getIcon());
        holder.title.setText(item);
        holder.subtitle.setText(SizeFormatter.formatBytes(itemSizes.get(item)));
        holder.checkIcon.setImageResource(checked.get(group).contains(item) ? R.drawable.checked : R.drawable.unchecked);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions are passed on unchanged; showChildDetails must resolve them in the
                // same key order as items.
                fragment.showChildDetails(groupPosition, childPosition);
            }
        });
        holder.checkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove returns false when the item was not checked, so this toggles in one pass.
                if (!checked.get(group).remove(item)) {
                    checked.get(group).add(item);
                }
                notifyDataSetChanged();
                report();
            }
        });
        return convertView;
    }
}
