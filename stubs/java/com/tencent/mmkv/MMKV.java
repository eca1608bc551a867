// Stand-in for MMKV (its native library can't load on the JVM): an in-memory key-value store per id.
package com.tencent.mmkv;

import java.util.HashMap;
import java.util.Map;

public class MMKV {

    public static final int MULTI_PROCESS_MODE = 2;

    private static final Map<String, MMKV> STORES = new HashMap<>();

    private final Map<String, String> values = new HashMap<>();

    private MMKV() {}

    // One store per id for the life of the process; the mode (single or multi process) is not used.
    public static synchronized MMKV mmkvWithID(String id, int mode) {
        // Needs no MMKV.initialize first, unlike MMKV, which throws without it.
        return STORES.computeIfAbsent(id, key -> new MMKV());
    }

    public synchronized void clearAll() {
        values.clear();
    }

    public synchronized boolean encode(String key, String value) {
        values.put(key, value);
        return true;
    }

    public synchronized String decodeString(String key) {
        return values.get(key);
    }
}
