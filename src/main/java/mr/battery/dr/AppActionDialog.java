package mr.battery.dr;

import android.app.AlertDialog;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import mr.battery.dr.junk.PathAdapter;
import mr.battery.dr.junk.ResultFragment;
import mr.battery.dr.junk.SizeFormatter;

/**
 * The app's small dialogs.
 */
public class AppActionDialog {

    private Context context;

    public AppActionDialog(Context context) {
        this.context = context;
    }

    /**
     * A junk item of the cleaner's result: its name, its size and the paths it holds
     * (ResultFragment.selectedItems).
     */
    public void show(String name, Double size) {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_junk_item, null);
        ((TextView) view.findViewById(R.id.tv_junk_size)).setText(SizeFormatter.formatBytes(size));
        RecyclerView paths = (RecyclerView) view.findViewById(R.id.rv_junk_paths);
        paths.setLayoutManager(new LinearLayoutManager(context));
        paths.setAdapter(new PathAdapter(context, ResultFragment.selectedItems));
        new AlertDialog.Builder(context)
                .setTitle(name)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
