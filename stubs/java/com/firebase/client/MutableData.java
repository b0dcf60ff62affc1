// Stand-in for the legacy Firebase Android client MutableData: the value a transaction works on.
package com.firebase.client;

public class MutableData {

    private Object value;

    MutableData(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    // Read back as the database would give it (an int comes back as a Long).
    public void setValue(Object value) {
        this.value = Query.export(Query.tree(value));
    }
}
