/*
 * Builds the app's AlertDialogs over the context given to the constructor and sends each pick back
 * to the screen that asked for it. Choice lists go through choose, which shows one single-choice
 * list and hands the picked row to a Pick. Each pick is mapped back through the same array or mode
 * list the labels were built from. Stored settings are read and written through a fresh
 * PreferenceStore for each access. Some methods cast the context to one activity or reach
 * UserAppsFragment.instance, so each must be called from the screen it expects.
 */
package mr.battery.dr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import mr.battery.dr.activity.AddModeActivity;
import mr.battery.dr.activity.SaveModeSettingActivity;
import mr.battery.dr.activity.SettingActivity;
import mr.battery.dr.activity.ScheduleItemActivity;
import mr.battery.dr.activity.UserAppsFragment;
import mr.battery.dr.junk.PathAdapter;
import mr.battery.dr.junk.ResultFragment;
import mr.battery.dr.junk.SizeFormatter;
import mr.battery.dr.schedule.AppItem;
import mr.battery.dr.storage.PreferenceStore;
import mr.battery.dr.util.DataRecord;

/**
 * The app's dialogs, each a plain AlertDialog over the context it is built with (an Activity). A
 * pick calls back the screen that opened the dialog.
 */
public class AppActionDialog {

    /**
     * Shown labels and the values passed to setBrightness, in the same order; the first entry's
     * label is swapped for the localized automatic string before showing, but setBrightness still
     * receives the entry itself.
     */
    private static final String[] BRIGHTNESS = {"1000", "10%", "20%", "30%", "50%", "80%", "100%"};
    private static final String[] TIMEOUTS = {"15s", "30s", "1m", "2m", "5m", "10m", "30m"};
    /**
     * Parallel to TIMEOUTS: entry i is the label shown for TIMEOUTS[i], so both arrays must keep
     * the same length and order.
     */
    private static final int[] TIMEOUT_LABELS = {R.string.timeout_15s, R.string.timeout_30s, R.string.timeout_1m,
            R.string.timeout_2m, R.string.timeout_5m, R.string.timeout_10m, R.string.timeout_30m};
    /**
     * Both the shown labels and the exact strings stored in BATTERY_SAVE_LEVEL, so a stored value
     * matches a row only if spelled the same way.
     */
    private static final String[] LEVELS = {"10%", "20%", "30%", "40%", "50%"};
    /**
     * Indexed by tip minus one in show(int).
     */
    private static final int[] TIPS = {R.string.charging_tip_1, R.string.charging_tip_2, R.string.charging_tip_3,
            R.string.charging_tip_4};

    private final Context context;

    public AppActionDialog(Context context) {
        this.context = context;
    }

