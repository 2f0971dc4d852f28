// Stand-in for the unserved tamboui API: only what this project calls, written from its callers.
package dev.tamboui.toolkit.app;

import dev.tamboui.backend.jline3.JLineBackend;
import dev.tamboui.terminal.Backend;
import dev.tamboui.terminal.Terminal;
import dev.tamboui.toolkit.element.Element;
import dev.tamboui.tui.TuiConfig;
import dev.tamboui.tui.TuiRunner;

import java.io.IOException;
import java.io.UncheckedIOException;

/** An application drawn from elements: a loop that reads the terminal, routes events and draws. */
public abstract class ToolkitApp {
    /** How often a frame is drawn while no key is pressed, so that running work shows. */
    private static final int TICK_MILLIS = 100;

    private ToolkitRunner runner;

    /** @return what the terminal loop turns on */
    protected TuiConfig configure() {
        return TuiConfig.builder().build();
    }

    /** Runs once the terminal is set up, before the first frame. */
    protected void onStart() {}

    /** @return the element tree of the next frame */
    protected abstract Element render();

    protected ToolkitRunner runner() {
        return runner;
    }

    /** Ends the loop. */
    protected void quit() {
        runner.quit();
    }

    /** Sets the terminal's title. */
    protected void setWindowTitle(String title) {
        try {
            runner.tuiRunner().backend().writeRaw("\u001b]0;" + title + "\u0007");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Joins the app to a backend without touching the terminal and starts it; what the loop does
     * first, and how tests drive the app.
     *
     * @param backend terminal backend
     * @return the runner, which routes events and draws frames
     */
    public ToolkitRunner attach(Backend backend) {
        runner = new ToolkitRunner(this, new TuiRunner(backend, configure()));
        onStart();
        return runner;
    }

    /** Takes the terminal, runs until {@link #quit()}, and gives the terminal back, on an exception too. */
    public void run() throws IOException {
        try (var terminal = new Terminal<>(new JLineBackend())) {
            var loop = attach(terminal.backend());
            var tui = loop.tuiRunner();
            tui.open();
            try {
                while (loop.running()) {
                    terminal.draw(loop::draw);
                    var event = tui.read(TICK_MILLIS);
                    if (event != null) {
                        loop.handle(event);
                    }
                }
            } finally {
                tui.restore();
            }
        }
    }
}
