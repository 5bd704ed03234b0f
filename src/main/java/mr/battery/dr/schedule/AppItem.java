/*
 * Holds the state of one listed app in plain mutable fields: the private ones behind getters and
 * setters, and the public version, install and size fields read and written directly. Nothing here
 * derives one field from another, so each caller fills in what its list shows. getSortKey returns
 * pss as it stands.
 */
package mr.battery.dr.schedule;

import android.graphics.drawable.Drawable;

/**
 * One app in the app lists: installed apps with their sizes, running apps with their memory use
 * (pss, in kB), and the ignore list.
 */
public class AppItem {

    private CharSequence label;
    private String packageName;
    private String type;
    private Drawable icon;
    private int pid;
    /**
     * kB as set; RunningAppAdapter multiplies it by 1024.0 before formatting it as bytes.
     */
    private int pss;
    /**
     * Picks check_on or check_off for the row's check image in RunningAppAdapter.
     */
    private boolean selected;
    private boolean loaded;
    private boolean enabled;
    private boolean ignored;

    public String versionName;
    public String installDate;
    public boolean isLast;
    public boolean isUserApp;
    public long cacheSize;
    public long dataSize;
    public long codeSize;
    /**
     * Set on its own; AppItem never sums cacheSize, dataSize and codeSize into it.
     */
    public long totalSize;

    public CharSequence getLabel() { return label; }
    public void setLabel(CharSequence label) { this.label = label; }
    public String getPackageName() { return packageName; }
    public void setPackageName(String packageName) { this.packageName = packageName; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Drawable getIcon() { return icon; }
    public void setIcon(Drawable icon) { this.icon = icon; }
    public int getPid() { return pid; }
    public void setPid(int pid) { this.pid = pid; }
    public int getPss() { return pss; }
    public void setPss(int pss) { this.pss = pss; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public void setLoaded(boolean loaded) { this.loaded = loaded; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isIgnored() { return ignored; }
    public void setIgnored(boolean ignored) { this.ignored = ignored; }

    /** Running apps sort by their memory use. */
    public int getSortKey() { return pss; }
}
