// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.toolkit.app;

import dev.tamboui.terminal.Frame;
import dev.tamboui.toolkit.element.StyledElement;
import dev.tamboui.toolkit.event.EventResult;
import dev.tamboui.tui.TuiRunner;
import dev.tamboui.tui.event.Event;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.tui.event.MouseEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * The two steps of the loop: route one event, draw one frame. Tests drive an app through them
 * without a terminal.
 */
public final class ToolkitRunner {
    private final ToolkitApp app;
    private final TuiRunner tuiRunner;
    private final FocusManager focusManager = new FocusManager();
    private final EventRouter eventRouter = new EventRouter();
    /** The elements of the frame being drawn, in drawing order. */
    private List<StyledElement<?>> drawing = new ArrayList<>();
    /** The elements of the last frame, which events are routed to. */
    private List<StyledElement<?>> drawn = List.of();
    private volatile boolean running = true;

    ToolkitRunner(ToolkitApp app, TuiRunner tuiRunner) {
        this.app = app;
        this.tuiRunner = tuiRunner;
    }

    public TuiRunner tuiRunner() {
        return tuiRunner;
    }

    public FocusManager focusManager() {
        return focusManager;
    }

    public EventRouter eventRouter() {
        return eventRouter;
    }

    /** @return false once the app quit */
    public boolean running() {
        return running;
    }

    void quit() {
        running = false;
    }

    /** Called by each element as it is drawn. */
    public void register(StyledElement<?> element) {
        drawing.add(element);
    }

    /** Draws one frame of the app. */
    public void draw(Frame frame) {
        drawing = new ArrayList<>();
        app.render().render(frame, frame.area(), this);
        drawn = drawing;
        // While nothing has focus, the first focusable element takes it, and the frame is drawn
        // again to show it.
        if (focusManager.focusedId() == null) {
            var first = drawn.stream().filter(StyledElement::isFocusable).findFirst();
            if (first.isPresent()) {
                focusManager.setFocus(first.get().id());
                frame.buffer().clear();
                draw(frame);
            }
        }
    }

    /** Routes one event through the elements of the last frame, then the global handlers. */
    public void handle(Event event) {
        if (event instanceof KeyEvent key) {
            var focused = drawn.stream()
                    .filter(element -> element.isFocusable() && element.id().equals(focusManager.focusedId()))
                    .findFirst();
            if (focused.isPresent() && focused.get().key(key).isHandled()) {
                return;
            }
            if (eventRouter.dispatch(event).isHandled()) {
                return;
            }
            if (key.isFocusNext() || key.isFocusPrevious()) {
                moveFocus(key.isFocusNext() ? 1 : -1);
            }
        } else if (event instanceof MouseEvent mouse) {
            // The later drawn lies on top, so it is asked first.
            for (int i = drawn.size() - 1; i >= 0; i--) {
                var area = drawn.get(i).renderedArea();
                if (area != null
                        && area.contains(mouse.x(), mouse.y())
                        && drawn.get(i).mouse(mouse) == EventResult.HANDLED) {
                    return;
                }
            }
            eventRouter.dispatch(event);
        } else {
            eventRouter.dispatch(event);
        }
    }

    /** Moves the focus through the focusable elements of the last frame, in order. */
    private void moveFocus(int step) {
        var ids = drawn.stream().filter(StyledElement::isFocusable).map(StyledElement::id).distinct().toList();
        if (!ids.isEmpty()) {
            int index = ids.indexOf(focusManager.focusedId());
            focusManager.setFocus(ids.get(Math.floorMod(index < 0 && step < 0 ? 0 : index + step, ids.size())));
        }
    }
}
