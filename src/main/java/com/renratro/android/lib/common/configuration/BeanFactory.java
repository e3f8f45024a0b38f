package com.renratro.android.lib.common.configuration;

import com.renratro.android.lib.common.util.Objects;

import java.lang.reflect.Modifier;
import java.util.Hashtable;

/**
 * Enables mapping between a key and a class type.
 */
public final class BeanFactory {
    /**
     * Lazily created under the class lock in getInstance.
     */
    private static BeanFactory sInstance;

    /**
     * Hashtable synchronizes each put and get, so mappings can be added while other threads read.
     * A null key or class throws NullPointerException.
     */
    private final Hashtable<String, Class<?>> mClasses = new Hashtable<>();

    /**
     * Gets the instance of the bean factory.
     *
     * @return bean factory
     */
    public static synchronized BeanFactory getInstance() {
        if (sInstance == null) {
            sInstance = new BeanFactory();
        }
        return sInstance;
    }

    private BeanFactory() {
    }

    /**
     * Puts a mapping from a key to a class type.
     *
     * @param key   - key
     * @param clazz - class
     * @throws IllegalArgumentException when class type is an interface or an abstract class
     */
    public void put(String key, Class<?> clazz) {
        // Only concrete classes are accepted, so create can always instantiate what is stored. A
        // later put with the same key replaces the earlier class.
        if (clazz.isInterface()) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " cannot be used as this is an interface class.");
        }

        if (Modifier.isAbstract(clazz.getModifiers())) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " cannot be used as this is an abstract class.");
        }

        mClasses.put(key, clazz);
    }

    /**
     * Gets the mapped class type using a key.
     *
     * @param key - key
     * @return class type
     */
    public Class<?> get(String key) {
        Class<?> clazz = mClasses.get(key);

        // Unlike opt, a missing key is treated as a configuration error and throws.
        if (clazz == null) {
            throw new IllegalArgumentException(String.format("The requested key[%s] is not available. Please make " +
                    "sure it has been mapped correctly.", key));
        }
        return clazz;
    }

    /**
     * Gets the mapped class type using a key.
     *
     * @param key - key
     * @return class type
     */
    public Class<?> opt(String key) {
        // Returns null for an unmapped key instead of throwing.
        return mClasses.get(key);
    }

    /**
     * Creates an instance using a key.
     *
     * @param key - key
     * @param <T> - object type
     * @return object
     */
    public <T> T create(String key) {
        return Objects.safeCreate(get(key));
    }

    /**
     * Creates an instance using a key.
     *
     * @param key                   - key
     * @param parameterTypes        - constructor parameter types
     * @param constructorParameters - constructor parameters
     * @param <T>                   - object type
     * @return object
     */
    public <T> T create(String key, Class<?>[] parameterTypes, Object... constructorParameters) {
        return Objects.<T>safeCreate(get(key), parameterTypes, constructorParameters);
    }

    /**
     * Creates an instance using a key.
     *
     * @param key   - key
     * @param <T>   - object type
     * @return object
     */
    public <T> T optCreate(String key) {
        Class<?> clazz = opt(key);
        // An unmapped key gives null rather than an exception.
        return clazz != null ? Objects.<T>safeCreate(clazz) : null;
    }
}
