/*
 * Lists running apps with their memory use in a ListView. onCreateView starts ProcessLoadTask,
 * whose background step fills processes from running services (API levels above LOLLIPOP) or from
 * running app processes (older levels), adding labels, icons and PSS; its main-thread step copies
 * and sorts that list into sortedProcesses and binds a RunningAppAdapter to the copy.
 * onActivityResult for request code 4 rebuilds processes with package names only, asks
 * DeviceSettings for an item state and updates the row at RunningAppAdapter.ITEM_INDEX. onDestroy
 * empties and nulls the lists, and the loader tests processes for null before adding to it, so a
 * load still running after destruction ends early.
 */
package mr.battery.dr.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Debug;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import mr.battery.dr.ItemComparator;
import mr.battery.dr.R;
import mr.battery.dr.circularprogress.CircularProgressView;
import mr.battery.dr.schedule.AppItem;
import mr.battery.dr.schedule.RunningAppAdapter;
import mr.battery.dr.util.DeviceSettings;
import mr.battery.dr.util.ThemeColors;

public class ProcessListFragment extends Fragment {

    private View rootView;
    private PackageManager packageManager;
    private ListView listView;
    private CircularProgressView progressBar;
    /**
     * Used only to call getProcessMemoryInfo; activityManager serves the process and service
     * queries.
     */
    private ActivityManager memoryManager;
    /**
     * Unsorted list filled by the loader and rebuilt by request code 4; the adapter never holds it
     * directly.
     */
    public ArrayList<AppItem> processes = new ArrayList<>();
    /**
     * Sorted copy made in showResults; this is the list the adapter shows and the one request code
     * 4 edits by index.
     */
    public ArrayList<AppItem> sortedProcesses = new ArrayList<>();
    public RunningAppAdapter adapter;
    private ActivityManager activityManager;
    private DeviceSettings deviceSettings;
    private List<ActivityManager.RunningAppProcessInfo> runningProcesses;
    /**
     * Set only by newInstance, so a fragment the system recreates on its own does not update it.
     */
    public static ProcessListFragment instance;


    /**
     * Called from onResume, so the bar picks up the current ThemeColors.accentColor each time the
     * fragment resumes.
     */
    private void applyProgressColor() {
        progressBar.setColor(ThemeColors.accentColor);
    }

    public static ProcessListFragment newInstance() {
        Bundle args = new Bundle();

        instance = new ProcessListFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_monitor, container, false);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        progressBar = (CircularProgressView) rootView.findViewById(R.id.progress_bar);
        // The task starts before deviceSettings is assigned; the loader never reads
        // deviceSettings, which only onActivityResult uses.
        new ProcessLoadTask().execute(new String[0]);
        deviceSettings = new DeviceSettings(getActivity());
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4 is handled; any other code does nothing beyond the super call.
        if (requestCode == 4) {
            activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            packageManager = getActivity().getPackageManager();
            processes.clear();
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
                // Newer systems only expose running services, so group them by package
                Hashtable<String, List<ActivityManager.RunningServiceInfo>> runningServices =
                        new Hashtable<>();
                ActivityManager am =
                        (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(Integer.MAX_VALUE);
                for (ActivityManager.RunningServiceInfo r : rs) {
                    String pckg = r.service.getPackageName();
                    // Groups services by the package of their component, so three running services
                    // from one package become one list of three entries.
                    List<ActivityManager.RunningServiceInfo> list = runningServices.get(pckg);
                    if (list == null) {
                        list = new ArrayList<>();
                        list.add(r);
                        runningServices.put(pckg, list);
                    } else {
                        list.add(r);
                    }
                }
                for (String processName : runningServices.keySet()) {
                    List<ActivityManager.RunningServiceInfo> list =
                            runningServices.get(processName);
                    AppItem newProcess = new AppItem();
                    // Takes the first service's process name up to the first colon, so
                    // "com.example.app:sync" becomes "com.example.app".
                    newProcess.setPackageName(list.get(0).process.split(":")[0]);
                    if (processes != null) {
                        // Skips the package named by R.string.app_package, then a linear
                        // case-insensitive scan keeps each package name only once.
                        if (!newProcess.getPackageName().equalsIgnoreCase(getString(R.string.app_package)))
                        {
                            boolean isNew = true;
                            for (int i = 0; i < processes.size(); i++) {
                                if (newProcess.getPackageName().equalsIgnoreCase(processes.get(i).getPackageName().toString())) {
                                    isNew = false;
                                    break;
                                }
                            }
                            if (processes != null && isNew) {
                                processes.add(newProcess);
                            }
                        }
                    }
                }
            } else {
                // The older branch adds every process name as it is, with no self filter and no
                // duplicate check.
                runningProcesses = activityManager.getRunningAppProcesses();
                if (runningProcesses != null) {
                    for (int i = 0; i < runningProcesses.size(); i++) {
                        ActivityManager.RunningAppProcessInfo runningAppProcessInfo = runningProcesses.get(i);
                        AppItem process = new AppItem();
                        process.setPackageName(runningAppProcessInfo.processName);
                        processes.add(process);
                    }
                }
            }
            // State 1 selects the row at ITEM_INDEX and state 2 deselects it and zeroes its PSS;
            // any other value changes nothing. Both cases need showResults to have already set
            // sortedProcesses and adapter.
            int stateCode = deviceSettings.findItemState(processes, RunningAppAdapter.ITEM_KEY);
            if (stateCode == 1) {
                sortedProcesses.get(RunningAppAdapter.ITEM_INDEX).setSelected(true);
                adapter.notifyDataSetChanged();
            }
            if (stateCode == 2) {
                sortedProcesses.get(RunningAppAdapter.ITEM_INDEX).setSelected(false);
                sortedProcesses.get(RunningAppAdapter.ITEM_INDEX).setPss(0);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyProgressColor();
    }

    @Override
    public void onDestroy() {
        // Nulling the lists lets a still-running loader detect destruction at its null checks
        // instead of adding to a dead fragment.
        if (processes != null) {
            processes.clear();
            processes = null;
        }
        if (sortedProcesses != null) {
            sortedProcesses.clear();
            sortedProcesses = null;
        }
        if (runningProcesses != null) {
            runningProcesses.clear();
            runningProcesses = null;
        }
        super.onDestroy();
    }

    /**
     * The String parameters and result are not used: loadProcesses always returns null, and
     * showResults only passes that null on.
     */
    class ProcessLoadTask extends AsyncTask<String, Integer, String> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            return loadProcesses(args);
        }

