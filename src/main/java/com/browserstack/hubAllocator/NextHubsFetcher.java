package com.browserstack.hubAllocator;

// Fetches the next hubs on its own thread, so a slow response can be abandoned.
class NextHubsFetcher implements Runnable {
    NextHubsFetcher() {
    }

    /**
     * Fills HubAllocatorUtils' list of next hubs; every failure is logged there, not thrown.
     */
    @Override
    public void run() {
        // Results reach the caller only through HubAllocatorUtils, since run returns nothing.
        HubAllocatorUtils.getNextHubs();
    }
}