    /** One choice list; a pick calls onPick with its index and closes the dialog. */
    private void choose(int title, CharSequence[] items, int checked, final Pick onPick) {
        // A checked index of -1 shows the list with nothing checked; the Close button has no
        // listener, so it only dismisses.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes first and only then is the pick reported, so a pick
                        // never leaves the list open.
                        dialog.dismiss();
                        onPick.picked(which);
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Callback for choose; which is the row index in the items array that was shown.
     */
    private interface Pick {
        void picked(int which);
    }

    /** checkedIndex runs 1 (automatic) to 7 (100%), as AddModeActivity keeps it. */
    public void showBrightnessDialog(int checkedIndex) {
        // A copy, so writing the localized label into row 0 leaves BRIGHTNESS unchanged for the
        // lookup in picked.
        CharSequence[] items = BRIGHTNESS.clone();
        items[0] = context.getString(R.string.auto);
        // Shifts the 1-based index to a row: checkedIndex 3 checks row 2, the 20% entry. The
        // context must be an AddModeActivity, or the cast in picked throws ClassCastException.
        choose(R.string.brightness, items, checkedIndex - 1, new Pick() {
            @Override
            public void picked(int which) {
                ((AddModeActivity) context).setBrightness(BRIGHTNESS[which]);
            }
        });
    }

    /** checkedIndex runs 1 (15s) to 7 (30m). */
    public void showScreenTimeoutDialog(int checkedIndex) {
        CharSequence[] items = new CharSequence[TIMEOUTS.length];
        for (int i = 0; i < items.length; i++) {
            // Labels come from string resources, one per TIMEOUTS entry, looked up by the same
            // index.
            items[i] = context.getString(TIMEOUT_LABELS[i]);
        }
        // checkedIndex 1 checks row 0 (15s); a pick passes the raw TIMEOUTS string, such as 2m for
        // row 3, to setScreenTimeout.
        choose(R.string.screen_timeout, items, checkedIndex - 1, new Pick() {
            @Override
            public void picked(int which) {
                ((AddModeActivity) context).setScreenTimeout(TIMEOUTS[which]);
            }
        });
    }

    /** Picks a save mode by id for a schedule entry. */
    public void show(final ScheduleItemActivity activity, int currentModeId) {
        // The list is loaded once and captured, so the picked row maps back to the same record
        // whose name was shown.
        final ArrayList<DataRecord> modes = saveModes();
        // An id not among the modes gives -1, showing nothing checked.
        choose(R.string.select_mode, names(modes), indexOf(modes, currentModeId), new Pick() {
            @Override
            public void picked(int which) {
                activity.setMode(modes.get(which).getId());
            }
        });
    }

    /** Picks the mode that runs at the low battery level; SAVE_MODE_WILL_RUN keeps its id. */
    public void showSavingModeDialog(final SaveModeSettingActivity activity) {
        final ArrayList<DataRecord> modes = saveModes();
        final CharSequence[] names = names(modes);
        int current;
        try {
            // A stored value that does not parse as an int is caught and treated like an unknown
            // id: nothing checked.
            current = indexOf(modes, Integer.parseInt(value("SAVE_MODE_WILL_RUN")));
        } catch (NumberFormatException e) {
            current = -1;
        }
        choose(R.string.saving_mode, names, current, new Pick() {
            @Override
            public void picked(int which) {
                // Stores the mode's id as text, then shows the localized name of the same row
                // rather than the raw stored name.
                setValue("SAVE_MODE_WILL_RUN", String.valueOf(modes.get(which).getId()));
                activity.setSavingModeText(names[which].toString());
            }
        });
    }

    /** Picks the battery level, kept in BATTERY_SAVE_LEVEL as "NN%". */
    public void showSavingLevelDialog(final SaveModeSettingActivity activity) {
        // A stored 30% checks row 2; any other string gives -1 and nothing checked.
        choose(R.string.saving_when, LEVELS, Arrays.asList(LEVELS).indexOf(value("BATTERY_SAVE_LEVEL")), new Pick() {
            @Override
            public void picked(int which) {
                setValue("BATTERY_SAVE_LEVEL", LEVELS[which]);
                activity.setSavingWhenText(LEVELS[which]);
            }
        });
    }

    /**
     * A junk item of the cleaner's result: its name, its size and the paths it holds
     * (ResultFragment.selectedItems).
     */
    public void show(String name, Double size) {
        // Inflated without a parent, since the dialog supplies the frame through setView.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_junk_item, null);
        ((TextView) view.findViewById(R.id.tv_junk_size)).setText(SizeFormatter.formatBytes(size));
        RecyclerView paths = (RecyclerView) view.findViewById(R.id.rv_junk_paths);
        paths.setLayoutManager(new LinearLayoutManager(context));
        // The listed paths come from ResultFragment.selectedItems, not from name, so the caller
        // must set that list before calling.
        paths.setAdapter(new PathAdapter(context, ResultFragment.selectedItems));
        new AlertDialog.Builder(context)
                .setTitle(name)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The details of an installed app: version, install date and sizes. Its button uninstalls a
     * user app, or opens a system app's settings, through the app manager's list at this position.
     */
    public void show(final AppItem app, final int position) {
        // The four sizes are formatted with SizeFormatter and slotted into the app_details string
        // in this order, after version and install date.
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

    /** The back-press reminder of the main screen: Exit closes it. */
    public void show(final Activity activity) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes the activity passed in, which need not be the dialog's context.
                        activity.finish();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** The charging tips: 1 the stages in general, 2 to 4 the fast, full and trickle stage. */
    public void show(int tip) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.charging_tips)
                .setMessage(TIPS[tip - 1])
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** How to put the home-screen widgets on. */
    public void showWidgetDialog() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.boost_widget)
                .setMessage(R.string.widget_dialog_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Picks one of the themes (THEMES keeps its index); the settings screen applies it. */
    public void showThemeDialog(final SettingActivity activity) {
        // The stored THEMES value must parse as an int, since no NumberFormatException is caught
        // here; the pick goes to applyTheme and nothing is written here.
        choose(R.string.themes, context.getResources().getStringArray(R.array.theme_names),
                Integer.parseInt(value("THEMES")), new Pick() {
                    @Override
                    public void picked(int which) {
                        activity.applyTheme(which);
                    }
                });
    }

    /**
     * Each of these helpers opens its own PreferenceStore and closes it before returning, so no
     * store stays open while a dialog waits for a pick.
     */
    private ArrayList<DataRecord> saveModes() {
        PreferenceStore store = new PreferenceStore(context);
        ArrayList<DataRecord> modes = store.getSaveModes();
        store.close();
        return modes;
    }

    private String value(String key) {
        PreferenceStore store = new PreferenceStore(context);
        String value = store.getValue(key);
        store.close();
        return value;
    }

    private void setValue(String key, String value) {
        PreferenceStore store = new PreferenceStore(context);
        store.setValue(key, value);
        store.close();
    }

    /** The built-in modes are named by their localized strings, the others as typed. */
    private CharSequence[] names(ArrayList<DataRecord> modes) {
        CharSequence[] names = new CharSequence[modes.size()];
        for (int i = 0; i < names.length; i++) {
            String name = modes.get(i).getName();
            // Only exact matches of these three stored names are replaced; any other name,
            // including one differing in case, is shown as stored.
            if (name.equals("Normal Mode")) {
                name = context.getString(R.string.mode_normal);
            } else if (name.equals("Sleep Mode")) {
                name = context.getString(R.string.mode_sleep);
            } else if (name.equals("Extra Mode")) {
                name = context.getString(R.string.mode_extra);
            }
            names[i] = name;
        }
        return names;
    }

    /**
     * Linear search: the first record with the id wins, and -1 when none match, which choose shows
     * as nothing checked.
     */
    private static int indexOf(ArrayList<DataRecord> modes, int id) {
        for (int i = 0; i < modes.size(); i++) {
            if (modes.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }
}
