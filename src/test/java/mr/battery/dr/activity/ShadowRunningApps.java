package mr.battery.dr.activity;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's activity manager only notes the last package killed. Here, as on a phone, a kill
 * stops that app's running services and frees the memory it held (FREED_MB an app), and each
 * process holds memory: its pid times 10 MB.
 */
@Implements(ActivityManager.class)
public class ShadowRunningApps extends ShadowActivityManager {
    static final int FREED_MB = 50;
    private static long freeMemory;

    /** Runs one service in each process ("pkg" or "pkg:name", pids 1, 2, ...) with 100 MB free; the tasks run at once. */
    public static void run(Context context, String... processes) {
        List<RunningServiceInfo> services = new ArrayList<>();
        for (String process : processes) {
            RunningServiceInfo service = new RunningServiceInfo();
            service.process = process;
            service.pid = services.size() + 1;
            service.service = new ComponentName(process.split(":")[0], "Service");
            services.add(service);
        }
        ShadowRunningApps shadow = Shadow.extract(context.getSystemService(Context.ACTIVITY_SERVICE));
        shadow.setServices(services);
        shadow.setFree(100L << 20);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The processes still running. */
    public static List<String> running(Context context) {
        List<String> processes = new ArrayList<>();
        for (RunningServiceInfo service : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(100)) {
            processes.add(service.process);
        }
        return processes;
    }

    @Implementation
    protected void killBackgroundProcesses(String packageName) {
        super.killBackgroundProcesses(packageName);
        List<RunningServiceInfo> left = new ArrayList<>();
        for (RunningServiceInfo service : getRunningServices(Integer.MAX_VALUE)) {
            if (!service.service.getPackageName().equals(packageName)) left.add(service);
        }
        if (left.size() < getRunningServices(Integer.MAX_VALUE).size()) setFree(freeMemory + ((long) FREED_MB << 20));
        setServices(left);
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] memory = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            memory[i] = new Debug.MemoryInfo();
            memory[i].otherPss = pids[i] * 10240;
        }
        return memory;
    }

    private void setFree(long bytes) {
        freeMemory = bytes;
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = bytes;
        info.totalMem = 1000L << 20;
        setMemoryInfo(info);
    }
}
