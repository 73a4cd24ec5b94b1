// Stand-in for the Fabric API (not to be had here): only what the mod calls.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

/** Holds the listeners registered for one event; the host fires them in order. */
public class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** The listeners in registration order, for the host that fires the event. */
    public List<T> listeners() {
        return List.copyOf(listeners);
    }
}
