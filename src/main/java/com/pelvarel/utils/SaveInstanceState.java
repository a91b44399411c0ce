/*
 * Copies one class's own eligible instance fields into a nested Bundle keyed by that class's name,
 * and writes them back into an object later by reflection. save and restore must be given the same
 * owner class, because its name is the key. A superclass's fields are covered only by a separate
 * call that names the superclass as owner.
 */
package com.pelvarel.utils;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Saves an object's state across re-creation: the instance fields one class declares (not static,
 * not final) whose type a Bundle holds (primitives, strings, Parcelable and Serializable types),
 * in a Bundle stored under the class name. Views, loaders and other live objects are left out.
 */
public final class SaveInstanceState {
    private SaveInstanceState() {
    }

    public static final class Fields {
        private Fields() {
        }

        public static void save(Class<?> owner, Object target, Bundle outState) {
            if (outState == null) {
                return;
            }
            Bundle state = new Bundle();
            // getDeclaredFields returns only this class's fields, private ones included, and
            // setAccessible then lets them be read.
            for (Field field : owner.getDeclaredFields()) {
                if (!isSaved(field)) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    putValue(state, field.getName(), field.get(target));
                } catch (IllegalAccessException e) {
                    // A field that cannot be read is logged and skipped, and the remaining fields
                    // are still saved.
                    StitcherLogger.e(SaveInstanceState.class.getSimpleName(), e);
                }
            }
            outState.putBundle(owner.getName(), state);
        }

        public static void restore(Class<?> owner, Object target, Bundle savedInstanceState) {
            Bundle state = savedInstanceState == null ? null : savedInstanceState.getBundle(owner.getName());
            if (state == null) {
                return;
            }
            for (Field field : owner.getDeclaredFields()) {
                if (!isSaved(field) || !state.containsKey(field.getName())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object value = state.get(field.getName());
                    // Writing null into a primitive field would throw, so a primitive keeps its
                    // current value while an object field is set to null.
                    if (value != null || !field.getType().isPrimitive()) {
                        field.set(target, value);
                    }
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    StitcherLogger.e(SaveInstanceState.class.getSimpleName(), e);
                }
            }
        }

        private static boolean isSaved(Field field) {
            int modifiers = field.getModifiers();
            Class<?> type = field.getType();
            // The check goes by the declared type. A field declared as List or Object is skipped
            // even when it holds a Serializable value, while an ArrayList field is saved.
            // Primitives count because field.get boxes them into Serializable wrappers.
            return !Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.isSynthetic()
                    && (type.isPrimitive() || Serializable.class.isAssignableFrom(type) || Parcelable.class.isAssignableFrom(type));
        }

        private static void putValue(Bundle state, String key, Object value) {
            // Null is stored as a null string so that the key still exists, and restore then
            // writes the null back.
            if (value == null) {
                state.putString(key, null);
            } else if (value instanceof Parcelable) {
                state.putParcelable(key, (Parcelable) value);
            } else {
                state.putSerializable(key, (Serializable) value);
            }
        }
    }
}
