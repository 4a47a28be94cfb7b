package com.zenvitec.helper;

import java.lang.reflect.Constructor;
import java.util.Arrays;

/**
 * Reflection helpers that create instances through the constructor matching given argument types.
 */
public final class ClassHelper {

    private ClassHelper() {}

    /**
     * The argument types are taken from the runtime classes of params. A null param matches any
     * non-primitive parameter.
     */
    public static Object createInstance(Class<?> type, Object... params) throws ReflectiveOperationException {
        Class<?>[] types = new Class<?>[params != null ? params.length : 0];
        for (int i = 0; i < types.length; i++)
            types[i] = params[i] != null ? params[i].getClass() : null;
        return createInstance(type, types, params);
    }

    /**
     * Null types and values stand for the no-argument constructor.
     */
    public static Object createInstance(Class<?> type, Class<?>[] types, Object[] values) throws ReflectiveOperationException {
        Constructor<?> constructor = findConstructor(type, types != null ? types : new Class<?>[0]);
        constructor.setAccessible(true);
        return constructor.newInstance(values != null ? values : new Object[0]);
    }

    /**
     * An exact match wins; otherwise the first constructor whose parameters accept the given types
     * (with boxing) is returned.
     */
    public static Constructor<?> findConstructor(Class<?> type, Class<?>[] types) throws NoSuchMethodException {
        try {
            return type.getDeclaredConstructor(types);
        } catch (NoSuchMethodException ignored) {}
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            boolean match = params.length == types.length;
            for (int i = 0; match && i < params.length; i++)
                match = types[i] == null ? !params[i].isPrimitive() : box(params[i]).isAssignableFrom(box(types[i]));
            if (match)
                return constructor;
        }
        throw new NoSuchMethodException(type.getName() + Arrays.toString(types));
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        return Void.class;
    }
}
