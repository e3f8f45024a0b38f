package com.renratro.android.lib.common.configuration;

import com.renratro.android.lib.common.util.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The provider manager is responsible for providing a way to map providers to a key. This can be used for setting a
 * mapping and performing a lookup to retrieve known "providers" based on the key.
 * <p/>
 * This is useful when setting controlling the behavior of operations without the needing to modify code.
 * <p/>
 * For an example, say mapping a handler upon receiving some action from an
 * intent:
 * <ol>
 * <li>User registers a mapping with the ProviderManager to a handler.</li>
 * <li>User intentionally (or unintentionally) sends an intent with some action.</li>
 * <li>The component that is receiving this intent will perform a lookup for any registered handlers to handle this
 * action.</li>
 * <li>If a handler is found, it is used to handle this request.</li>
 * <li>If not use some sort of default handler to handle the request.</li>
 * </ol>
 */
@SuppressWarnings("unused")
public class ProviderManager {
    private static ProviderManager sInstance;

    /**
     * Provider instances are kept per name in insertion order; a prioritizer sorts only the copies
     * returned by get.
     */
    private final Map<String, List<?>> mProviders = new HashMap<>();
    /**
     * Classes waiting to be instantiated lazily on the first get for the same name.
     */
    private final Map<String, Set<Class<?>>> mProviderClasses = new HashMap<>();
    private final Map<String, ProviderPrioritizer> mProviderPrioritizers = new HashMap<>();

    /**
     * Gets the instance of the provider manager.
     *
     * @return provider manager
     */
    public static synchronized ProviderManager getInstance() {
        if (sInstance == null) {
            sInstance = new ProviderManager();
        }
        return sInstance;
    }

    private ProviderManager() {
    }

    /**
     * Sets the prioritizer for the specified name.
     *
     * @param name             - prioritizer name
     * @param providerComparer - prioritizer
     */
    @SuppressWarnings("unchecked")
    public void setPrioritizer(String name, ProviderPrioritizer providerComparer) {
        // Passing null removes the prioritizer, so get returns providers in insertion order. This
        // method is not synchronized, unlike the others.
        if (providerComparer == null) {
            mProviderPrioritizers.remove(name);
            return;
        }

        mProviderPrioritizers.put(name, providerComparer);
    }

    /**
     * Adds a provider by the specified name.
     *
     * @param name     - name
     * @param provider - provider to add
     * @param <T>      - provider type
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> void add(String name, T provider) {
        List<T> providers = (List<T>) mProviders.get(name);
        if (providers == null) {
            providers = new ArrayList<>(1);
            mProviders.put(name, providers);
        }

        // Duplicates are allowed; the same provider added twice is returned twice.
        providers.add(provider);
    }

    /**
     * Offers a provider class that will be instantiated upon request.
     *
     * @param name  - name
     * @param clazz - provider class to add
     */
    public synchronized void add(String name, Class<?> clazz) {
        Set<Class<?>> providerClasses = mProviderClasses.get(name);
        if (providerClasses == null) {
            providerClasses = new HashSet<>(1);
            mProviderClasses.put(name, providerClasses);
        }

        // Stored in a set, so a class added twice is instantiated only once.
        providerClasses.add(clazz);
    }

    /**
     * Removes the provider associated with the specified name.
     *
     * @param name     - name
     * @param provider - provider to remove
     * @param <T>      - provider type
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> void remove(String name, T provider) {
        List<T> providers = (List<T>) mProviders.get(name);
        if (providers == null || providers.isEmpty()) {
            return;
        }

        providers.remove(provider);
    }

    /**
     * Removes the provider associated with the specified name.
     *
     * @param name  - name
     * @param clazz - provider class to remove
     * @param <T>   - provider type
     */
    public synchronized <T> void remove(String name, Class<?> clazz) {
        @SuppressWarnings("unchecked")
        List<T> providers = (List<T>) mProviders.get(name);
        if (providers != null && !providers.isEmpty()) {
            // Iterates backwards so removing by index does not skip elements. Only exact classes
            // match, not subclasses.
            for (int i = providers.size() - 1; i >= 0; i--) {
                if (clazz.equals(providers.get(i).getClass())) {
                    providers.remove(i);
                }
            }
        }

        Set<Class<?>> providerClasses = mProviderClasses.get(name);
        if (providerClasses != null && !providerClasses.isEmpty()) {
            providerClasses.remove(clazz);
        }
    }

    /**
     * Clears all the providers associated with the specified name.
     *
     * @param name - name
     */
    public synchronized void clear(String name) {
        // Removes both the instances and any classes not yet instantiated for this name.
        mProviders.remove(name);
        mProviderClasses.remove(name);
    }

    /**
     * Gets a list of providers associated with the specified name.
     *
     * @param name - name
     * @param <T>  - provider type
     * @return list of providers
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> get(String name) {
        // Pending classes become instances here, so the first get for a name creates them.
        loadProviderClasses(name);

        List<T> providers = (List<T>) mProviders.get(name);
        if (providers == null) {
            return Collections.emptyList();
        }

        // A copy is returned, so callers may iterate or sort it without affecting the stored list
        // or other threads.
        List<T> providersCopy = new ArrayList<>(providers);
        ProviderPrioritizer prioritizer = mProviderPrioritizers.get(name);
        if (prioritizer != null) {
            Collections.sort(providersCopy, prioritizer);
        }

        return providersCopy;
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> void loadProviderClasses(String name) {
        Set<Class<?>> providerClasses = mProviderClasses.get(name);
        if (providerClasses == null) {
            return;
        }

        List<T> providers = (List<T>) mProviders.get(name);
        if (providers == null) {
            providers = new ArrayList<>(providerClasses.size());
            mProviders.put(name, providers);
        }

        for (Class<?> providerClass : providerClasses) {
            // Each class is instantiated once, then its entry is dropped below so later gets reuse
            // the same instances. HashSet order is unspecified.
            providers.add((T) Objects.safeCreate(providerClass));
        }

        mProviderClasses.remove(name);
    }
}
