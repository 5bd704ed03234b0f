/*
 * Orders AppItem objects by descending sort key, so larger keys come first. For example, keys 5
 * and 3 give -1 and equal keys give 0.
 */
package mr.battery.dr;

import java.util.Comparator;

import mr.battery.dr.schedule.AppItem;

public class ItemComparator implements Comparator {

    public int compareItems(AppItem first, AppItem second) {
        return first.getSortKey() == second.getSortKey() ? 0 : first.getSortKey() < second.getSortKey() ? 1 : -1;
    }

    @Override
    public int compare(Object a, Object b) {
        return compareItems((AppItem) a, (AppItem) b);
    }
}
