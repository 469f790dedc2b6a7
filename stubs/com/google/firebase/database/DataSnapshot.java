// Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database; a server; not served):
// the data at one path of the in-memory tree, as it was when the snapshot was taken.
package com.google.firebase.database;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Has no exists, hasChild or getChildrenCount, unlike the library's DataSnapshot.
 */
public class DataSnapshot {

    /** Maps a subtree onto a class by field names, leaving out fields marked @Exclude. */
    private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
        @Override
        public boolean shouldSkipField(FieldAttributes f) {
            return f.getAnnotation(Exclude.class) != null;
        }

        @Override
        public boolean shouldSkipClass(Class<?> clazz) {
            return false;
        }
    }).create();

    final DatabaseReference ref;
    /** Map, Long, Double, String, Boolean, or null when there is no data. */
    final Object value;
    /** Child path getChildren orders by, or null for key order. */
    private final String orderBy;

    DataSnapshot(DatabaseReference ref, Object value, String orderBy) {
        this.ref = ref;
        this.value = value;
        this.orderBy = orderBy;
    }

    /** null when there is no data here. */
    public <T> T getValue(Class<T> valueType) {
        return convert(value, valueType);
    }

    /** By the ordering child's value (none, false, true, numbers, strings, objects) when ordered, then by key (integer keys first, numerically). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue(), null));
            }
        }
        Collections.sort(children, new Comparator<DataSnapshot>() {
            @Override
            public int compare(DataSnapshot a, DataSnapshot b) {
                int order = 0;
                if (orderBy != null) {
                    List<String> childPath = Arrays.asList(orderBy.split("/"));
                    order = compareValues(FirebaseDatabase.valueAt(a.value, childPath),
                            FirebaseDatabase.valueAt(b.value, childPath));
                }
                return order != 0 ? order : compareKeys(a.getKey(), b.getKey());
            }
        });
        return children;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** Through Gson, onto the fields of the asked class. */
    static <T> T convert(Object value, Class<T> valueType) {
        if (value == null) {
            return null;
        }
        try {
            // Gson turns a stored number or boolean into a String field, where the library throws
            // a DatabaseException.
            return GSON.fromJson(GSON.toJsonTree(value), valueType);
        } catch (JsonParseException e) {
            throw new DatabaseException("Failed to convert value to " + valueType.getName() + ": " + e.getMessage());
        }
    }

    private static int compareValues(Object a, Object b) {
        int byKind = rank(a) - rank(b);
        if (byKind != 0) {
            return byKind;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        }
        if (v instanceof Number) {
            return 3;
        }
        return v instanceof String ? 4 : 5;
    }

    private static int compareKeys(String a, String b) {
        Integer x = intKey(a);
        Integer y = intKey(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null || y != null) {
            return x != null ? -1 : 1;
        }
        return a.compareTo(b);
    }

    private static Integer intKey(String key) {
        try {
            int n = Integer.parseInt(key);
            return String.valueOf(n).equals(key) ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
