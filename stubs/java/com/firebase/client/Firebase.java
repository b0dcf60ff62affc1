// Stand-in for the legacy Firebase Android client (com.firebase.client.Firebase): a reference to a
// node of an in-memory realtime database, one database per URL host (the rest of the URL is the
// path). Writes apply at once; listeners hear of them on the main thread.
package com.firebase.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Firebase extends Query {

    private static final Map<String, Db> DATABASES = new HashMap<>();
    // Ascending in ASCII, so later push keys sort after earlier ones.
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;

    public Firebase(String url) {
        this(database(host(url)), segments(new ArrayList<String>(), url.substring(host(url).length())));
    }

    private Firebase(Db db, List<String> path) {
        super(db, path, null, null);
    }

    private static String host(String url) {
        int slash = url.indexOf('/', url.indexOf("://") + 3);
        return slash < 0 ? url : url.substring(0, slash);
    }

    private static synchronized Db database(String host) {
        Db db = DATABASES.get(host);
        if (db == null) {
            DATABASES.put(host, db = new Db());
        }
        return db;
    }

    private static List<String> segments(List<String> base, String path) {
        List<String> out = new ArrayList<>(base);
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                out.add(segment);
            }
        }
        return out;
    }

    /**
     * Keys are not checked here, so characters such as '.', '#', '$', '[' and ']' pass, while the
     * real client throws on them.
     */
    public Firebase child(String path) {
        return new Firebase(db, segments(this.path, path));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    // A child with a new key: 8 characters of time, then 12 random ones, counted up within the same ms.
    public Firebase push() {
        char[] key = new char[20];
        synchronized (Firebase.class) {
            long now = System.currentTimeMillis();
            boolean sameTime = now == lastPushTime;
            lastPushTime = now;
            for (int i = 7; i >= 0; i--, now /= 64) {
                key[i] = PUSH_CHARS.charAt((int) (now % 64));
            }
            int i = 11;
            if (sameTime) {
                for (; lastRandom[i] == 63; i--) {
                    lastRandom[i] = 0;
                }
                lastRandom[i]++;
            } else {
                for (; i >= 0; i--) {
                    lastRandom[i] = RANDOM.nextInt(64);
                }
            }
            for (i = 0; i < 12; i++) {
                key[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
            }
        }
        return child(new String(key));
    }

    public void setValue(Object value) {
        synchronized (db) {
            write(path, tree(value));
            changed();
        }
    }

    public void updateChildren(Map<String, Object> children) {
        synchronized (db) {
            for (Map.Entry<String, Object> e : children.entrySet()) {
                write(segments(path, e.getKey()), tree(e.getValue()));
            }
            changed();
        }
    }

    public void removeValue() {
        setValue(null);
    }

    /**
     * Ignored, as there is no cache or server; the real client keeps the location's data synced.
     */
    public void keepSynced(boolean keepSynced) {
    }

    public void runTransaction(final Transaction.Handler handler) {
        final boolean committed;
        final DataSnapshot snapshot;
        synchronized (db) {
            // The handler runs once, with the current value and under the lock; the real client
            // may call doTransaction again when the server's value differs.
            Transaction.Result result = handler.doTransaction(new MutableData(export(get(path))));
            committed = result.data != null;
            if (committed) {
                write(path, tree(result.data.getValue()));
                changed();
            }
            snapshot = new DataSnapshot(getKey(), export(get(path)));
        }
        post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, committed, snapshot);
            }
        });
    }
}
