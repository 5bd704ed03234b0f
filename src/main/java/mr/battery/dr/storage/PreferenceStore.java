/*
 * Keeps three SQLite tables behind one helper: settings for key-value strings, modes for save-mode
 * records and packages for whitelisted package names. onCreate makes the tables and inserts the
 * three built-in modes, which get ids 1, 2 and 3 as the first rows of an AUTOINCREMENT table. Mode
 * reads go through readModes, which builds each DataRecord with record, and mode writes go through
 * modeValues. The column list, the table layout and both helpers must therefore change together.
 */
package mr.battery.dr.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mr.battery.dr.util.DataRecord;

/**
 * The app's one store: string settings by key, the save-mode records and the package whitelist
 * (the apps the cleaners leave alone), in one SQLite database. An unset key reads "NULL", except
 * the keys whose readers parse or compare them, which read their default.
 */
public class PreferenceStore extends SQLiteOpenHelper {

    private static final String DATABASE = "battery_doctor.db";
    /**
     * readModes reads these by position, so index 0 must stay id and 1 to 9 must keep this order.
     */
    private static final String[] MODE_COLUMNS = {"id", "name", "wifi", "data", "sync", "bluetooth", "ringer", "haptic", "timeout", "brightness"};
    /**
     * Fallbacks for getValue when a key has no row or a null value.
     */
    private static final Map<String, String> DEFAULTS = new HashMap<>();

    static {
        DEFAULTS.put("TEMP_UNIT", "1");
        DEFAULTS.put("LANGUAGE", "N/A");
        DEFAULTS.put("TEMP_REMINDER_LEVEL", "0");
        DEFAULTS.put("THEMES", "0");
        // A mode id; 1 is the built-in Normal Mode, the first row onCreate inserts.
        DEFAULTS.put("SAVE_MODE_WILL_RUN", "1");
        DEFAULTS.put("BATTERY_SAVE_LEVEL", "20%");
        DEFAULTS.put("FIRST_SHOW", "true");
        DEFAULTS.put("UNPLUG_REMIN", "false");
        DEFAULTS.put("UNPLUG_REMIN_SETTINGS_VALUE", "15_50_ON_OFF_3");
        DEFAULTS.put("AUTO_BRIGHTESS_ON", "true");
    }

