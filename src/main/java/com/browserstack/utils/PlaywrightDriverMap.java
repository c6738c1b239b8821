/*
 * Tracks the Playwright page wrapper for each thread in a shared concurrent map keyed by thread
 * id. Lookups use the calling thread's id, so a page is found only on the thread that registered
 * it.
 */
package com.browserstack.utils;

import com.browserstack.config.PlaywrightCurrentPage;
import com.microsoft.playwright.Page;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PlaywrightDriverMap {
    private static Map<Integer, PlaywrightCurrentPage> pageMap = new ConcurrentHashMap<Integer, PlaywrightCurrentPage>();

    public static Map<Integer, PlaywrightCurrentPage> getPlaywrightPageMap() {
        return pageMap;
    }

    /**
     * Replacing the map swaps the map every thread shares; entries in the old map are no longer
     * seen.
     */
    public static void setPlaywrightPageMap(Map<Integer, PlaywrightCurrentPage> pageMap) {
        PlaywrightDriverMap.pageMap = pageMap;
    }

    public static PlaywrightCurrentPage getCurrentPage(){
        return pageMap.get(UtilityMethods.getCurrentThreadId());
    }

    public static void addToPlaywrightPageMap(Integer threadId, PlaywrightCurrentPage currentPage){
        pageMap.put(threadId, currentPage);
    }

    /**
     * Returns null when the calling thread has registered no page.
     */
    public static Page getCurrentPlaywrightPage() {
        PlaywrightCurrentPage playwrightCurrentPage = pageMap.get(UtilityMethods.getCurrentThreadId());
        if (playwrightCurrentPage == null) {
            return null;
        }
        return playwrightCurrentPage.getPwPage();
    }
}
