package mr.battery.dr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import mr.battery.dr.activity.UserAppsFragment;
import mr.battery.dr.junk.SizeFormatter;
import mr.battery.dr.schedule.AppItem;

/**
 * The app's small dialogs, each opened from the screen that constructs it.
 */
public class AppActionDialog {

    private Context context;

    public AppActionDialog(Context context) {
        this.context = context;
    }

    /**
     * The details of an installed app: version, install date and sizes. Its button uninstalls a
     * user app, or opens a system app's settings, through the app manager's list at this position.
     */
    public void show(final AppItem app, final int position) {
        String details = context.getString(R.string.app_details, app.versionName, app.installDate,
                SizeFormatter.formatBytes(app.totalSize), SizeFormatter.formatBytes(app.codeSize),
                SizeFormatter.formatBytes(app.dataSize), SizeFormatter.formatBytes(app.cacheSize));
        new AlertDialog.Builder(context)
                .setIcon(app.getIcon())
                .setTitle(app.getLabel())
                .setMessage(details)
                .setPositiveButton(app.isUserApp ? R.string.uninstall : R.string.app_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (app.isUserApp) {
                            UserAppsFragment.instance.uninstallApp(position);
                        } else {
                            UserAppsFragment.instance.openAppSettings(position);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
