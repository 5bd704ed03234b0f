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
import mr.battery.dr.activity.SaveModeFragment;
import mr.battery.dr.util.DataRecord;
import mr.battery.dr.util.ThemeColors;

/**
 * The save-mode rows: the mode's name and a mark on the running one (running 1). A tap on the row
 * activates the mode; edit and delete call back the fragment. The built-in modes 1 to 3 can't be
 * deleted, since schedules and SAVE_MODE_WILL_RUN fall back to them.
 */
public class SaveModeAdapter extends ArrayAdapter<DataRecord> {

    private final int layout;
    private final SaveModeFragment fragment;

    /** selected and extra are passed by SaveModeFragment as -1 and null and are not used. */
    public SaveModeAdapter(Context context, int layout, ArrayList<DataRecord> modes, int selected, Object extra,
                           SaveModeFragment fragment) {
        super(context, layout, modes);
        this.layout = layout;
        this.fragment = fragment;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        DataRecord mode = getItem(position);
        ((TextView) view.findViewById(R.id.mode_name)).setText(mode.getName());
        ImageView check = (ImageView) view.findViewById(R.id.icon_mode_check);
        boolean running = mode.getRunning() == 1;
        check.setImageResource(running ? R.drawable.radio_button_checked : R.drawable.radio_button_uncheck);
        check.setColorFilter(running ? ThemeColors.accentColor : getContext().getResources().getColor(R.color.color_text_gray));
        view.findViewById(R.id.btn_delete_mode).setVisibility(mode.getId() > 3 ? View.VISIBLE : View.GONE);

        view.findViewById(R.id.btn_item_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.activateMode(position);
            }
        });
        view.findViewById(R.id.btn_edit_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.editMode(position);
            }
        });
        view.findViewById(R.id.btn_delete_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.deleteMode(position);
            }
        });
        return view;
    }
}
