package com.welrarel.util;

import android.util.Property;

/**
 * The base of the typed properties, so they work with Android's animators.
 */
public abstract class PropertyBase<T, V> extends Property<T, V> {

    public PropertyBase(Class<V> type, String name) {
        super(type, name);
    }
}
