// Stand-in for the legacy Firebase Android client (com.firebase.client.Query): a read of one node of
// the in-memory database (see Firebase), optionally only the children whose child equals a value.
// Children always come in key order (no priorities are ever set). Listeners run on the main thread.
package com.firebase.client;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {

    // Objects become trees and back through their fields and getters, as the real client did.
    static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    // One database: nested TreeMaps with String, Boolean, Long and Double leaves; lock on it.
    static class Db {
        Object root;
        final List<Listener> listeners = new ArrayList<>();
    }

    static class Listener {
        final Query query;
        final ChildEventListener listener;
        Map<String, Object> last = Collections.emptyMap();
        volatile boolean removed;

        Listener(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    final Db db;
    final List<String> path;
    private final String orderBy;
    private final String equalTo;

    Query(Db db, List<String> path, String orderBy, String equalTo) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    /**
     * Only names the child that equalTo compares; results stay in key order, whereas the real
     * client sorts children by this child's value.
     */
    public Query orderByChild(String child) {
        return new Query(db, path, child, null);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderBy, value);
    }

    /**
     * Clears the filter and keeps key order; the real client orders children by priority.
     */
    public Query orderByPriority() {
        return new Query(db, path, null, null);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        synchronized (db) {
            Listener l = new Listener(this, listener);
            db.listeners.add(l);
            fire(l);
        }
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        synchronized (db) {
            // Removes this listener from every query on the database, whereas the real client
            // removes only its registration on this query.
            for (Iterator<Listener> it = db.listeners.iterator(); it.hasNext(); ) {
                Listener l = it.next();
                if (l.listener == listener) {
                    l.removed = true;
                    it.remove();
                }
            }
        }
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot;
        synchronized (db) {
            snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value());
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    Object get(List<String> at) {
        Object node = db.root;
        for (String key : at) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    // Replaces the node at the path (null removes it, and parents left empty go too).
    void write(List<String> at, Object value) {
        db.root = put(db.root, at, 0, value);
    }

    // After writes: every live child listener gets what changed since it last heard.
    void changed() {
        for (Listener l : db.listeners) {
            fire(l);
        }
    }

    private Object value() {
        Object node = get(path);
        if (equalTo == null) {
            return export(node);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children(node).entrySet()) {
            if (e.getValue() instanceof Map && equalTo.equals(((Map<?, ?>) e.getValue()).get(orderBy))) {
                out.put(e.getKey(), export(e.getValue()));
            }
        }
        return out.isEmpty() ? null : out;
    }

    private void fire(final Listener l) {
        final Map<String, Object> before = l.last;
        final Map<String, Object> now = children(l.query.value());
        if (now.equals(before)) {
            return;
        }
        l.last = now;
        post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, Object> e : before.entrySet()) {
                    if (!l.removed && !now.containsKey(e.getKey())) {
                        l.listener.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue()));
                    }
                }
                String previous = null;
                // Only added, changed and removed events come from this diff; onChildMoved is
                // never called, unlike the real client, which calls it when a child's place in the
                // order changes.
                for (Map.Entry<String, Object> e : now.entrySet()) {
                    Object old = before.get(e.getKey());
                    if (l.removed) {
                        return;
                    } else if (old == null) {
                        l.listener.onChildAdded(new DataSnapshot(e.getKey(), e.getValue()), previous);
                    } else if (!old.equals(e.getValue())) {
                        l.listener.onChildChanged(new DataSnapshot(e.getKey(), e.getValue()), previous);
                    }
                    previous = e.getKey();
                }
            }
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> at, int i, Object value) {
        if (i == at.size()) {
            return value;
        }
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>();
        Object child = put(map.get(at.get(i)), at, i + 1, value);
        if (child == null) {
            map.remove(at.get(i));
        } else {
            map.put(at.get(i), child);
        }
        return map.isEmpty() ? null : map;
    }

    // Any value the app writes, as a tree: numbers become Long or Double, lists and arrays maps
    // keyed "0", "1"..., objects go through Jackson; null and empty maps or lists are nothing.
    static Object tree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Number) {
            return ((Number) value).longValue();
        } else if (!(value instanceof Map) && !(value instanceof List)) {
            return tree(MAPPER.convertValue(value, Object.class));
        }
        Map<String, Object> map = new TreeMap<>();
        Map<?, ?> source = value instanceof Map ? (Map<?, ?>) value : children(value);
        for (Map.Entry<?, ?> e : source.entrySet()) {
            Object child = tree(e.getValue());
            if (child != null) {
                map.put(String.valueOf(e.getKey()), child);
            }
        }
        return map.isEmpty() ? null : map;
    }

    // A tree as the app reads it: a node keyed "0".."n-1" is a List, other nodes LinkedHashMaps.
    static Object export(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            out.put((String) e.getKey(), export(e.getValue()));
        }
        List<Object> list = new ArrayList<>();
        // Only a full run of keys 0..n-1 becomes a List here; the real client also makes one when
        // over half the indexes up to the largest key are present, filling the gaps with null.
        while (out.containsKey("" + list.size())) {
            list.add(out.get("" + list.size()));
        }
        return list.size() == out.size() ? list : out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object value) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) != null) {
                    out.put("" + i, list.get(i));
                }
            }
        }
        return out;
    }
}
