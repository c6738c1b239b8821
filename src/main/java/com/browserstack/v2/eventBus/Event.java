package com.browserstack.v2.eventBus;

import java.util.HashMap;

/**
 * Key/value payload handed to the module observers. getData returns the live map, so observers
 * called later for the same event see what earlier ones added.
 */
public class Event {
    private HashMap<String, Object> data;

    public Event() {
        this.data = new HashMap<>();
    }

    public HashMap<String, Object> getData() {
        return this.data;
    }

    /**
     * Replaces the payload with the given map itself, not a copy; null gives an empty payload.
     */
    public void setData(HashMap<String, Object> data) {
        this.data = (data != null) ? data : new HashMap<>();
    }

    /**
     * This overwrites any earlier value under the same key. HashMap also accepts a null key and
     * null values.
     */
    public void addData(String key, Object value) {
        this.data.put(key, value);
    }

    public Object getValue(String key) {
        return this.data.get(key);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("Event{");
        boolean first = true;
        // The keys are copied first, so a put made while the event is printed does not disturb
        // this loop over the key set.
        for (String key : data.keySet().toArray(new String[0])) {
            if (!first) {
                builder.append(", ");
            }
            first = false;
            Object value = data.get(key);
            builder.append(key).append('=');
            // Only the type and identity of nested objects are printed; their own toString may
            // be large (drivers, capabilities) or call back into the driver.
            if (value == null || value instanceof CharSequence || value instanceof Number
                    || value instanceof Boolean || value instanceof Enum) {
                builder.append(value);
            } else {
                // This prints for example "driver=RemoteWebDriver@1b6d3586", the simple class name
                // and the identity hash in hex.
                builder.append(value.getClass().getSimpleName()).append('@')
                        .append(Integer.toHexString(System.identityHashCode(value)));
            }
        }
        return builder.append('}').toString();
    }
}
