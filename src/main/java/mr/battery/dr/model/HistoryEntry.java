package mr.battery.dr.model;

import io.realm.RealmObject;

/**
 * A battery reading of the day before yesterday: yesterday's readings, moved here by MyService
 * when the day changes; the level is the reading's percentage. Ids: "start"
 * for the day's first reading, "now" for the latest one, ids containing "full" where a charge
 * became full, and the whole hour (e.g. "9") for the first reading of each later hour. The hour
 * is a float hour of the day, e.g. 13.5.
 */
public class HistoryEntry extends RealmObject {

    private String id;
    private float hour;
    private float level;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public float getHour() {
        return hour;
    }

    public void setHour(float hour) {
        this.hour = hour;
    }

    public float getLevel() {
        return level;
    }

    public void setLevel(float level) {
        this.level = level;
    }
}
