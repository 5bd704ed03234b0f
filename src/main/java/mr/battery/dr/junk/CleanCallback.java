/*
 * Single-method callback that hands over scan results: paths grouped by group and item name, sizes
 * by name, and app items to clean.
 */
package mr.battery.dr.junk;

import java.util.ArrayList;
import java.util.HashMap;

import mr.battery.dr.schedule.AppItem;

public interface CleanCallback {
    void deliver(HashMap<String, HashMap<String, ArrayList<String>>> groupItems, HashMap<String, Double> itemSizes, ArrayList<AppItem> cleanItems);
}
