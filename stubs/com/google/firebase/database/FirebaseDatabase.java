// Stand-in for the Firebase Realtime Database (com.google.firebase:firebase-database; a server; not served).
// The whole tree is held in memory, loaded once from the JSON file named by the system property
// "firebase.database.file" (an empty tree when it is unset or the file is missing) on the first read, so a
// property set after getInstance still counts. Listeners are called
// on the main looper with the current data.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** The tree: Map<String, Object> nodes, leaves Long, Double, String or Boolean; null when empty. */
    private Object root;
    private boolean loaded;
    private final List<Registration> registrations = new ArrayList<>();

    private Object tree() {
        if (!loaded) {
            root = load(System.getProperty("firebase.database.file"));
            loaded = true;
        }
        return root;
    }

    public static synchronized FirebaseDatabase getInstance() {
        // Needs no FirebaseApp here; the library's getInstance throws when none is initialized.
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    /** Nothing to persist: the tree lives in memory. */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    // ---- the tree ----

    private static Object load(String fileName) {
        if (fileName == null || !new File(fileName).isFile()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8)) {
            return fromJson(new JsonParser().parse(reader));
        } catch (Exception e) {
            throw new DatabaseException("Cannot read " + fileName + ": " + e);
        }
    }

    /** JSON to the tree's types: objects and arrays become maps (keys "0", "1"... for arrays), empty ones and nulls vanish. */
    private static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonObject() || e.isJsonArray()) {
            Map<String, Object> map = new HashMap<>();
            if (e.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                    putChild(map, entry.getKey(), fromJson(entry.getValue()));
                }
            } else {
                for (int i = 0; i < e.getAsJsonArray().size(); i++) {
                    putChild(map, String.valueOf(i), fromJson(e.getAsJsonArray().get(i)));
                }
            }
            return map.isEmpty() ? null : map;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isString()) {
            return p.getAsString();
        }
        BigDecimal number = p.getAsBigDecimal();
        try {
            return number.longValueExact();
        } catch (ArithmeticException notWhole) {
            return number.doubleValue();
        }
    }

    private static void putChild(Map<String, Object> map, String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    /** The value at path below node, or null. */
    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    Object valueAt(List<String> path) {
        return valueAt(tree(), path);
    }

    // ---- listeners ----

    /** One listener on one query; a value listener or a child listener. */
    static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
        }

        boolean matches(Query other, Object listener) {
            return (valueListener == listener || childListener == listener)
                    && query.path.equals(other.path) && Objects.equals(query.orderBy, other.orderBy);
        }
    }

    /**
     * Each listener is called once, when added, and never for later changes, where the library
     * keeps calling it on every change.
     */
    void addRegistration(Registration reg) {
        registrations.add(reg);
        if (reg.valueListener != null) {
            deliverValue(reg);
        } else {
            deliverChildren(reg);
        }
    }

    void removeRegistrations(Query query, Object listener) {
        for (Registration reg : new ArrayList<>(registrations)) {
            if (reg.matches(query, listener)) {
                registrations.remove(reg);
            }
        }
    }

    /** Later, on the main looper: the data at the query's path then, unless the listener was removed meanwhile. */
    private void deliverValue(final Registration reg) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!registrations.contains(reg)) {
                    return;
                }
                reg.valueListener.onDataChange(reg.query.snapshot());
            }
        });
    }

    /** Later, on the main looper: each child at the query's path as added, as the data was when the listener came. */
    private void deliverChildren(final Registration reg) {
        final DataSnapshot now = reg.query.snapshot();
        post(new Runnable() {
            @Override
            public void run() {
                String previous = null;
                for (DataSnapshot child : now.getChildren()) {
                    if (registrations.contains(reg)) {
                        reg.childListener.onChildAdded(child, previous);
                    }
                    previous = child.getKey();
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
