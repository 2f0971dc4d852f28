// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.toolkit.app;

import dev.tamboui.toolkit.event.EventResult;
import dev.tamboui.tui.event.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** The global handlers, asked in the order they were added once no element used an event. */
public final class EventRouter {
    private final List<Function<Event, EventResult>> handlers = new ArrayList<>();

    public void addGlobalHandler(Function<Event, EventResult> handler) {
        handlers.add(handler);
    }

    EventResult dispatch(Event event) {
        for (var handler : handlers) {
            if (handler.apply(event).isHandled()) {
                return EventResult.HANDLED;
            }
        }
        return EventResult.UNHANDLED;
    }
}
