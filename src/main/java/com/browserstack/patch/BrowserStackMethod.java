package com.browserstack.patch;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The patches registered for one method of one class, applied in the order they were added.
 */
public class BrowserStackMethod {
    /**
     * Copy-on-write lets the patch list be iterated while patches are added, with no
     * ConcurrentModificationException.
     */
    private final List<BrowserStackPatch> patches = new CopyOnWriteArrayList<>();

    BrowserStackMethod() {
    }

    /**
     * Returns the entry for the type's class and method, registering it with BrowserStackClass on
     * first use, so classes loaded afterwards get its patches.
     */
    public static BrowserStackMethod getMethodFor(BrowserStackType type) {
        return BrowserStackClass.register(type.getSlashClassName(), type.getMethodName());
    }

    public void addPatch(BrowserStackPatch patch) {
        patches.add(patch);
    }

    public List<BrowserStackPatch> getPatches() {
        // This is the live list, not a copy; an iteration sees the patches present when it began.
        return patches;
    }
}
