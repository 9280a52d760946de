package com.welrarel.util;

import android.util.Property;

/**
 * Subclasses implement only set(T, int). The boxed set is final and forwards the unboxed value.
 */
public abstract class IntProperty<T> extends Property<T, Integer> {

    public IntProperty(String name) {
        // A null Integer passed to the boxed set throws NullPointerException.
        super(Integer.class, name);
    }

    /**
     * A type-specific variant of {@link #set(Object, Object)} that is faster when dealing
     * with fields of type <code>int</code>.
     */
    public abstract void set(T object, int value);


    /**
     * Sets the value on the property, based on the int primitive. This call is converted
     * to a <code>set(Object, int)</code> call. Subclasses should
     * override that method instead of this one; overriding this method will only
     * result in a more indirect, slower access to the property.
     */
    @Override
    final public void set(T object, Integer value) {
        set(object, value.intValue());
    }

}