        @Override
        protected void onPostExecute(String result) {
            showResults(result);
        }

        /**
         * Clears both lists first, so a second run starts empty; the outer catch swallows any
         * exception and leaves whatever was already added.
         */
        protected String loadProcesses(String... args) {
            try {
                if (processes != null)
                    processes.clear();
                if (sortedProcesses != null)
                    sortedProcesses.clear();
                AppItem process;
                packageManager = getActivity().getPackageManager();
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
                    // Newer systems only expose running services, so group them by package
                    Hashtable<String, List<ActivityManager.RunningServiceInfo>> runningServices =
                            new Hashtable<>();
                    ActivityManager am =
                            (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningServiceInfo> rs = am.getRunningServices(Integer.MAX_VALUE);
                    for (ActivityManager.RunningServiceInfo r : rs) {
                        String pckg = r.service.getPackageName();
                        List<ActivityManager.RunningServiceInfo> list = runningServices.get(pckg);
                        if (list == null) {
                            list = new ArrayList<>();
                            list.add(r);
                            runningServices.put(pckg, list);
                        } else {
                            list.add(r);
                        }
                    }
                    // Each package group yields one item carrying the pid of its first service,
                    // marked loaded and selected.
                    for (String processName : runningServices.keySet()) {
                        List<ActivityManager.RunningServiceInfo> list =
                                runningServices.get(processName);
                        process = new AppItem();
                        process.setPid(list.get(0).pid);
                        process.setPackageName(list.get(0).process.split(":")[0]);
                        process.setLoaded(true);
                        process.setSelected(true);
                        CharSequence processLabel = null;
                        try {
                            // If the package lookup fails, processLabel stays null, and the check
                            // below then drops the item even if an icon was found.
                            processLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(list.get(0).process.split(":")[0], PackageManager.GET_META_DATA));
                            process.setLabel(processLabel);
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                        try {
                            Drawable icon = packageManager.getApplicationIcon(packageManager.getApplicationInfo(list.get(0).process.split(":")[0], PackageManager.GET_META_DATA));
                            process.setIcon(icon);
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }

                        // Keeps only labelled items outside this app's own package, skipping any
                        // package name already present, ignoring case.
                        if (!process.getPackageName().equalsIgnoreCase(getString(R.string.app_package)) && processLabel != null) {
                            boolean isNew = true;
                            if (processes == null)
                                return null;
                            for (int i = 0; i < processes.size(); i++) {
                                if (process.getPackageName().equalsIgnoreCase(processes.get(i).getPackageName().toString())) {
                                    isNew = false;
                                    break;
                                }
                            }
                            if (isNew) {
                                processes.add(process);
                            }
                        }
                        try {
                            // Pauses 20 ms after each group, whether or not it was added; 50
                            // groups add about one second to the load.
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    runningServices.clear();
                    try {
                        memoryManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                        // Pids are collected in list order, and getProcessMemoryInfo returns one
                        // entry per pid in the same order, so memo[i] belongs to processes.get(i);
                        // getTotalPss reports kilobytes. Any failure here is swallowed and leaves
                        // PSS unset.
                        int[] pids = new int[processes.size()];
                        int p = 0;
                        while (p < processes.size()) {
                            pids[p] = processes.get(p).getPid();
                            p++;
                        }
                        Debug.MemoryInfo[] memo = memoryManager.getProcessMemoryInfo(pids);
                        for (int i = 0; i < memo.length; i++) {
                            processes.get(i).setPss(memo[i].getTotalPss());

                        }
                    } catch (Throwable e) {
                    }
                } else {
                    activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                    runningProcesses = activityManager.getRunningAppProcesses();
                    if (runningProcesses != null) {
                        // Holds the list's lock for the whole walk and for the memory query that
                        // follows.
                        synchronized (runningProcesses) {
                            for (int i = 0; i < runningProcesses.size(); i++) {
                                ActivityManager.RunningAppProcessInfo runningAppProcessInfo = runningProcesses.get(i);
                                process = new AppItem();
                                // The process name doubles as the package name, so a process with
                                // a colon suffix fails the lookups below and is dropped for lack
                                // of a label.
                                process.setPackageName(runningAppProcessInfo.processName);
                                process.setPid(runningAppProcessInfo.pid);
                                process.setSelected(true);
                                process.setLoaded(true);
                                CharSequence processLabel = null;
                                try {
                                    processLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(runningProcesses.get(i).processName, PackageManager.GET_META_DATA));
                                    process.setLabel(processLabel);
                                } catch (PackageManager.NameNotFoundException ignored) {
                                }
                                try {
                                    Drawable icon = packageManager.getApplicationIcon(packageManager.getApplicationInfo(runningProcesses.get(i).processName, PackageManager.GET_META_DATA));
                                    process.setIcon(icon);
                                } catch (PackageManager.NameNotFoundException ignored) {

                                }
                                // processes is checked for null here because onDestroy may have
                                // run while this loop was walking the list.
                                if (processes != null && !runningAppProcessInfo.processName.equalsIgnoreCase(getString(R.string.app_package)) && processLabel != null) {
                                    processes.add(process);
                                }
                            }
                            try {
                                memoryManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
                                int[] pids = new int[processes.size()];
                                for (int i = 0; i < processes.size(); i++) {
                                    pids[i] = processes.get(i).getPid();
                                }
                                Debug.MemoryInfo[] memo = memoryManager.getProcessMemoryInfo(pids);
                                for (int i = 0; i < memo.length; i++) {
                                    processes.get(i).setPss(memo[i].getTotalPss());
                                }
                            } catch (Throwable e) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        /**
         * Sorts a copy with ItemComparator, so that the list on screen is not the one that request
         * 4 clears and rebuilds. A null input gives null.
         */
        public ArrayList<AppItem> sortProcesses(ArrayList<AppItem> processes) {
            ArrayList<AppItem> processesSorted;
            if (processes == null)
                processesSorted = null;
            else {
                processesSorted = new ArrayList<>(processes);
                Collections.sort(processesSorted, new ItemComparator());
            }
            return processesSorted;
        }

        /**
         * Runs on the main thread. The progress bar is hidden before sorting, so it disappears
         * even when the sort or binding fails, and the catch also absorbs a null getActivity()
         * after detach.
         */
        protected void showResults(String result) {
            try {
                progressBar.setVisibility(View.GONE);
                sortedProcesses = sortProcesses(processes);
                if (sortedProcesses != null && getActivity().getApplicationContext() != null) {
                    adapter = new RunningAppAdapter(getActivity(), R.layout.item_running_app, sortedProcesses);
                    listView.setAdapter(adapter);
                    super.onPostExecute(result);
                }
            } catch (Exception e) {
            }
        }
    }
}
