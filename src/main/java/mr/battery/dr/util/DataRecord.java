package mr.battery.dr.util;

import java.io.Serializable;

/**
 * One save mode, with its record id and name. notes, author, license and category
 * are Wi-Fi, mobile data, sync and Bluetooth ("0" off, "1" on); url is the ringer, iconUrl the
 * haptic feedback, date the screen timeout ("15s" to "30m") and description the brightness ("1000"
 * automatic, or "10%" to "100%"). running 1 marks the running mode.
 */
public class DataRecord implements Serializable {

    private int id;
    private int running;
    private String name;
    private String notes;
    private String author;
    private String license;
    private String category;
    private String url;
    private String iconUrl;
    private String date;
    private String description;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getRunning() { return running; }
    public void setRunning(int running) { this.running = running; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }
    public String getLicense() { return license; }
    public void setLicense(String license) { this.license = license; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getIconUrl() { return iconUrl; }
    public void setIconUrl(String iconUrl) { this.iconUrl = iconUrl; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
