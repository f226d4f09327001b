// Replacement for the SmartFox 2X data object: a typed key/value map (string, long, int, bool,
// double, nested object) that the replacement client carries over its wire (sfs2x.client.core.Wire).
package com.smartfoxserver.v2.entities.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SFSObject {
    private final Map<String, Object> data = Collections.synchronizedMap(new LinkedHashMap<String, Object>());

    public SFSObject() {}

    public static SFSObject newInstance() { return new SFSObject(); }

    public void putUtfString(String key, String value) { put(key, value); }
    public void putLong(String key, long value) { put(key, value); }
    public void putInt(String key, int value) { put(key, value); }
    public void putBool(String key, boolean value) { put(key, value); }
    public void putDouble(String key, double value) { put(key, value); }
    public void putSFSObject(String key, SFSObject value) { put(key, value); }

    private void put(String key, Object value) {
        if (key == null) throw new IllegalArgumentException("key is null");
        if (value == null) data.remove(key); else data.put(key, value);
    }

    /** Null when the key is absent, as in the real client. */
    public Long getLong(String key) { Number n = (Number) data.get(key); return n == null ? null : n.longValue(); }
    public Integer getInt(String key) { Number n = (Number) data.get(key); return n == null ? null : n.intValue(); }
    public Boolean getBool(String key) { return (Boolean) data.get(key); }

    /** The raw value (String, Long, Integer, Boolean, Double or SFSObject), or null. */
    public Object get(String key) { return data.get(key); }
    public boolean containsKey(String key) { return data.containsKey(key); }
    public int size() { return data.size(); }
    public Set<String> getKeys() { synchronized (data) { return new java.util.LinkedHashSet<String>(data.keySet()); } }

    @Override public String toString() { synchronized (data) { return "SFSObject" + data; } }
}
