package com.welrarel.util;

import android.util.Property;

//******* Primitive type subclasses of Property ******


public abstract class FloatProperty<T> extends Property<T, Float> {
    /**
     * Subclasses implement only set(T, float). The boxed set is final and unboxes into it.
     */
    public FloatProperty(String name) {
        // A null Float passed to the boxed set throws NullPointerException when unboxed.
        super(Float.class, name);
    }

    /**
     * A type-specific variant of {@link #set(Object, Object)} that is faster when dealing
     * with fields of type <code>float</code>.
     */
    public abstract void set(T object, float value);


    /**
     * Sets the value on the property, based on the float primitive. This call is converted
     * to a <code>set(Object, float)</code> call. Subclasses should
     * override that method instead of this one; overriding this method will only
     * result in a more indirect, slower access to the property.
     */
    @Override
    final public void set(T object, Float value) {
        set(object, value.floatValue());
    }

}
