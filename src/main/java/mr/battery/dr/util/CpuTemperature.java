package mr.battery.dr.util;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * CPU and memory readings: RAM use from the ActivityManager, and the CPU temperature, load, model,
 * cores and clocks from /proc and /sys.
 */
public class CpuTemperature {
    /** Where /proc and /sys are looked up; tests point it at a folder of their own. */
    static String root = "/";

    private static String cpuModel = "N/A";
    private static int coreCount;
    private static String clockRange = "N/A";
    private static long lastTotal;
    private static long lastIdle;

    /**
     * Used RAM in percent, 0..100.
     */
    public static int getRamUsagePercent(Context context) {
        ActivityManager.MemoryInfo memoryInfo = getMemoryInfo(context);
        if (memoryInfo.totalMem == 0) {
            return 0;
        }
        return (int) ((memoryInfo.totalMem - memoryInfo.availMem) * 100 / memoryInfo.totalMem);
    }

    /**
     * Free RAM in MB.
     */
    public static int getFreeMemory(Context context) {
        return (int) (getMemoryInfo(context).availMem / (1024 * 1024));
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    /**
     * Returns the trimmed contents of a file, or "" when it can't be read.
     */
    public static String readFile(String path) {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            return "";
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException ignored) {
            }
        }
        return text.toString().trim();
    }

    /**
     * Reads the CPU model, the core count and the clock range for the getters below.
     */
    public static void loadCpuInfo() {
        // ARM kernels name the chip under "Hardware", x86 ones under "model name"
        String hardware = null, modelName = null, processor = null;
        for (String line : readFile(root + "proc/cpuinfo").split("\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            if (value.length() == 0) continue;
            if (key.equals("Hardware") && hardware == null) hardware = value;
            else if (key.equals("model name") && modelName == null) modelName = value;
            else if (key.equals("Processor") && processor == null) processor = value;
        }
        cpuModel = hardware != null ? hardware : modelName != null ? modelName : processor != null ? processor : "N/A";

        // cpu0, cpu1 ... are listed whether the core is online or not
        File[] cores = new File(root + "sys/devices/system/cpu").listFiles();
        coreCount = 0;
        if (cores != null) {
            for (File core : cores) {
                if (core.getName().matches("cpu[0-9]+")) coreCount++;
            }
        }
        if (coreCount == 0) {
            coreCount = Runtime.getRuntime().availableProcessors();
        }

        long min = Long.MAX_VALUE, max = 0;
        for (int i = 0; i < coreCount; i++) {
            long coreMin = readNumber(root + "sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_min_freq");
            long coreMax = readNumber(root + "sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
            if (coreMin > 0) min = Math.min(min, coreMin);
            max = Math.max(max, coreMax);
        }
        clockRange = max > 0 && min < Long.MAX_VALUE ? min / 1000 + " MHz - " + max / 1000 + " MHz" : "N/A";
    }

    public static String getCpuModel() {
        return cpuModel;
    }

    public static int getCoreCount() {
        return coreCount;
    }

    public static String getClockRange() {
        return clockRange;
    }

    /**
     * CPU temperature in tenths of °C, or 0 when no sensor can be read.
     */
    public static double getCpuTemperature() {
        File[] zones = new File(root + "sys/class/thermal").listFiles();
        if (zones == null) {
            return 0;
        }
        long fallback = -1;
        for (File zone : zones) {
            if (!zone.getName().startsWith("thermal_zone")) continue;
            long value = readNumber(zone.getPath() + "/temp");
            if (value <= 0) continue;
            if (readFile(zone.getPath() + "/type").toLowerCase().contains("cpu")) {
                return toTenths(value);
            }
            if (fallback < 0 || zone.getName().equals("thermal_zone0")) fallback = value;
        }
        return fallback < 0 ? 0 : toTenths(fallback);
    }

    // sensors report millidegrees, tenths or whole degrees
    private static double toTenths(long value) {
        if (value >= 1000) return value / 100d;
        if (value >= 100) return value;
        return value * 10d;
    }

    /**
     * CPU load in percent, 0..100, since the previous call (since boot on the first one).
     */
    public static synchronized float getCpuUsage() {
        String[] fields = readFile(root + "proc/stat").split("\n")[0].trim().split("\\s+");
        if (fields.length < 5 || !fields[0].equals("cpu")) {
            return 0;
        }
        long total = 0, idle = 0;
        // user nice system idle iowait irq softirq steal
        for (int i = 1; i < fields.length && i <= 8; i++) {
            long value = Long.parseLong(fields[i]);
            total += value;
            if (i == 4 || i == 5) idle += value;
        }
        long totalDiff = total - lastTotal;
        long idleDiff = idle - lastIdle;
        lastTotal = total;
        lastIdle = idle;
        if (totalDiff <= 0) {
            return 0;
        }
        return (totalDiff - idleDiff) * 100f / totalDiff;
    }

    public static String getCpu0Frequency() {
        return getCpuFrequency(0);
    }

    public static String getCpu1Frequency() {
        return getCpuFrequency(1);
    }

    public static String getCpu2Frequency() {
        return getCpuFrequency(2);
    }

    public static String getCpu3Frequency() {
        return getCpuFrequency(3);
    }

    public static String getCpu4Frequency() {
        return getCpuFrequency(4);
    }

    public static String getCpu5Frequency() {
        return getCpuFrequency(5);
    }

    public static String getCpu6Frequency() {
        return getCpuFrequency(6);
    }

    public static String getCpu7Frequency() {
        return getCpuFrequency(7);
    }

    // current clock of one core, or "N/A" when it is offline or hidden
    private static String getCpuFrequency(int core) {
        long frequency = readNumber(root + "sys/devices/system/cpu/cpu" + core + "/cpufreq/scaling_cur_freq");
        return frequency > 0 ? frequency / 1000 + " MHz" : "N/A";
    }

    private static long readNumber(String path) {
        try {
            return Long.parseLong(readFile(path));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
