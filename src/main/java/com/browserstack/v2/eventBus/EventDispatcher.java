package com.browserstack.v2.eventBus;

import browserstack.shaded.org.slf4j.Logger;

import com.browserstack.logger.BrowserstackLoggerFactory;
import com.browserstack.utils.UtilityMethods;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Routes framework events to the module observers registered for a hook-registry key. Observers
 * run synchronously on the notifying thread, in registration order, so an observer may rely on the
 * state stored by the ones registered before it.
 */
public class EventDispatcher {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(EventDispatcher.class);
    private static final EventDispatcher instance = new EventDispatcher();

    private final Map<String, List<Consumer<Event>>> observers = new ConcurrentHashMap<>();

    private EventDispatcher() {
    }

    public static EventDispatcher getInstance() {
        return instance;
    }

    public void registerModuleObserver(String key, Consumer<Event> observer) {
        // Null input is dropped without notice, since ConcurrentHashMap rejects null keys.
        if (key == null || observer == null) {
            return;
        }
        // The copy-on-write list lets a running notify loop finish on its snapshot while another
        // thread registers. A newly added observer runs from the next notify on. Registering the
        // same observer twice makes it run twice.
        observers.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(observer);
    }

    /**
     * A failing observer is logged and the next one still runs: observers rethrow CLI call
     * failures, and those must not fail the user's test.
     */
    public void notifyModuleObservers(String key, Event event) {
        // The key must not be null, because ConcurrentHashMap.get throws on a null key.
        List<Consumer<Event>> registered = observers.get(key);
        if (registered == null || registered.isEmpty()) {
            return;
        }
        for (Consumer<Event> observer : registered) {
            try {
                observer.accept(event);
            } catch (Throwable t) {
                // Errors are caught as well, and they are logged only at debug level.
                logger.debug("notifyModuleObservers: observer for key={} failed: {}", key,
                        UtilityMethods.getStackTraceAsString(t));
            }
        }
    }
}
