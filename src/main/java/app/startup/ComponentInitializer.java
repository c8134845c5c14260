/*
 * Builds startup components once each, in dependency order, through one process-wide instance.
 * discoverComponents collects the component classes named in a Bundle and passes each one to
 * initialize. initialize first builds, recursively, the classes a component lists as dependencies,
 * then creates the component with the application context and caches the result in components. The
 * initializing set is shared across one discovery pass and holds the classes currently being
 * built, so a dependency loop is reported instead of recursing forever.
 */
package app.startup;

import common.StartupException;

import util.Tracing;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class ComponentInitializer {

    public static volatile ComponentInitializer instance;
    public static final Object lock = new Object();
    public final Context appContext;
    public final HashSet discovered;
    public final HashMap components;

    public ComponentInitializer(Context appContext) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // retained.
        this.appContext = appContext.getApplicationContext();
        this.discovered = new HashSet();
        this.components = new HashMap();
    }

    public static ComponentInitializer getInstance(Context context) {
        // Double-checked locking on the volatile field: only the first call builds the instance,
        // and only that caller's context is kept; contexts from later calls are ignored.
        if (instance == null) {
            Object obj = lock;
            synchronized (obj) {
                if (instance == null) {
                    instance = new ComponentInitializer(context);
                }
            }
        }
        return instance;
    }

    public final void discoverComponents(Bundle bundle) {
        // Keys whose value equals this marker string name component classes.
        String marker = appContext.getString(2131689504);
        if (bundle == null) {
            return;
        }
        try {
            HashSet initializing = new HashSet();
            for (String key : bundle.keySet()) {
                // getString with a null default yields null for missing or non-string values, so
                // those keys are skipped. A matching key that names no class throws
                // ClassNotFoundException, which is rethrown as StartupException.
                if (marker.equals(bundle.getString(key, null))) {
                    Class<?> clazz = Class.forName(key);
                    if (MessageEvent.class.isAssignableFrom(clazz)) {
                        discovered.add(clazz);
                    }
                }
            }

            for (Class<?> clazz2 : (HashSet<Class<?>>) discovered) {
                initialize(clazz2, initializing);
            }
        } catch (ClassNotFoundException e) {
            throw new StartupException(e);
        }
    }


    public final Object initialize(final Class component, HashSet initializing) {
        Object result = components;
        boolean traceEnabled = Tracing.isEnabled();
        try {
            if (traceEnabled) {
                Trace.beginSection(component.getSimpleName());
            }
            // Example: A depends on B and B depends on A. initialize(A) marks A and recurses into
            // B, which recurses into A and finds it marked, so this throws and each enclosing
            // frame wraps the error in a StartupException.
            if (initializing.contains(component)) {
                throw new IllegalStateException("Cannot initialize " + component.getName() + ". Cycle detected.");
            }
            if (!components.containsKey(component)) {
                initializing.add(component);
                try {
                    MessageEvent componentInstance = (MessageEvent) component.getDeclaredConstructor().newInstance();
                    List dependencies = componentInstance.dependencies();
                    if (!dependencies.isEmpty()) {
                        Iterator iterator = (Iterator) dependencies.iterator();
                        while (iterator.hasNext()) {
                            Class dependency = (Class) iterator.next();
                            if (!components.containsKey(dependency)) {
                                initialize(dependency, initializing);
                            }
                        }
                    }
                    result = componentInstance.create(appContext);
                    initializing.remove(component);
                    components.put(component, result);
                } catch (Throwable e) {
                    throw new StartupException(e);
                }
            } else {
                result = components.get(component);
            }
            return result;
        } finally {
            Trace.endSection();
        }
    }
}
