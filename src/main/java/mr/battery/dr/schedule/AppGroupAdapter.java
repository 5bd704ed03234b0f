/*
 * Feeds an expandable list with two fixed groups backed by the lists the caller passes in: group 0
 * holds the user apps and group 1 the system apps. getGroup maps a group position to its list, and
 * the count, child and view methods all read through it, so the rows follow whatever those lists
 * hold when the list is redrawn. Row taps and the row's button call back into UserAppsFragment
 * with just the child position.
 */
package mr.battery.dr.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mr.battery.dr.R;
import mr.battery.dr.activity.UserAppsFragment;
import mr.battery.dr.junk.SizeFormatter;

/**
 * The installed apps in two groups, user apps (0) and system apps (1). Each row shows the app's
 * size, version and install date. Tapping a row opens its details; its button uninstalls a user
 * app or opens a system app's settings.
 */
public class AppGroupAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final UserAppsFragment fragment;
    private final ArrayList<AppItem> userApps;
    private final ArrayList<AppItem> systemApps;

    public AppGroupAdapter(Context context, UserAppsFragment fragment, ArrayList<AppItem> userApps, ArrayList<AppItem> systemApps) {
        this.context = context;
        this.fragment = fragment;
        this.userApps = userApps;
        this.systemApps = systemApps;
    }

    @Override
    public int getGroupCount() {
        // Always two groups, even when a list is empty; an empty group still shows its header,
        // with "(0)" after its name, and has no rows.
        return 2;
    }

    @Override
    public ArrayList<AppItem> getGroup(int groupPosition) {
        // Any position other than 0 reads as the system list, so this mapping and getGroupCount
        // must change together.
        return groupPosition == 0 ? userApps : systemApps;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).size();
    }

    @Override
    public AppItem getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child id is only its position, so ids repeat across the two groups and move when a
        // list changes, which is why hasStableIds returns false.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_app_group, parent, false);
        }
        // The header shows the group name and then its row count, e.g. a user list of 12 apps ends
        // the header in " (12)".
        String name = context.getString(groupPosition == 0 ? R.string.user_app : R.string.system_app);
        ((TextView) view.findViewById(R.id.tv_group)).setText(name + " (" + getChildrenCount(groupPosition) + ")");
        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_app, parent, false);
        }
        AppItem app = getChild(groupPosition, childPosition);
        // The group alone decides the button's label and which fragment method each tap reaches.
        final boolean userApp = groupPosition == 0;
        ((ImageView) view.findViewById(R.id.img_icon)).setImageDrawable(app.getIcon());
        ((TextView) view.findViewById(R.id.tv_label)).setText(app.getLabel());
        ((TextView) view.findViewById(R.id.tv_size)).setText(SizeFormatter.formatBytes(app.totalSize));
        ((TextView) view.findViewById(R.id.tv_version)).setText(context.getString(R.string.app_version_date, app.versionName, app.installDate));
        TextView action = (TextView) view.findViewById(R.id.btn_action);
        action.setText(userApp ? R.string.uninstall : R.string.app_settings);
        // Both listeners are set again on every bind, because a recycled row would otherwise keep
        // the previous row's position and group.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userApp) {
                    // Only the child position goes to the fragment, not the group or the AppItem
                    // itself.
                    fragment.showDetails(childPosition);
                } else {
                    fragment.showSystemAppDetails(childPosition);
                }
            }
        });
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userApp) {
                    fragment.uninstallApp(childPosition);
                } else {
                    fragment.openAppSettings(childPosition);
                }
            }
        });
        return view;
    }
}
