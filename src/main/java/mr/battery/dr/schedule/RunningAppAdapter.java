package mr.battery.dr.schedule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import mr.battery.dr.R;
import mr.battery.dr.junk.SizeFormatter;

/**
 * The running apps with their memory use, checked while they run. Tapping one opens its system
 * app page for request 4, where the user can stop it; ProcessListFragment then finds the app by
 * ITEM_KEY and updates its row at ITEM_INDEX.
 */
public class RunningAppAdapter extends ArrayAdapter<AppItem> {

    /** The package name of the app last opened. */
    public static String ITEM_KEY;
    /** Its position in the list. */
    public static int ITEM_INDEX;

    private final int layout;

    public RunningAppAdapter(Context context, int layout, ArrayList<AppItem> apps) {
        super(context, layout, apps);
        this.layout = layout;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        final AppItem app = getItem(position);
        ((ImageView) row.findViewById(R.id.img_icon)).setImageDrawable(app.getIcon());
        ((TextView) row.findViewById(R.id.tv_label)).setText(app.getLabel());
        ((TextView) row.findViewById(R.id.tv_memory)).setText(SizeFormatter.formatBytes(app.getPss() * 1024.0));
        ((ImageView) row.findViewById(R.id.img_check)).setImageResource(app.isSelected() ? R.drawable.check_on : R.drawable.check_off);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ITEM_KEY = app.getPackageName();
                ITEM_INDEX = position;
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ITEM_KEY));
                ((Activity) getContext()).startActivityForResult(intent, 4);
            }
        });
        return row;
    }
}
