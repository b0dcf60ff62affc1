// Stand-in for the legacy Firebase Android client DataSnapshot: a node's key and value as read.
package com.firebase.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    // null, String, Boolean, Long, Double, List or Map, like the real client.
    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> type) {
        return Query.MAPPER.convertValue(value, type);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : Query.children(value).entrySet()) {
            children.add(new DataSnapshot(e.getKey(), e.getValue()));
        }
        return children;
    }

    public long getChildrenCount() {
        return Query.children(value).size();
    }
}
