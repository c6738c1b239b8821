package com.browserstack.patch;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of declarative patches, keyed by slash-form class name and then by method name. The
 * transformer asks it about every class it sees, so lookups stay plain map reads.
 */
public class BrowserStackClass {
    /**
     * Concurrent maps let registration and the transformer's lookups run on different threads
     * without a lock.
     */
    private static final Map<String, Map<String, BrowserStackMethod>> classes = new ConcurrentHashMap<>();

    /**
     * computeIfAbsent on both levels means registering the same class and method twice returns the
     * same entry, so patches add up rather than replace.
     */
    static BrowserStackMethod register(String slashClassName, String methodName) {
        return classes
                .computeIfAbsent(slashClassName, name -> new ConcurrentHashMap<>())
                .computeIfAbsent(methodName, name -> new BrowserStackMethod());
    }

    /**
     * The JVM passes a null name for some generated classes; those have no patches.
     */
    public static boolean shouldPatchClass(String slashClassName) {
        // ConcurrentHashMap throws on a null key, so the null check must come first.
        return slashClassName != null && classes.containsKey(slashClassName);
    }

    public static boolean shouldPatchMethod(String slashClassName, String methodName) {
        return getMethod(slashClassName, methodName) != null;
    }

    public static BrowserStackMethod getMethod(String slashClassName, String methodName) {
        if (slashClassName == null || methodName == null) {
            return null;
        }
        Map<String, BrowserStackMethod> methods = classes.get(slashClassName);
        return methods == null ? null : methods.get(methodName);
    }
}
