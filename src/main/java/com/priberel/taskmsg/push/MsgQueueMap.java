/*
 * Thread-safe string-keyed map: every operation locks the instance, so concurrent adds, lookups
 * and removals see a consistent map. A missing key yields null from get and remove.
 */
package com.priberel.taskmsg.push;

import java.util.HashMap;

public class MsgQueueMap {
    private HashMap<String, Object> map = null;

    public MsgQueueMap() {
        map = new HashMap<String, Object>();
    }

    public synchronized void add(String k, Object v) {
        map.put(k, v);
    }

    public synchronized Object get(String k) {
        return map.get(k);
    }

    public synchronized Object remove(String k) {
        return map.remove(k);
    }

    public synchronized void clear() {
        map.clear();
    }

    public synchronized int size() {
        return map.size();
    }
}
