/*
 * Shows schedule entries as list rows. Each row shows the start and end time as HH:MM, the name of
 * the entry's mode, and a checked or unchecked radio icon for its enabled flag. getView looks up
 * the mode name in PreferenceStore by the entry's mode id. The row's more icon opens
 * ScheduleItemActivity to edit that position, and a tap on the row goes to
 * ScheduleFragment.toggleItem with the row position. Rows read from the list passed to the
 * constructor.
 */
package mr.battery.dr.schedule;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rey.material.widget.RelativeLayout;

import java.util.ArrayList;

import mr.battery.dr.R;
import mr.battery.dr.activity.ScheduleFragment;
import mr.battery.dr.activity.ScheduleItemActivity;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.DataRecord;
import mr.battery.dr.util.ThemeColors;

public class ScheduleAdapter extends ArrayAdapter<ScheduleItem> {

    /**
     * Supplies the context, the resources and the toggle callback. Its activity must already exist
     * when the adapter is built, because the constructor calls getActivity.
     */
    private Fragment fragment;
    private int itemLayout;
    private ArrayList<ScheduleItem> items;
    private PreferenceStore modeDatabase;
    private Typeface typeface;

    public ScheduleAdapter(Fragment fragment, int resource,
            ArrayList<ScheduleItem> objects) {
        super(fragment.getActivity(), resource, objects);
        this.fragment = fragment;
        this.itemLayout = resource;
        this.items = objects;
        this.typeface = Typeface.createFromAsset(fragment.getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        // Queried on every getView call to turn a mode id into a name.
        this.modeDatabase = new PreferenceStore(this.fragment.getActivity());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            view = layoutInflater.inflate(itemLayout, null);
        }

        // A new ViewHolder is built on every call, recycled views included, so each bind repeats
        // the child lookups.
        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);

        ScheduleItem scheduleItem = items.get(position);

        holder.timeText.setTypeface(typeface);
        holder.modeText.setTypeface(typeface);

        // The last row hides its divider; every other row shows it.
        if (position == items.size() - 1) {
            holder.divider.setVisibility(View.GONE);
        } else {
            holder.divider.setVisibility(View.VISIBLE);
        }

        // Values below 10 get a leading zero. For example, hour 7 and minute 5 give "07:05", and
        // hour 23 and minute 30 give "23:30".
        String startTime = (scheduleItem.getHour() < 10 ? "0" + scheduleItem.getHour() : scheduleItem.getHour())
                + ":" + (scheduleItem.getMinute() < 10 ? "0" + scheduleItem.getMinute() : scheduleItem.getMinute());
        String endTime = (scheduleItem.getEndHour() < 10 ? "0" + scheduleItem.getEndHour() : scheduleItem.getEndHour())
                + ":" + (scheduleItem.getEndMinute() < 10 ? "0" + scheduleItem.getEndMinute() : scheduleItem.getEndMinute());

        holder.timeText.setText(startTime + " - " + endTime);

        // The first record returned for the mode id supplies the name. The store must return at
        // least one record, or get(0) throws.
        ArrayList<DataRecord> modes = this.modeDatabase.getRecords(String.valueOf(scheduleItem.getModeId()));
        String name = modes.get(0).getName().toString();
        // The three built-in English names are replaced with localized strings; any other name is
        // shown as stored.
        if (name.equals("Normal Mode")) {
            holder.modeText.setText(R.string.mode_normal);
        } else if (name.equals("Sleep Mode")) {
            holder.modeText.setText(R.string.mode_sleep);
        } else if (name.equals("Extra Mode")) {
            holder.modeText.setText(R.string.mode_extra);
        } else holder.modeText.setText(name);

        holder.moreIcon.setColorFilter(ThemeColors.accentColor);

        // The position is kept in the view's tag and read back on click, so a recycled view opens
        // the row it was last bound to.
        holder.moreLayout.setTag(position);
        holder.moreLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(fragment.getActivity(), ScheduleItemActivity.class);
                // The edit request carries "isEdit" set to true and the row position under
                // "modeEdit".
                intent.putExtra("isEdit", true);
                intent.putExtra("modeEdit", (int) v.getTag());
                fragment.getActivity().startActivity(intent);
                fragment.getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
            }
        });

        holder.itemButton.setTag(position);
        // The toggle callback requires fragment to be a ScheduleFragment; any other Fragment fails the
        // cast.
        holder.itemButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((ScheduleFragment) fragment).toggleItem(Integer.parseInt(v.getTag().toString()));
            }
        });

        // Icons are resolved by drawable name at run time. Enabled rows use the accent color and
        // disabled rows use gray.
        if (scheduleItem.isEnabled()) {
            holder.checkIcon.setImageBitmap(BitmapFactory.decodeResource(fragment.getResources(), fragment.getResources().getIdentifier(
                    "radio_button_checked", "drawable", fragment.getActivity().getPackageName())));
            holder.checkIcon.setColorFilter(ThemeColors.accentColor);
        } else {
            holder.checkIcon.setImageBitmap(BitmapFactory.decodeResource(fragment.getResources(), fragment.getResources().getIdentifier(
                    "radio_button_uncheck", "drawable", fragment.getActivity().getPackageName())));
            holder.checkIcon.setColorFilter(fragment.getResources().getColor(R.color.color_text_gray));
        }

        return view;
    }

    /**
     * Holds the row's child views, found once for each getView call.
     */
    class ViewHolder {

        private TextView timeText;
        private TextView modeText;
        private ImageView checkIcon;
        private ImageView moreIcon;
        private LinearLayout moreLayout;
        private View divider;
        private RelativeLayout itemButton;

        ViewHolder(View view) {
            timeText = (TextView) view.findViewById(R.id.schedule_time);
            modeText = (TextView) view.findViewById(R.id.schedule_mode);
            checkIcon = (ImageView) view.findViewById(R.id.icon_image_check);
            moreIcon = (ImageView) view.findViewById(R.id.icon_image_more);
            moreLayout = (LinearLayout) view.findViewById(R.id.icon_more);
            divider = view.findViewById(R.id.view_divider);
            itemButton = (RelativeLayout) view.findViewById(R.id.btn_item_schedule);
        }

    }
}
