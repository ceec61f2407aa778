/*
 * A HashMap whose add calls put and drops the previous value.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.HashMap;

public final class ContactMap<K, V> extends HashMap<K, V> {
    public void add(K key, V value) {
        put(key, value);
    }
}
