package com.dorrelor.explorer.container;

import java.util.AbstractMap;

/**
 * A key and value pair used as Map.Entry.
 */
public class Entry<K, V> extends AbstractMap.SimpleEntry<K, V> {

    public Entry(K key, V value) {
        super(key, value);
    }
}
