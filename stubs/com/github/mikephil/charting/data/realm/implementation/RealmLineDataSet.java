package com.github.mikephil.charting.data.realm.implementation;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import io.realm.DynamicRealmObject;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for MPAndroidChart-Realm's RealmLineDataSet (not served here): a line data set whose
 * points are read from two float fields of each object in Realm results, in their order.
 */
public class RealmLineDataSet<T extends RealmObject> extends LineDataSet {

    public RealmLineDataSet(RealmResults<T> results, String xValuesField, String yValuesField) {
        super(entries(results, xValuesField, yValuesField), "");
    }

    private static List<Entry> entries(RealmResults<? extends RealmObject> results, String xField, String yField) {
        List<Entry> entries = new ArrayList<>();
        for (RealmObject object : results) {
            DynamicRealmObject fields = new DynamicRealmObject(object);
            entries.add(new Entry(fields.getFloat(xField), fields.getFloat(yField)));
        }
        return entries;
    }
}
