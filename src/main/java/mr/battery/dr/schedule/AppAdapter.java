package mr.battery.dr.schedule;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mr.battery.dr.R;

/**
 * The rows of the ignore list and of the apps that can be added to it: icon, label, user or
 * system app, and a check while the app is ignored. It shows the list it is given, as that list
 * changes.
 */
public class AppAdapter extends ArrayAdapter<AppItem> {

    private final int layout;

    public AppAdapter(Context context, int layout, ArrayList<AppItem> apps) {
        super(context, layout, apps);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        AppItem app = getItem(position);
        ((ImageView) row.findViewById(R.id.img_icon)).setImageDrawable(app.getIcon());
        ((TextView) row.findViewById(R.id.tv_label)).setText(app.getLabel());
        ((TextView) row.findViewById(R.id.tv_type)).setText(app.getType());
        ((ImageView) row.findViewById(R.id.img_check)).setImageResource(app.isIgnored() ? R.drawable.check_on : R.drawable.check_off);
        return row;
    }
}