    public PreferenceStore(Context context) {
        // The application context keeps the helper from holding on to an activity; version 1 means
        // onUpgrade is not reached yet.
        super(context.getApplicationContext(), DATABASE, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // key as primary key lets setValue replace an existing row instead of adding a second one.
        db.execSQL("CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT)");
        db.execSQL("CREATE TABLE modes (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, wifi TEXT, data TEXT,"
                + " sync TEXT, bluetooth TEXT, ringer TEXT, haptic TEXT, timeout TEXT, brightness TEXT)");
        // name as primary key makes addPackage skip a package already listed.
        db.execSQL("CREATE TABLE packages (name TEXT PRIMARY KEY)");
        // The built-in modes, ids 1 to 3: wifi, data, sync, bluetooth ("0" off), ringer (0 silent,
        // 1 vibrate, 2 normal), haptic, timeout, brightness ("1000" automatic).
        insertMode(db, record("Normal Mode", "1", "1", "1", "1", "2", "1", "1m", "1000"));
        insertMode(db, record("Sleep Mode", "0", "0", "0", "0", "0", "0", "15s", "10%"));
        insertMode(db, record("Extra Mode", "0", "0", "0", "0", "1", "0", "15s", "30%"));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public String getValue(String key) {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT value FROM settings WHERE key = ?", new String[]{key});
        try {
            // A stored null counts as unset and falls through to the defaults.
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        // With no row, getValue("THEMES") returns "0" and a key not in DEFAULTS returns "NULL".
        return DEFAULTS.containsKey(key) ? DEFAULTS.get(key) : "NULL";
    }

    public void setValue(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        getWritableDatabase().insertWithOnConflict("settings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The save-mode records with this id: one, or none for an unknown id. */
    public ArrayList<DataRecord> getRecords(String id) {
        return readModes("id = ?", new String[]{id});
    }

    /** All save modes in id order, so a new mode comes last. */
    public ArrayList<DataRecord> getSaveModes() {
        return readModes(null, null);
    }

    public ArrayList<String> getModeNames() {
        ArrayList<String> names = new ArrayList<>();
        // Names come in id order, so index i here matches index i of getSaveModes.
        for (DataRecord mode : getSaveModes()) {
            names.add(mode.getName());
        }
        return names;
    }

    /** Updates the mode with this id when isEdit, else adds the mode under a new id. */
    public void saveMode(DataRecord mode, boolean isEdit, int id) {
        if (isEdit) {
            // The row is chosen by the id argument, not by mode.getId(); an unknown id changes
            // nothing.
            getWritableDatabase().update("modes", modeValues(mode), "id = ?", new String[]{String.valueOf(id)});
        } else {
            // AUTOINCREMENT gives a new id above every id used so far, even deleted ones.
            insertMode(getWritableDatabase(), mode);
        }
    }

    public void deleteMode(int id) {
        // Deleting an id that is not present is a no-op.
        getWritableDatabase().delete("modes", "id = ?", new String[]{String.valueOf(id)});
    }

    /** The apps that the cleaners leave running. */
    public ArrayList<String> getWhitelist() {
        ArrayList<String> packages = new ArrayList<>();
        // Sorted by package name.
        Cursor cursor = getReadableDatabase().query("packages", new String[]{"name"}, null, null, null, null, "name");
        try {
            while (cursor.moveToNext()) {
                packages.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return packages;
    }

    public void addPackage(String packageName) {
        ContentValues values = new ContentValues();
        values.put("name", packageName);
        getWritableDatabase().insertWithOnConflict("packages", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void removePackage(String packageName) {
        getWritableDatabase().delete("packages", "name = ?", new String[]{packageName});
    }

    private ArrayList<DataRecord> readModes(String where, String[] args) {
        ArrayList<DataRecord> modes = new ArrayList<>();
        // Ordered by id, so the built-in modes come first.
        Cursor cursor = getReadableDatabase().query("modes", MODE_COLUMNS, where, args, null, null, "id");
        try {
            while (cursor.moveToNext()) {
                DataRecord mode = record(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4),
                        cursor.getString(5), cursor.getString(6), cursor.getString(7), cursor.getString(8), cursor.getString(9));
                // record leaves id at 0, so it is set here; running is not stored and stays 0.
                mode.setId(cursor.getInt(0));
                modes.add(mode);
            }
        } finally {
            cursor.close();
        }
        return modes;
    }

    private static void insertMode(SQLiteDatabase db, DataRecord mode) {
        db.insert("modes", null, modeValues(mode));
    }

    /**
     * id and running are left out, so an update keeps the row's id and an insert gets a fresh one.
     */
    private static ContentValues modeValues(DataRecord mode) {
        ContentValues values = new ContentValues();
        values.put("name", mode.getName());
        values.put("wifi", mode.getWifi());
        values.put("data", mode.getMobileData());
        values.put("sync", mode.getSync());
        values.put("bluetooth", mode.getBluetooth());
        values.put("ringer", mode.getRinger());
        values.put("haptic", mode.getHaptic());
        values.put("timeout", mode.getTimeout());
        values.put("brightness", mode.getBrightness());
        return values;
    }

    /**
     * Builds a DataRecord from the nine stored columns, in the same order as the modes table.
     */
    private static DataRecord record(String name, String wifi, String data, String sync, String bluetooth,
                                     String ringer, String haptic, String timeout, String brightness) {
        DataRecord mode = new DataRecord();
        mode.setName(name);
        mode.setWifi(wifi);
        mode.setMobileData(data);
        mode.setSync(sync);
        mode.setBluetooth(bluetooth);
        mode.setRinger(ringer);
        mode.setHaptic(haptic);
        mode.setTimeout(timeout);
        mode.setBrightness(brightness);
        return mode;
    }
}
