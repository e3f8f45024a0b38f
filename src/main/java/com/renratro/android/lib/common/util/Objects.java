/*
 * Creates instances by reflection and wraps any reflective failure in IllegalStateException.
 */
package com.renratro.android.lib.common.util;

import java.lang.reflect.Constructor;

public class Objects
{
    public static <T> T safeCreate(final Class<?> clazz)
    {
        // Uses the no-argument constructor.
        return safeCreate(clazz, new Class<?>[0]);
    }

    /**
     * Creates an instance through the constructor with these parameter types, also a non-public one.
     */
    @SuppressWarnings("unchecked")
    public static <T> T safeCreate(final Class<?> clazz, final Class<?>[] parameterTypes, final Object... args)
    {
        try
        {
            final Constructor<?> constructor = clazz.getDeclaredConstructor(parameterTypes);
            // Makes private and package-private constructors callable as well.
            constructor.setAccessible(true);
            return (T)constructor.newInstance(args);
        }
        catch(ReflectiveOperationException e)
        {
            // An exception thrown by the constructor itself also lands here, wrapped in
            // InvocationTargetException.
            throw new IllegalStateException("Unable to create " + clazz.getName(), e);
        }
    }
}
