package io.jenkins.tools.pluginmodernizer.tui;

import dev.tamboui.layout.Constraint;
import dev.tamboui.layout.Rect;
import dev.tamboui.style.Color;
import dev.tamboui.style.Overflow;
import dev.tamboui.style.Style;
import dev.tamboui.text.Line;
import dev.tamboui.text.Span;
import dev.tamboui.text.Text;
import dev.tamboui.toolkit.Toolkit;
import dev.tamboui.toolkit.app.ToolkitApp;
import dev.tamboui.toolkit.element.Element;
import dev.tamboui.toolkit.element.StyledElement;
import dev.tamboui.toolkit.elements.ListElement;
import dev.tamboui.toolkit.elements.Panel;
import dev.tamboui.toolkit.elements.RichTextElement;
import dev.tamboui.toolkit.elements.TableElement;
import dev.tamboui.toolkit.elements.TextElement;
import dev.tamboui.toolkit.elements.TextInputElement;
import dev.tamboui.toolkit.event.EventResult;
import dev.tamboui.tui.TuiConfig;
import dev.tamboui.tui.event.Event;
import dev.tamboui.tui.event.KeyEvent;
import dev.tamboui.tui.event.MouseEvent;
import dev.tamboui.tui.event.PasteEvent;
import dev.tamboui.widgets.input.TextInputState;
import dev.tamboui.widgets.table.Cell;
import dev.tamboui.widgets.table.Row;

import io.jenkins.tools.pluginmodernizer.tui.task.Task;
import io.jenkins.tools.pluginmodernizer.tui.task.TaskQueue;
import io.jenkins.tools.pluginmodernizer.tui.task.TaskStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The interactive application.
 *
 * <p>
 * The screen has four zones:
 *
 * <ul>
 *   <li>a {@link #header() header}, the logo and the live counters,
 *   <li>the {@link #actionsPane() actions} on the left and the pane of the selected {@link Action}
 *       on the right,
 *   <li>the {@link #tasksPane() tasks} and the {@link #logsPane() logs} of the selected task,
 *   <li>a {@link #statusLine(Action) status line} and a {@link #keyBar() bar of key hints}.
 * </ul>
 *
 * <p>
 * Every pane is focusable, so <kbd>tab</kbd> and mouse clicks move from one to the other.
 * <kbd>/</kbd> filters the recipes, or searches the logs when they are focused, <kbd>:</kbd> opens
 * a command prompt and <kbd>q</kbd> quits. A recipe is applied in dry-run by default, drawn in
 * blue, and a succeeded dry-run can be run for real, drawn in red.
 */
public class InteractiveApp extends ToolkitApp {

    private static final String ACTIONS = "actions";
    private static final String PLUGIN = "plugin";
    private static final String RECIPES = "recipes";
    private static final String DOCTOR = "doctor";
    private static final String TASKS = "tasks";
    private static final String LOGS = "logs";
    private static final String COPY_LOGS = "copy-logs";
    private static final String CLEAR_LOGS = "clear-logs";

    private static final String PROMPT = "prompt";
    private static final String APPLY_PLUGINS = "apply-plugins";
    private static final String APPLY_DRY_RUN = "apply-dry-run";
    private static final String CONFIRM_QUIT = "confirm-quit";
    private static final String TASK_DETAILS = "task-details";

    /** The fixed width of the task dialog, its content wraps in it. */
    private static final int DETAILS_WIDTH = 86;

    static final Color NAVY = Color.rgb(51, 80, 97);
    static final Color SKY = Color.rgb(129, 176, 196);
    private static final Color ORANGE = Color.rgb(230, 130, 40);
    private static final Color LIGHT_BLUE = Color.rgb(160, 210, 235);
    private static final Color JENKINS_RED = Color.rgb(210, 73, 57);
    private static final Color ACCENT = SKY;
    private static final Style LINK_STYLE =
            Style.EMPTY.fg(LIGHT_BLUE).underlined();
    private static final Style MATCH_STYLE = Style.EMPTY.fg(Color.BLACK)
            .bg(ORANGE)
            .bold();

    /** The blue of the key chips of the hint bars. */
    private static final Color KEY_BLUE = Color.rgb(45, 105, 160);

    private static final Duration FLASH_DURATION = Duration.ofSeconds(6);
    private static final List<String> LOGO = List.of(" █▀█ █▀▄▀█  ", " █▀▀ █ ▀ █  ");

    private final ModernizerBackend backend;
    private final TaskQueue queue;

    private final List<Action> actions = List.of(Action.values());

    private final TextInputState pluginInput = new TextInputState();
    private final TextInputState promptInput = new TextInputState();
    private final TextInputState applyPlugins = new TextInputState();

    /** The local path completion of every <kbd>@</kbd> argument and of the apply dialog. */
    private final PathCompleter completer = PathCompleter.forCurrentDirectory();
    /** The clipboard of the platform. Used to write the buffer clipboard OSC 52 sequence. */
    private final Clipboard clipboard =
            Clipboard.forCurrentPlatform(sequence -> runner().tuiRunner().backend().writeRaw(sequence));
    /** The local path completion of the fetch-metadata input. */
    private final InputCompletion pluginCompletion = new InputCompletion(pluginInput, completer);
    /** The local path completion of the plugins field of the apply dialog. */
    private final InputCompletion applyCompletion = new InputCompletion(applyPlugins, completer);
    /** The completion of the command prompt, command names, recipe names and local paths when relevant. */
    private final InputCompletion promptCompletion =
            new InputCompletion(promptInput, new CommandCompleter(this::recipes, completer));

    /**
     * The table id equals the pane id, which onClick uses to route a click to its table.
     */
    private final TableView actionsTable = new TableView(ACTIONS, this::onActionsKey);
    private final TableView recipesTable = new TableView(RECIPES, this::onRecipesKey);
    private final TableView tasksTable = new TableView(TASKS, this::onTasksKey);
    private final TableView doctorTable = new TableView(DOCTOR, this::onDoctorKey);
    private final ListElement<?> logsList;
    /** The list shown while searching, every line with the matches highlighted and the selection on a match. */
    private final ListElement<?> searchList;

    /** The status of every task seen, to notify once when it goes from running to finished. */
    private final Map<Task, TaskStatus> lastStatus = new HashMap<>();
    /** The recipe run of every task created from the recipes pane, to offer the real run. */
    private final Map<Task, RecipeRun> recipeRuns = new HashMap<>();
    /** The plugin source of every task, to copy the directory path from its details. */
    private final Map<Task, String> taskPlugins = new HashMap<>();

    /** The counter of batches, to group the tasks queued together. */
    private int batches;
    /** The clickable panes, cleared and refilled at every {@link #render()}. */
    private final List<Map.Entry<String, StyledElement<?>>> clickTargets = new ArrayList<>();

    /** The rendered log lines and the element each one renders into, to locate a clicked link. */
    private final List<Map.Entry<String, StyledElement<?>>> logLines = new ArrayList<>();

    private final Browser browser = Browser.forCurrentPlatform();

    /** The recipes of the backend, loaded on first use. */
    private List<RecipeInfo> recipes;
    /** The recipes currently shown, the result of the active filter. */
    private List<RecipeInfo> shownRecipes = List.of();
    /** The last doctor checks, or <code>null</code> while still computing the first ones. */
    private volatile List<DoctorCheck> doctorChecks;
    /** Whether a doctor check is currently running. */
    private volatile boolean doctorRunning;
    /** The moment of the last doctor check. */
    private volatile Instant doctorCheckedAt;

    private String lastPlugins = "";

    private RecipeInfo applyRecipe;
    /**
     * Every apply starts as a dry-run unless a succeeded dry-run is replayed for real.
     */
    private boolean applyDryRun = true;
    private String focusBeforeDialog;

    /** The mode of the global prompt, {@link Prompt#NONE} once closed. */
    private Prompt prompt = Prompt.NONE;

    private String focusBeforePrompt;

    /** The recipes filter, kept after the prompt is closed. */
    private String filter = "";

    private String flash;
    private Color flashColor;
    private Instant flashUntil = Instant.MIN;
    /** Whether the mouse capture is released so the logs can be selected to be copied. */
    private boolean selectingText;

    /** Whether a quitting confirmation is on screen. */
    private boolean confirmQuit;

    /** The task which details are shown in a dialog, <code>null</code> when closed. */
    private Task detailsTask;

    /** The search used to highlight and count the log lines, from <kbd>/</kbd> or <code>search</code>. */
    private String logSearch = "";

    /** The task of the selected log search result, to jump to the first match only when it changes. */
    private Task searchTask;

    /** Whether the selection jumps to the first match on the next render. */
    private boolean searchJump;

    private String focusBeforeQuit;

    private String focusBeforeDetails;

    /** The modes of the global prompt. */
    private enum Prompt {
        NONE,
        COMMAND,
        FILTER
    }

    /** The recipe run of a task, to replay a dry-run as a real run. */
    private record RecipeRun(String recipe, String plugin, boolean dryRun, int batch) {}

    public InteractiveApp(ModernizerBackend backend, TaskQueue queue) {
        this.backend = backend;
        this.queue = queue;
        this.logsList = Toolkit.list()
                .id(LOGS)
                .focusable()
                .highlightSymbol("")
                .stickyScroll()
                .scrollbar()
                .scrollbarThumbColor(ACCENT);
        this.searchList = Toolkit.list()
                .id(LOGS)
                .focusable()
                .highlightSymbol("")
                .highlightStyle(Style.EMPTY.bg(NAVY))
                .autoScroll()
                .scrollbar()
                .scrollbarThumbColor(ACCENT);
    }

    @Override
    protected TuiConfig configure() {
        // Bracketed paste turns a pasted text into one PasteEvent. Mouse capture is needed for the
        // click targets.
        return TuiConfig.builder().mouseCapture(true).bracketedPaste(true).build();
    }

    @Override
    protected void onStart() {
        setWindowTitle("Plugin Modernizer");
        runner().eventRouter().addGlobalHandler(this::onGlobalEvent);
    }

    @Override
    protected Element render() {
        // The targets are rebuilt on every render. A click is always matched against the areas of
        // the last frame drawn, never against panes that are no longer shown.
        this.clickTargets.clear();
        // Finished tasks are detected by comparing statuses on each render, so notifications
        // appear with the next frame.
        notifyFinishedTasks();

        // The actions list follows the enum order, the same order as the rows of the actions
        // table.
        var selected = actions.get(actionsTable.selected());
        var rows = new ArrayList<Element>();
        rows.add(header());
        if (prompt != Prompt.NONE) {
            rows.add(promptBar());
        }
        rows.add(Toolkit.row(
                        actionsPane().length(26),
                        switch (selected) {
                            case FETCH_METADATA -> fetchMetadataPane();
                            case RECIPES -> recipesPane();
                            case DOCTOR -> doctorPane();
                        })
                .fill(2));
        rows.add(Toolkit.row(tasksPane().length(44), logsPane()).fill(3));
        rows.add(statusLine(selected));
        rows.add(keyBar());
        Element content = Toolkit.column(rows.toArray(Element[]::new));
        // The dialogs are stacked in order, so the quit confirmation always sits on top of the
        // details or apply dialog.
        if (applyRecipe != null) {
            content = Toolkit.stack(content, applyDialog());
        }
        if (detailsTask != null) {
            content = Toolkit.stack(content, taskDialog());
        }
        return confirmQuit ? Toolkit.stack(content, quitDialog()) : content;
    }

    private Element header() {
        // A stopping task still counts as running until it ends.
        var running = queue.count(TaskStatus.RUNNING) + queue.count(TaskStatus.CANCELLING);
        var queued = queue.count(TaskStatus.QUEUED);
        var failed = queue.count(TaskStatus.FAILED);
        // The logo sits in the top left corner, the title and the task counts next to it.
        var titleBar = Toolkit.row(titleSegment(LOGO.get(0), LIGHT_BLUE, true),
                        titleSegment("Jenkins Plugin Modernizer", Color.WHITE, true),
                        Toolkit.text("").bg(NAVY).fill(),
                        titleSegment("▶ " + running + " running  ", Color.YELLOW, false),
                        titleSegment("◷ " + queued + " queued  ", Color.WHITE, false),
                        titleSegment("✗ " + failed + " failed ", failed > 0 ? Color.LIGHT_RED : Color.WHITE, false))
                .length(1);
        var versionBar = Toolkit.row(
                        titleSegment(LOGO.get(1), LIGHT_BLUE, true),
                        titleSegment(
                                backend.version() + " · Java " + System.getProperty("java.version"),
                                SKY,
                                false),
                        Toolkit.text("").bg(NAVY).fill())
                .length(1);
        return Toolkit.column(titleBar, versionBar).length(2);
    }

    /** A segment of the header bar, painted on it, bold when asked. */
    private static Element titleSegment(String label, Color color, boolean bold) {
        var segment = Toolkit.text(label).fg(color).bg(NAVY).length(label.length());
        return bold ? segment.bold() : segment;
    }

    /** A key hint of a bar, the key drawn on a blue block in the style of the physical keys of a keyboard. */
    private static Element keyHint(String key, String description) {
        return keyHint(key, description, false);
    }

    /**
     * A key hint of a bar, the key drawn on a blue block in the style of the physical keys of a
     * keyboard.
     *
     * @param onBlue whether the hint sits on the blue band, so the surrounding blanks are blue
     *               and the description a light blue.
     */
    private static Element keyHint(String key, String description, boolean onBlue) {
        String keyFace = " " + key + " ";
        String gap = " " + description + "  ";
        TextElement gapElement = Toolkit.text(gap)
                .fg(onBlue ? SKY : Color.GRAY)
                .length(gap.length());
        return Toolkit.row(
                Toolkit.text(keyFace)
                        .fg(Color.WHITE)
                        .bg(KEY_BLUE)
                        .bold()
                        .length(keyFace.length()),
                onBlue ? gapElement.bg(NAVY) : gapElement).length(keyFace.length() + gap.length());
    }

    /**
     * The hints of the key bar, as two bands: the hints of the focused pane, then the global
     * ones.
     */
    private List<List<String[]>> hints() {
        if (confirmQuit) {
            // Two bands are always returned. The second is empty here, so only y and n are
            // offered.
            return List.of(List.of(new String[] {"y", "quit"}, new String[] {"n", "keep working"}), List.of());
        }
        // The dialog owns the keys while it is open, the global keys are not offered here, in
        // particular not the <s> skip of the task behind it.
        if (detailsTask != null) {
            return List.of(detailsHints(), List.<String[]>of(new String[] {"ctrl-c", "quit"}));
        }
        var dynamic = new ArrayList<String[]>();
        switch (focusedId() == null ? "" : focusedId()) {
            case ACTIONS -> {
                dynamic.add(new String[] {"enter", "open"});
                dynamic.add(new String[] {"↑↓", "select"});
            }
            case PLUGIN -> addInputHints(dynamic, pluginCompletion, "queue task", "back");
            case APPLY_PLUGINS -> {
                addInputHints(dynamic, applyCompletion, applyDryRun ? "dry-run" : "run", "cancel");
                dynamic.add(new String[] {"tab", "dry-run option"});
            }
            case APPLY_DRY_RUN -> {
                dynamic.add(new String[] {"space", "toggle"});
                dynamic.add(new String[] {"enter", applyDryRun ? "dry-run" : "run"});
                dynamic.add(new String[] {"tab", "plugins"});
                dynamic.add(new String[] {"esc", "cancel"});
            }
            case RECIPES -> {
                dynamic.add(new String[] {"enter", "apply"});
                dynamic.add(new String[] {"/", "filter"});
                dynamic.add(new String[] {"esc", filter.isEmpty() ? "back" : "clear filter"});
                dynamic.add(new String[] {"g/G", "top/bottom"});
            }
            case DOCTOR -> {
                dynamic.add(new String[] {"r", "check again"});
                dynamic.add(new String[] {"↑↓", "select"});
                dynamic.add(new String[] {"esc", "back"});
            }
            case TASKS -> {
                if (selectedTask() != null) {
                    dynamic.add(new String[] {"enter", "details"});
                }
                if (succeededDryRun(selectedTask()) != null) {
                    dynamic.add(new String[] {"r", "run for real"});
                }
                if (selectedTask() != null && selectedTask().status().isDone()) {
                    dynamic.add(new String[] {"R", "restart"});
                }
                addOpenLinkHint(dynamic);
                dynamic.add(new String[] {"s", "skip/stop"});
                dynamic.add(new String[] {"d", "delete"});
                dynamic.add(new String[] {"c", "clear finished"});
                dynamic.add(new String[] {"K/J", "run earlier/later"});
            }
            case LOGS -> {
                addOpenLinkHint(dynamic);
                if (logSearch.isEmpty()) {
                    dynamic.add(new String[] {"↑↓", "scroll"});
                    dynamic.add(new String[] {"end", "follow"});
                } else {
                    dynamic.add(new String[] {"n/N", "next/previous match"});
                    dynamic.add(new String[] {"↑↓", "move"});
                    dynamic.add(new String[] {"esc", "clear search"});
                }
            }
            case PROMPT -> {
                if (prompt == Prompt.COMMAND && promptCompletion.active()) {
                    dynamic.add(new String[] {"tab", "complete"});
                    dynamic.add(new String[] {"↑↓", "select"});
                }
                dynamic.add(new String[] {"enter", prompt == Prompt.FILTER ? "apply" : "run"});
                dynamic.add(new String[] {"esc", "cancel"});
            }
            default -> {
                // The other panes are informational, the static hints stay the only ones shown.
            }
        }
        var global = new ArrayList<String[]>();
        // The apply dialog counts as an input, so the letter keys are left to its field and not
        // offered as global hints.
        var inInput = PLUGIN.equals(focusedId()) || PROMPT.equals(focusedId()) || applyRecipe != null;
        if (!inInput) {
            global.add(new String[] {":", "command"});
            if (LOGS.equals(focusedId())) {
                global.add(new String[] {"/", "search logs"});
            } else if (!RECIPES.equals(focusedId())) {
                global.add(new String[] {"/", "filter recipes"});
            }
            global.add(new String[] {"x", "clear logs"});
            global.add(new String[] {"y", "copy logs"});
            global.add(new String[] {"v", selectingText ? "end selection" : "select text"});
        }
        // Tab cycles the fields inside the apply dialog and completes inside the prompt, so the
        // next-pane hint is hidden there.
        if (applyRecipe == null && !PROMPT.equals(focusedId())) {
            global.add(new String[] {"tab", "next pane"});
        }
        global.add(new String[] {inInput ? "ctrl-c" : "q", "quit"});
        return List.of(dynamic, global);
    }

    /** The open link hint, only when the shown logs hold one. */
    private void addOpenLinkHint(List<String[]> dynamic) {
        if (Links.last(shownLogs()) != null) {
            dynamic.add(new String[] {"o", "open last link"});
        }
    }

    /**
     * The dynamic hints of a text input field.
     *
     * @param verb    the verb of <kbd>enter</kbd> when no completion list is shown.
     * @param backOut the verb of <kbd>esc</kbd> when no completion list is shown.
     */
    private static void addInputHints(List<String[]> dynamic, InputCompletion completion, String verb, String backOut) {
        if (completion.active()) {
            dynamic.add(new String[] {"↑↓", "select"});
            dynamic.add(new String[] {"tab", "complete"});
            dynamic.add(new String[] {"enter", "pick"});
            dynamic.add(new String[] {"esc", "hide list"});
        } else {
            dynamic.add(new String[] {"enter", verb});
            dynamic.add(new String[] {"@", "complete a path"});
            dynamic.add(new String[] {"esc", backOut});
        }
    }

    /**
     * The global prompt, a bar under the header. Its mode decides what it does on
     * <kbd>enter</kbd>: a command, or a filter on the recipes.
     */
    private Element promptBar() {
        var title =
                switch (prompt) {
                    case NONE -> "";
                    case COMMAND -> " › command ";
                    case FILTER -> " › filter recipes ";
                };
        var placeholder =
                switch (prompt) {
                    case COMMAND ->
                        "fetch-metadata <plugins> | dry-run|run <recipe> [plugins] | recipes [filter] | search [text] | doctor | quit";
                    default -> "name or description";
                };
        var command = prompt == Prompt.COMMAND;
        if (command) {
            promptCompletion.refresh();
        }
        // In filter mode the completion gets no key, so the prompt handles every key itself.
        Element input = clickTarget(
                PROMPT,
                Toolkit.textInput(promptInput)
                        .id(PROMPT)
                        .title(title)
                        .placeholder(placeholder)
                        .rounded()
                        .borderColor(ORANGE)
                        .focusedBorderColor(ORANGE)
                        .onSubmit(this::submitPrompt)
                        .onKeyEvent(event -> command ? promptCompletion.onKey(event) : EventResult.UNHANDLED)
                        .length(3));
        if (command && promptCompletion.active()) {
            // The prompt takes 3 rows, and the completion list adds its own height under it.
            return Toolkit.column(input, promptCompletion.render()).length(3 + promptCompletion.height());
        }
        return input;
    }

    /** The confirmation asked before quitting, since quitting stops the running task. */
    private Element quitDialog() {
        var running = queue.count(TaskStatus.RUNNING) + queue.count(TaskStatus.CANCELLING);
        var queued = queue.count(TaskStatus.QUEUED);
        var pending = new ArrayList<String>();
        if (running > 0) {
            // The verb follows the count: "1 task is running" but "2 tasks are running".
            pending.add("%d task%s running".formatted(running, running == 1 ? " is" : "s are"));
        }
        if (queued > 0) {
            pending.add("%d task%s queued".formatted(queued, queued == 1 ? " is" : "s are"));
        }
        var explanation = pending.isEmpty()
                ? "All tasks are finished."
                : String.join(" and ", pending) + ". Quitting stops the running task and skips the queued ones.";
        var message = clickTarget(
                CONFIRM_QUIT,
                Toolkit.text(explanation)
                        .fg(Color.WHITE)
                        .overflow(Overflow.WRAP_WORD)
                        .id(CONFIRM_QUIT)
                        .focusable()
                        .onKeyEvent(this::onConfirmQuitKey)
                        .length(2));
        return Toolkit.dialog(
                        " Quit? ",
                        message,
                        Toolkit.spacer(1),
                        Toolkit.row(keyHint("y", "quit"), keyHint("n", "keep working"), Toolkit.spacer())
                                .length(1))
                .rounded()
                .borderColor(JENKINS_RED)
                .width(64)
                .length(6);
    }

    /** Quits at once when nothing runs, asks to stop an active task otherwise. */
    private void requestQuit() {
        // Queued tasks count as active too, since quitting skips them.
        var active = queue.count(TaskStatus.RUNNING) + queue.count(TaskStatus.CANCELLING)
                + queue.count(TaskStatus.QUEUED);
        if (active == 0) {
            quit();
        } else if (!confirmQuit) {
            confirmQuit = true;
            focusBeforeQuit = focusedId();
            focus(CONFIRM_QUIT);
        }
    }

    private EventResult onConfirmQuitKey(KeyEvent event) {
        // Enter and ctrl-c confirm the quit as well as y.
        if (event.isChar('y') || event.isChar('Y') || event.isConfirm() || event.isCtrlC()) {
            quit();
        } else if (event.isChar('n') || event.isChar('N') || event.isCancel()) {
            confirmQuit = false;
            // Goes back to the pane focused before the question, or to the actions when none was.
            focus(focusBeforeQuit == null ? ACTIONS : focusBeforeQuit);
            focusBeforeQuit = null;
        }
        return EventResult.HANDLED;
    }

    /** The hints of the details dialog, only its keys work while it is on screen. */
    private List<String[]> detailsHints() {
        var hints = new ArrayList<String[]>();
        if (succeededDryRun(detailsTask) != null) {
            hints.add(new String[] {"r", "run for real"});
        }
        if (detailsTask.status().isDone()) {
            hints.add(new String[] {"R", "restart"});
        }
        if (Links.last(detailsTask.logs().snapshot()) != null) {
            hints.add(new String[] {"o", "open last link"});
        }
        if (taskPlugins.containsKey(detailsTask)) {
            hints.add(new String[] {"p", "copy path"});
        }
        hints.add(new String[] {"y", "copy logs"});
        hints.add(new String[] {"esc", "close"});
        return hints;
    }

    /**
     * The details dialog of the task opened from the selected one, without the logs of the task.
     * The long texts wrap and fold the dialog down.
     */
    private Element taskDialog() {
        var task = detailsTask;
        var run = recipeRuns.get(task);
        var statusColor = statusColor(task.status());
        // The content width inside the dialog frame, 86 - 4 = 82. Both the wrapping counts and the
        // hint rows are measured against it, so the computed height matches what is drawn.
        int textWidth = DETAILS_WIDTH - 4;
        var rows = new ArrayList<Element>();
        int height = 2;
        rows.add(clickTarget(
                TASK_DETAILS,
                detailField("Status", statusLabel(task), statusColor)
                        .id(TASK_DETAILS)
                        .focusable()
                        .onKeyEvent(this::onTaskDetailsKey)));
        rows.add(detailField("Time", elapsed(task), Color.WHITE));
        if (run == null) {
            rows.add(detailField("Name", task.name(), Color.WHITE));
            height++;
            // Only a task with a known plugin gets a Sources row.
            if (taskPlugins.containsKey(task)) {
                rows.add(sourcesField(task, textWidth));
                height++;
            }
        } else {
            // A dry-run is shown in blue, a real run in orange.
            rows.add(detailField("Mode", run.dryRun() ? "dry-run, nothing is pushed" : "run", run.dryRun() ? SKY : ORANGE));
            rows.add(detailField("Plugin", run.plugin(), Color.WHITE));
            rows.add(sourcesField(task, textWidth));
            height++;
            rows.add(Toolkit.spacer(1));
            rows.add(Toolkit.text("Recipe").fg(Color.GRAY).length(1));
            int recipeLines = wrappedLines(run.recipe(), textWidth);
            rows.add(Toolkit.text(run.recipe())
                    .fg(Color.WHITE)
                    .bold()
                    .overflow(Overflow.WRAP_WORD)
                    .length(recipeLines));
            // Counts Mode, Plugin, the spacer and the "Recipe" label, 4 rows, plus the wrapped
            // recipe name. The Sources row is already counted above.
            height += 4 + recipeLines;
            var description = recipeDescription(run.recipe());
            if (!description.isBlank()) {
                // Caps the description at 8 lines so a long description cannot push the dialog
                // past the screen. The rest is cut by the element's length.
                int descriptionLines = Math.min(wrappedLines(description, textWidth), 8);
                rows.add(Toolkit.text(description)
                        .fg(Color.GRAY)
                        .overflow(Overflow.WRAP_WORD)
                        .length(descriptionLines));
                height += descriptionLines;
            }
        }
        rows.add(Toolkit.spacer(1));
        // The key hints wrap in several rows when they do not fit the dialog width.
        var hintRow = new ArrayList<Element>();
        int hintWidth = 0;
        for (var hint : detailsHints()) {
            // Matches the width of keyHint. The key face adds 2 blanks and the description gap
            // adds 3, hence the 5. "esc" and "close" take 3 + 5 + 5 = 13 columns.
            int length = hint[0].length() + hint[1].length() + 5;
            // Starts a new hint row only once the current row holds something. A single hint wider
            // than the text is still placed, alone on its row.
            if (hintWidth > 0 && hintWidth + length > textWidth) {
                hintRow.add(Toolkit.spacer());
                rows.add(Toolkit.row(hintRow.toArray(Element[]::new)).length(1));
                height++;
                hintRow = new ArrayList<>();
                hintWidth = 0;
            }
            hintRow.add(keyHint(hint[0], hint[1]));
            hintWidth += length;
        }
        hintRow.add(Toolkit.spacer());
        rows.add(Toolkit.row(hintRow.toArray(Element[]::new)).length(1));
        // The extra 4 rows cover the trailing spacer, the last hint row and the two border lines.
        // These are never added to the height. Every earlier hint row is counted as it is closed.
        return Toolkit.dialog(" Task #%d ".formatted(task.id()), rows.toArray(Element[]::new))
                .rounded()
                .borderColor(statusColor)
                .width(DETAILS_WIDTH)
                .length(height + 4);
    }

    /**
     * The Sources row of the details dialog, the directory path shortened on the left so its
     * end stays visible. The path is written in light blue when its clone is on disk, in gray
     * with a note otherwise.
     */
    private RichTextElement sourcesField(Task task, int width) {
        var directory = backend.sources(taskPlugins.get(task));
        // A missing directory is shown in gray with a note that it is not cloned yet.
        boolean cloned = Files.isDirectory(directory);
        var suffix = cloned ? "" : " (not cloned yet)";
        // Leaves room for the 8-column "Sources" label and the suffix. At width 82 with the "(not
        // cloned yet)" suffix of 17 characters, the path gets 57 columns.
        var value = shortenLeft(directory.toString(), width - 8 - suffix.length());
        return Toolkit.richText(Text.from(Line.from(
                        Span.styled("%-8s".formatted("Sources"), Style.EMPTY.fg(Color.GRAY)),
                        Span.styled(value, Style.EMPTY.fg(cloned ? LIGHT_BLUE : Color.GRAY)),
                        Span.styled(suffix, Style.EMPTY.fg(Color.DARK_GRAY)))))
                .length(1);
    }

    /** Keeps the end of the value and replaces its beginning with an ellipsis when too wide. */
    static String shortenLeft(String value, int width) {
        if (value.length() <= width) {
            return value;
        }
        // Keeps width - 1 characters of the end, plus the ellipsis. "abcdefgh" at width 5 gives
        // "…efgh". At a width of 0 or less the result is still the single ellipsis.
        return "…" + value.substring(value.length() - Math.max(width - 1, 0));
    }

    /** Writes the plugin sources path on the clipboard. */
    private void copySourcesPath(Task task) {
        var plugin = taskPlugins.get(task);
        if (plugin == null) {
            notify("This task has no plugin sources", Color.GRAY);
            return;
        }
        var directory = backend.sources(plugin).toString();
        try {
            var via = clipboard.copy(directory);
            notify("Copied %s to the clipboard (%s)".formatted(directory, via), Color.GREEN);
        } catch (IOException e) {
            notify("Cannot copy the path: " + e.getMessage(), Color.RED);
        }
    }

    /** A labelled row of the details dialog. */
    private static RichTextElement detailField(String label, String value, Color color) {
        return Toolkit.richText(Text.from(Line.from(
                        Span.styled("%-8s".formatted(label), Style.EMPTY.fg(Color.GRAY)),
                        Span.styled(value, Style.EMPTY.fg(color)))))
                .length(1);
    }

    /** The description of a recipe from the loaded configuration, empty when unknown. */
    private String recipeDescription(String recipe) {
        return recipes().stream()
                .filter(candidate -> candidate.name().equals(recipe))
                .map(RecipeInfo::description)
                .findFirst()
                .orElse("");
    }

    /** How many lines the text wraps on when its words are packed in lines of `width`. */
    static int wrappedLines(String text, int width) {
        // Counts greedily, as word wrapping does. With width 5, "aaa bbbb" needs 2 lines. A single
        // 12-character word needs 3 lines, split 5, 5 and 2 by the inner loop. An empty or blank
        // text still counts as 1 line.
        int lines = 1;
        int used = 0;
        for (var word : text.strip().split("\\s+")) {
            int length = word.length();
            // Only breaks before a word when the line already holds one, so a first word never
            // opens an empty line. The 1 is the space between two words.
            if (used > 0 && used + 1 + length > width) {
                lines++;
                used = 0;
            }
            used += (used > 0 ? 1 : 0) + length;
            // A word longer than the width spills over whole lines. The remainder stays as the
            // used part of the last one.
            while (used > width) {
                lines++;
                used -= width;
            }
        }
        return lines;
    }

    /** Opens the details dialog of the selected task. */
    private void openDetails(Task task) {
        detailsTask = task;
        focusBeforeDetails = focusedId();
        focus(TASK_DETAILS);
    }

    private void closeDetails() {
        detailsTask = null;
        focus(focusBeforeDetails == null ? TASKS : focusBeforeDetails);
        focusBeforeDetails = null;
    }

    private EventResult onTaskDetailsKey(KeyEvent event) {
        if (event.isCancel() || event.isConfirm() || event.isChar('q')) {
            closeDetails();
        } else if (event.isChar('r')) {
            // Keeps the task before closeDetails clears detailsTask.
            var task = detailsTask;
            closeDetails();
            runForReal(task);
        } else if (event.isChar('R')) {
            if (detailsTask.status().isDone()) {
                // Same reason as above: closeDetails clears the field that restart needs.
                var task = detailsTask;
                closeDetails();
                restart(task);
            }
        } else if (event.isChar('o')) {
            openLastLink();
        } else if (event.isChar('y')) {
            copyLogs();
        } else if (event.isChar('p')) {
            copySourcesPath(detailsTask);
        }
        return EventResult.HANDLED;
    }

    /**
     * The dialog of a recipe apply, asking for the plugins and the dry-run option, checked by
     * default. The dialog is drawn in blue for a dry-run and turns red when unchecked, to warn
     * about a real run.
     */
    private Element applyDialog() {
        applyCompletion.refresh();
        // Blue marks a dry-run and red a real run that pushes.
        var accent = applyDryRun ? SKY : JENKINS_RED;
        boolean checkboxFocused = APPLY_DRY_RUN.equals(focusedId());
        // The label " [x] Dry-run " is 13 columns, the width given to the checkbox below.
        TextElement checkbox = Toolkit.text((applyDryRun ? " [x]" : " [ ]") + " Dry-run ")
                .fg(checkboxFocused ? Color.BLACK : accent)
                .bold();
        if (checkboxFocused) {
            checkbox = checkbox.bg(accent);
        }
        var effect =
                applyDryRun
                        ? "Applies the recipe locally, nothing is pushed."
                        : "Forks each repository, pushes a branch and opens %s on GitHub."
                                .formatted(backend.draft() ? "a draft pull request" : "a pull request");
        return Toolkit.dialog(
                        " Apply " + applyRecipe.name() + " ",
                        Toolkit.text(applyRecipe.description())
                                .fg(Color.GRAY)
                                .overflow(Overflow.WRAP_WORD)
                                .length(2),
                        clickTarget(
                                APPLY_PLUGINS,
                                Toolkit.textInput(applyPlugins)
                                        .id(APPLY_PLUGINS)
                                        .title(" Plugins ")
                                        .placeholder("names, @folder or @plugins.txt")
                                        .rounded()
                                        .borderColor(Color.DARK_GRAY)
                                        .focusedBorderColor(accent)
                                        .onSubmit(this::submitApply)
                                        .onKeyEvent(this::onApplyPluginsKey)
                                        .length(3)),
                        applyCompletion.render(),
                        Toolkit.row(
                                        clickTarget(
                                                APPLY_DRY_RUN,
                                                checkbox.id(APPLY_DRY_RUN)
                                                        .focusable()
                                                        .onKeyEvent(this::onDryRunKey)
                                                        .length(13)),
                                Toolkit.text(" " + effect)
                                        .fg(applyDryRun ? Color.GRAY : JENKINS_RED)
                                        .fill())
                                .length(1),
                        Toolkit.spacer(1),
                        Toolkit.row(
                                        keyHint("enter", applyDryRun ? "dry-run" : "run"),
                                        keyHint("tab", "next field"),
                                        keyHint("space", "toggle dry-run"),
                                        keyHint("esc", "cancel"),
                                        Toolkit.spacer())
                                .length(1))
                .rounded()
                .borderColor(accent)
                .width(86)
                .length(11 + applyCompletion.height());
    }

    private StyledElement<?> actionsPane() {
        var rows = actions.stream()
                .map(action -> Row.from(Cell.from(action.label()), Cell.from(action.alias())
                        .style(Style.EMPTY.fg(Color.DARK_GRAY))))
                .toList();
        return clickTarget(
                ACTIONS,
                actionsTable.render(
                        " Actions ",
                        borderColor(ACTIONS),
                        null,
                        rows,
                        Constraint.fill(),
                        Constraint.length(3)));
    }

    /** The pane of the fetch-metadata action, a text field with the plugin name, path, folder or file list. */
    private Element fetchMetadataPane() {
        pluginCompletion.refresh();
        return clickTarget(
                PLUGIN,
                Toolkit.panel(
                                " " + Action.FETCH_METADATA.label() + " ",
                                Toolkit.text(Action.FETCH_METADATA.description())
                                        .fg(Color.GRAY)
                                        .length(1),
                                Toolkit.spacer(1),
                                Toolkit.textInput(pluginInput)
                                        .id(PLUGIN)
                                        .title(" Plugin name or path ")
                                        .placeholder("e.g. login-theme, @./my-plugin or @plugins.txt")
                                        .rounded()
                                        .borderColor(Color.DARK_GRAY)
                                        .focusedBorderColor(ACCENT)
                                        .onSubmit(this::submitPluginInput)
                                        .onKeyEvent(pluginCompletion::onKey)
                                        .length(3),
                                pluginCompletion.render(),
                                Toolkit.row(
                                                keyHint("enter", "adds a task to the queue"),
                                                Toolkit.spacer())
                                        .length(1))
                        .rounded()
                        .borderColor(borderColor(PLUGIN))
                        .fill());
    }

    /** The pane of the recipes action, the recipes table with its filter filled by the global prompt. */
    private Element recipesPane() {
        var recipes = recipes();
        // While the filter prompt is open, the typed text filters on every frame. The saved filter
        // takes over once it is closed.
        var query = (prompt == Prompt.FILTER ? promptInput.text() : filter).strip().toLowerCase(Locale.ROOT);
        var shown = recipes.stream()
                .filter(recipe -> query.isEmpty()
                        || recipe.name().toLowerCase(Locale.ROOT).contains(query)
                        || recipe.description().toLowerCase(Locale.ROOT).contains(query))
                .toList();
        shownRecipes = shown;
        // The name column fits the longest shown name, up to 48 columns. It is 10 columns when
        // nothing is shown.
        int nameWidth =
                Math.min(48, shown.stream().mapToInt(r -> r.name().length()).max().orElse(10));
        var rows = shown.stream()
                .map(recipe -> Row.from(
                        Cell.from(recipe.name()).style(Style.EMPTY.fg(Color.WHITE)),
                        Cell.from(recipe.description()).style(Style.EMPTY.fg(Color.GRAY))))
                .toList();
        var title = " Recipes%s · %d/%d ".formatted(
                query.isEmpty() ? "" : " · filter: " + query,
                shown.size(),
                recipes.size());
        return clickTarget(
                RECIPES,
                recipesTable
                        .render(
                                title,
                                borderColor(RECIPES),
                                new String[] {"NAME", "DESCRIPTION"},
                                rows,
                                Constraint.length(nameWidth),
                                Constraint.fill())
                        .fill());
    }

    /** The pane of the doctor action, the last checks run on the configuration and the environment. */
    private Element doctorPane() {
        // The pane starts the first check on its own, so the pane is filled even when opened
        // without openAction.
        if (doctorChecks == null) {
            refreshDoctor();
        }
        var checks = doctorChecks == null ? List.<DoctorCheck>of() : doctorChecks;
        var rows = new ArrayList<Row>();
        if (doctorChecks == null) {
            rows.add(Row.from(
                    Cell.from("Validating the configuration and looking for installed JDKs…")
                            .style(Style.EMPTY.fg(Color.GRAY)),
                    Cell.from("")));
        }
        String section = null;
        for (var check : checks) {
            // A header row is added each time the section changes. Checks of the same section must
            // come next to each other, or their section is printed again.
            if (!check.section().equals(section)) {
                section = check.section();
                rows.add(Row.from(
                        Cell.from(section).style(Style.EMPTY.fg(LIGHT_BLUE).bold()), Cell.from("")));
            }
            rows.add(Row.from(
                    Cell.from(doctorSymbol(check.level()) + " " + check.name())
                            .style(Style.EMPTY.fg(doctorColor(check.level()))),
                    Cell.from(check.value()).style(Style.EMPTY.fg(Color.WHITE))));
        }
        return clickTarget(
                DOCTOR,
                doctorTable
                        .render(
                                doctorTitle(checks),
                                borderColor(DOCTOR),
                                null,
                                rows,
                                Constraint.length(24),
                                Constraint.fill())
                        .fill());
    }

    /** The title of the doctor pane, with the error and warning counts once the checks are finished. */
    private String doctorTitle(List<DoctorCheck> checks) {
        if (doctorChecks == null || doctorRunning) {
            return " Doctor · checking… ";
        }
        long errors = checks.stream()
                .filter(check -> check.level() == DoctorCheck.Level.ERROR)
                .count();
        long warnings = checks.stream()
                .filter(check -> check.level() == DoctorCheck.Level.WARNING)
                .count();
        var issues = (errors == 0 && warnings == 0)
                ? "all good"
                : "%d error%s · %d warning%s"
                        .formatted(
                                errors,
                                errors == 1 ? "" : "s",
                                warnings,
                                warnings == 1 ? "" : "s");
        return " Doctor · %s · checked at %tT "
                .formatted(issues, doctorCheckedAt.toEpochMilli());
    }

    private static String doctorSymbol(DoctorCheck.Level level) {
        return switch (level) {
            case OK -> "✓";
            case INFO -> "·";
            case WARNING -> "!";
            case ERROR -> "✗";
        };
    }

    private static Color doctorColor(DoctorCheck.Level level) {
        return switch (level) {
            case OK -> Color.GREEN;
            case INFO -> Color.GRAY;
            case WARNING -> Color.YELLOW;
            case ERROR -> Color.RED;
        };
    }

    private StyledElement<?> tasksPane() {
        var tasks = queue.tasks();
        var rows = tasks.stream().map(InteractiveApp::taskRow).toList();
        return clickTarget(
                TASKS,
                tasksTable.render(
                        " Tasks · %d ".formatted(tasks.size()),
                        borderColor(TASKS),
                        new String[] {"ID", "", "NAME", "TIME"},
                        rows,
                        Constraint.length(4),
                        Constraint.length(1),
                        Constraint.fill(),
                        Constraint.length(6)));
    }

    private Element logsPane() {
        var task = selectedTask();
        var lines = shownLogs();
        var search = activeSearch();
        // Both lists carry the LOGS id, so focus, clicks and the focused border work whichever one
        // is shown. The plain list sticks to the bottom while it follows the logs. The search list
        // scrolls to keep its selected match in view.
        var list = search.isEmpty() ? logsList : searchList;
        // A task still waiting in the queue, with nothing logged, shows why it waits instead of an
        // empty pane.
        if (task != null && !task.hasStarted() && lines.isEmpty()) {
            // Names the running task that the queued one waits for.
            var reason = queue.running()
                    .map(running -> "Queued, starts after #%d %s".formatted(running.id(), running.name()))
                    .orElse("Queued");
            list.elements(Toolkit.text(reason).fg(Color.GRAY));
        } else {
            logLines.clear();
            for (var line : lines) {
                logLines.add(Map.entry(line, logLine(line, search)));
            }
            list.elements(
                    logLines.stream().map(Map.Entry::getValue).toArray(StyledElement[]::new));
        }
        var title = task == null
                ? " Logs "
                : " Logs · #%d %s ".formatted(task.id(), task.name());
        if (!search.isEmpty()) {
            // searchPosition also moves the search selection. Calling it while building the title
            // keeps the highlighted line and the shown position in step.
            title += "· search \"%s\" %s ".formatted(search, searchPosition(task, lines, search));
        }
        var clearLabel = " ✕ clear logs (x) ";
        var copyLabel = " ⧉ copy logs (y) ";
        var actions = Toolkit.row(
                Toolkit.spacer(),
                clickTarget(
                        CLEAR_LOGS,
                        Toolkit.text(clearLabel)
                                .fg(Color.WHITE)
                                .bg(KEY_BLUE)
                                .bold()
                                .length(clearLabel.length())),
                Toolkit.text(" ").length(1),
                clickTarget(
                        COPY_LOGS,
                        Toolkit.text(copyLabel)
                                .fg(Color.WHITE)
                                .bg(KEY_BLUE)
                                .bold()
                                .length(copyLabel.length())))
                .length(1);
        return clickTarget(
                LOGS,
                Toolkit.panel(title, actions, list.fill())
                        .rounded()
                        .borderColor(borderColor(LOGS))
                        .fill());
    }

    /**
     * The active log search, from the <code>search</code> command and its pattern. While the
     * command is being typed, its pattern highlights and counts on the spot, without waiting
     * for the Enter that saves it.
     */
    private String activeSearch() {
        if (prompt == Prompt.COMMAND) {
            // Splits into the command word and the rest, so "search foo bar" searches for "foo
            // bar", spaces included.
            var words = promptInput.text().stripLeading().split("\\s+", 2);
            if (words.length == 2 && !words[1].isBlank() && isSearchCommand(words[0])) {
                return words[1];
            }
        }
        return logSearch;
    }

    /** Whether a command is the log <code>search</code>, the abbreviation included. */
    private static boolean isSearchCommand(String word) {
        return CommandCompleter.find(word)
                .filter(command -> command.name().equals("search"))
                .isPresent();
    }

    /** Runs a log search and follows it, from the <code>search</code> command or the <kbd>/</kbd> prompt. */
    private void searchLogs(String pattern) {
        // A blank pattern clears the search and goes back to the plain, following list.
        logSearch = pattern.isBlank() ? "" : pattern;
        // The next render selects the first match of the new search.
        searchJump = true;
        focus(LOGS);
        if (!logSearch.isEmpty() && LogSearch.matchingLines(shownLogs(), logSearch).isEmpty()) {
            notify("No match for " + logSearch, Color.GRAY);
        }
    }

    /** The number of the selection among the matches, and how many lines match the search. */
    private String searchPosition(Task task, List<String> lines, String search) {
        var matches = LogSearch.matchingLines(lines, search);
        // A newly selected task jumps to its first match.
        if (task != searchTask) {
            searchTask = task;
            searchJump = true;
        }
        // While the search is being typed, the selection follows the first match instead of
        // the line number left over from the previous search.
        boolean typing = prompt == Prompt.COMMAND && !search.equals(logSearch);
        if ((searchJump || typing) && !matches.isEmpty()) {
            searchList.selected(matches.getFirst());
            searchJump = false;
        }
        if (matches.isEmpty()) {
            return "no match";
        }
        // The index is -1 when the selection was moved off a matching line. The title then shows
        // only the match count, such as "4 matches", instead of "2/4".
        int position = matches.indexOf(searchList.selected());
        return position < 0 ? "%d matches".formatted(matches.size()) : "%d/%d".formatted(position + 1, matches.size());
    }

    /** Jumps to the next or previous matching line of the search. */
    private void jumpToMatch(boolean forward) {
        var matches = LogSearch.matchingLines(shownLogs(), logSearch);
        int current = searchList.selected();
        int target = forward ? LogSearch.next(matches, current) : LogSearch.previous(matches, current);
        // A negative target means no line matches.
        if (target < 0) {
            notify("No match for " + logSearch, Color.GRAY);
            return;
        }
        // A forward target at or before the current line means the search went round to the first
        // match, and the reverse holds going backwards. The user is told so.
        if (forward ? target <= current : target >= current) {
            notify(forward ? "Search wrapped to the top" : "Search wrapped to the bottom", Color.GRAY);
        }
        searchList.selected(target);
    }

    /** The logs of the selected task, or the global ones when no task exists. */
    private List<String> shownLogs() {
        var task = selectedTask();
        return task == null ? queue.globalLogs().snapshot() : task.logs().snapshot();
    }

    /** Copies the shown logs on the local clipboard, the global ones when no task exists. */
    private void copyLogs() {
        var lines = shownLogs();
        if (lines.isEmpty()) {
            notify("No logs to copy", Color.GRAY);
            return;
        }
        try {
            // Ends with a line separator, so the pasted logs end on a complete line.
            var via = clipboard.copy(String.join(System.lineSeparator(), lines) + System.lineSeparator());
            notify("Copied %d log lines to the clipboard (%s)".formatted(lines.size(), via), Color.GREEN);
        } catch (IOException e) {
            notify("Cannot copy the logs: " + e.getMessage(), Color.RED);
        }
    }

    /** Clears the shown logs, the ones of the task or the global ones. */
    private void clearLogs() {
        var size = shownLogs().size();
        if (size == 0) {
            notify("No logs to clear", Color.GRAY);
            return;
        }
        var task = selectedTask();
        (task == null ? queue.globalLogs() : task.logs()).clear();
        notify("Cleared %d log lines".formatted(size), Color.GREEN);
    }

    private Element statusLine(Action selected) {
        var focusedId = focusedId();
        var location = " " + selected.label();
        if (focusedId != null
                && !focusedId.equals(ACTIONS)
                && !focusedId.equals(PLUGIN)
                && !focusedId.equals(RECIPES)
                && !focusedId.equals(DOCTOR)) {
            location +=
                    " › "
                            + switch (focusedId) {
                                // Shows the prompt mode, "command" or "filter".
                                case PROMPT -> prompt.name().toLowerCase(Locale.ROOT).replace('_', '-');
                                // These fields exist only while the apply dialog is open, so
                                // applyRecipe is set here.
                                case APPLY_PLUGINS, APPLY_DRY_RUN -> "apply " + applyRecipe.name();
                                default -> focusedId;
                            };
        }
        // flashUntil starts at Instant.MIN, so nothing shows before the first notification. A
        // message disappears 6 seconds after it was set.
        var showFlash = flash != null && Instant.now().isBefore(flashUntil);
        var hint = Toolkit.text(showFlash ? flash + " " : "")
                .fg(showFlash ? flashColor : Color.GRAY)
                .right()
                .fill();
        return Toolkit.row(
                        Toolkit.text(location)
                                .fg(SKY)
                                .bold()
                                .length(location.length()),
                        hint)
                .length(1);
    }

    /** The key hints at the bottom of the screen, each action rendered only when available. */
    private Element keyBar() {
        var bands = new ArrayList<Element>();
        for (var band : hints()) {
            // The global band runs on a blue band, the band of the focused pane stays dark.
            boolean onBlue = !bands.isEmpty();
            var keys = new ArrayList<Element>();
            if (onBlue) {
                // The leading navy blank keeps the first chip off the screen edge.
                keys.add(Toolkit.text(" ").bg(NAVY).length(1));
            }
            for (var hint : band) {
                keys.add(keyHint(hint[0], hint[1], onBlue));
            }
            // A highlighted band always reaches the edge of the screen, padded to fill its row.
            keys.add(onBlue ? Toolkit.text("").bg(NAVY).fill() : Toolkit.spacer());
            bands.add(Toolkit.row(keys.toArray(Element[]::new)).length(1));
        }
        return Toolkit.column(bands.toArray(Element[]::new)).length(bands.size());
    }

    private static Row taskRow(Task task) {
        return Row.from(
                        "#" + task.id(),
                        statusIcon(task),
                        task.name(),
                        elapsed(task))
                .style(Style.EMPTY.fg(statusColor(task.status())));
    }

    /** The running time of a task, <code>-</code> while it waited in the queue. */
    private static String elapsed(Task task) {
        var time = task.elapsed();
        if (!task.hasStarted()) {
            return "-";
        }
        if (time.toMinutes() > 0) {
            // From a minute on, the seconds are padded. 125 seconds reads "2m05s" and 42 seconds
            // reads "42s".
            return "%dm%02ds".formatted(time.toMinutes(), time.toSecondsPart());
        }
        return "%ds".formatted(time.toSeconds());
    }

    private static String statusLabel(Task task) {
        return statusIcon(task) + " "
                + switch (task.status()) {
                    case QUEUED -> "queued";
                    case RUNNING -> "running";
                    case CANCELLING -> "stopping";
                    case SUCCEEDED -> "done";
                    case FAILED -> "failed";
                    // A cancelled task that had started was stopped. One that had not started was
                    // skipped from the queue.
                    case CANCELLED -> task.hasStarted() ? "stopped" : "skipped";
                };
    }

    private static String statusIcon(Task task) {
        return switch (task.status()) {
            case QUEUED -> "…";
            case RUNNING, CANCELLING -> "⟳";
            case SUCCEEDED -> "✓";
            case FAILED -> "✗";
            case CANCELLED -> task.hasStarted() ? "■" : "-";
        };
    }

    private static Color statusColor(TaskStatus status) {
        return switch (status) {
            case QUEUED -> SKY;
            case RUNNING, CANCELLING -> Color.YELLOW;
            case SUCCEEDED -> Color.GREEN;
            case FAILED -> Color.RED;
            case CANCELLED -> Color.DARK_GRAY;
        };
    }

    /** Styles a log line, colouring the levels of logback, java.util.logging and Maven. */
    private static StyledElement<?> logLine(String line, String search) {
        var style = Style.EMPTY;
        // Only the start of the line is checked. A level further in the line is not coloured.
        if (line.startsWith("ERROR") || line.startsWith("SEVERE") || line.startsWith("[ERROR]")) {
            style = style.fg(Color.RED);
        } else if (line.startsWith("WARN") || line.startsWith("[WARNING]")) {
            style = style.fg(Color.YELLOW);
        }
        var links = Links.find(line);
        var matches = LogSearch.find(line, search);
        if (links.isEmpty() && matches.isEmpty()) {
            return Toolkit.text(line).style(style);
        }
        // Layer the styles on top of the level colour, each character carrying the last of
        // them, the links underlined then the search matches on orange.
        var styles = new Style[line.length()];
        Arrays.fill(styles, style);
        for (var link : links) {
            // The fill bounds take the end as exclusive, as Arrays.fill does, so the link end must
            // be exclusive too.
            Arrays.fill(styles, link.start(), link.end(), LINK_STYLE);
        }
        for (var match : matches) {
            Arrays.fill(styles, match.start(), match.end(), MATCH_STYLE);
        }
        var spans = new ArrayList<Span>();
        int runStart = 0;
        // Cuts the line into runs of equal style, one span per run. The loop goes up to the length
        // so the last run is flushed too. For example, "see x" with a match on "x" gives the span
        // "see " in the level style, then "x" in the match style.
        for (int i = 1; i <= line.length(); i++) {
            if (i == line.length() || !styles[i].equals(styles[runStart])) {
                spans.add(Span.styled(line.substring(runStart, i), styles[runStart]));
                runStart = i;
            }
        }
        return Toolkit.richText(Text.from(Line.from(spans)));
    }

    /** Opens the link under a click on the logs pane, when it sits on one. */
    private void openLinkAt(int x, int y) {
        for (var entry : logLines) {
            var area = entry.getValue().renderedArea();
            if (area == null || !area.contains(x, y)) {
                continue;
            }
            // The column is relative to the line's rendered area, which is the offset that
            // Links.find uses inside the line text. Once the clicked line is found the search
            // stops, whether or not a link sits under the click.
            int column = x - area.left();
            Links.find(entry.getKey()).stream()
                    .filter(link -> link.contains(column))
                    .findFirst()
                    .ifPresent(link -> openLink(link.url()));
            return;
        }
    }

    /** Opens a link with the browser, or reports why it cannot. */
    private void openLink(String url) {
        try {
            notify("Opening %s with %s".formatted(url, browser.open(url)), SKY);
        } catch (IOException e) {
            notify("Cannot open the link: " + e.getMessage(), Color.RED);
        }
    }

    /** Opens the last link in the shown logs, reports when there is none. */
    private void openLastLink() {
        var url = Links.last(shownLogs());
        if (url == null) {
            notify("No link in these logs", Color.GRAY);
        } else {
            openLink(url);
        }
    }

    private EventResult onGlobalEvent(Event event) {
        // Pastes are handled before the dialog checks, so they always reach the focused text
        // field.
        if (event instanceof PasteEvent paste) {
            return onPaste(paste);
        }
        // The quit confirmation takes every key.
        if (confirmQuit) {
            // Consumes every other event while the confirmation is open, so no pane reacts behind
            // it.
            return EventResult.HANDLED;
        }
        // The dialog takes every key, even <q>, only ctrl-c quits from it.
        if (detailsTask != null) {
            // Ctrl-c remains the only way out while the details dialog is open.
            if (event instanceof KeyEvent key && key.isCtrlC()) {
                requestQuit();
            }
            return EventResult.HANDLED;
        }
        // The q key quits only outside the apply dialog. Ctrl-c quits from anywhere.
        if (event instanceof KeyEvent key && (key.isCtrlC() || (key.isQuit() && applyRecipe == null))) {
            requestQuit();
            return EventResult.HANDLED;
        }
        if (applyRecipe != null) {
            return onDialogEvent(event);
        }
        if (event instanceof MouseEvent mouse && mouse.isPress() && mouse.isLeftButton()) {
            return onClick(mouse);
        }
        if (event instanceof KeyEvent key) {
            if (key.isCancel()) {
                if (PROMPT.equals(focusedId())) {
                    closePrompt();
                } else if (RECIPES.equals(focusedId()) && !filter.isEmpty()) {
                    filter = "";
                } else if (LOGS.equals(focusedId()) && !logSearch.isEmpty()) {
                    logSearch = "";
                } else {
                    // Esc first closes the prompt, then clears the recipes filter or the log
                    // search, and otherwise goes back to the actions.
                    focus(ACTIONS);
                }
                return EventResult.HANDLED;
            }
            if (key.isChar('v')) {
                toggleTextSelection();
                return EventResult.HANDLED;
            }
            if (key.isChar('y')) {
                copyLogs();
                return EventResult.HANDLED;
            }
            if (key.isChar('x')) {
                clearLogs();
                return EventResult.HANDLED;
            }
            // The o key opens a link only where logs are shown or selected.
            if (key.isChar('o') && (LOGS.equals(focusedId()) || TASKS.equals(focusedId()))) {
                openLastLink();
                return EventResult.HANDLED;
            }
            if (key.isChar(':')) {
                openPrompt(Prompt.COMMAND, "");
                return EventResult.HANDLED;
            }
            // The n and N keys move between matches only while a search is saved, leaving them
            // free otherwise.
            if (LOGS.equals(focusedId()) && !logSearch.isEmpty() && (key.isChar('n') || key.isChar('N'))) {
                jumpToMatch(key.isChar('n'));
                return EventResult.HANDLED;
            }
            if (key.isChar('/') && LOGS.equals(focusedId())) {
                // In the logs, "/" opens the command prompt with the current search, so the user
                // edits the pattern in place and sees its matches live.
                openPrompt(Prompt.COMMAND, "search " + logSearch);
                return EventResult.HANDLED;
            }
            if (key.isChar('/')) {
                // The filter applies to the recipes pane. The recipes action is selected, and it
                // is set as the focus to return to, so closing the prompt lands on the filtered
                // recipes.
                actionsTable.select(actions.indexOf(Action.RECIPES));
                focusBeforePrompt = RECIPES;
                openPrompt(Prompt.FILTER, filter);
                return EventResult.HANDLED;
            }
            return EventResult.UNHANDLED;
        }
        return EventResult.UNHANDLED;
    }

    /**
     * Pastes the whole text into the focused text field as one edit, on a single line: the line
     * breaks and the blanks around them become one space, and the text is stripped.
     */
    private EventResult onPaste(PasteEvent paste) {
        TextInputState target =
                switch (focusedId() == null ? "" : focusedId()) {
                    case PLUGIN -> pluginInput;
                    case PROMPT -> promptInput;
                    case APPLY_PLUGINS -> applyPlugins;
                    default -> null;
                };
        if (target == null) {
            return EventResult.UNHANDLED;
        }
        // Strips the ends, then joins the lines with single spaces. "a\n  b\r\nc  " becomes "a b
        // c".
        target.insert(paste.text().strip().replaceAll("\\s*\\R\\s*", " "));
        return EventResult.HANDLED;
    }

    /** Toggles the mouse capture, so the terminal can select the text with the mouse. */
    private void toggleTextSelection() {
        try {
            if (selectingText) {
                runner().tuiRunner().backend().enableMouseCapture();
                notify("Mouse captured again", SKY);
            } else {
                runner().tuiRunner().backend().disableMouseCapture();
                notify("Select text with the mouse to copy it, press v when done", SKY);
            }
            runner().tuiRunner().backend().flush();
            // Flipped only after the backend accepted the change and flushed. On an IOException
            // the flag keeps the real capture state.
            selectingText = !selectingText;
        } catch (IOException e) {
            notify("Cannot change mouse capture: " + e.getMessage(), Color.RED);
        }
    }

    private EventResult onActionsKey(KeyEvent event) {
        if (event.isRight() || event.isConfirm()) {
            openAction(actions.get(actionsTable.selected()));
            return EventResult.HANDLED;
        }
        return EventResult.UNHANDLED;
    }

    private EventResult onRecipesKey(KeyEvent event) {
        var recipe = selectedRecipe();
        if (recipe == null) {
            return EventResult.UNHANDLED;
        }
        if (event.isConfirm()) {
            openApply(recipe, lastPlugins, true);
            return EventResult.HANDLED;
        }
        return EventResult.UNHANDLED;
    }

    /**
     * The events of the modal apply dialog. Clicks focus its fields, <kbd>esc</kbd> closes it
     * and the other keys are swallowed.
     */
    private EventResult onDialogEvent(Event event) {
        if (event instanceof MouseEvent mouse && mouse.isPress() && mouse.isLeftButton()) {
            for (var target : clickTargets) {
                var area = target.getValue().renderedArea();
                // Only the two fields of the dialog react to clicks. A click on the checkbox also
                // toggles it.
                if ((target.getKey().equals(APPLY_PLUGINS) || target.getKey().equals(APPLY_DRY_RUN))
                        && area != null
                        && area.contains(mouse.x(), mouse.y())) {
                    if (target.getKey().equals(APPLY_DRY_RUN)) {
                        applyDryRun = !applyDryRun;
                    }
                    focus(target.getKey());
                }
            }
            return EventResult.HANDLED;
        }
        if (event instanceof KeyEvent key) {
            if (key.isCancel()) {
                closeApply();
            }
            return EventResult.HANDLED;
        }
        return EventResult.UNHANDLED;
    }

    private EventResult onApplyPluginsKey(KeyEvent event) {
        if (applyCompletion.onKey(event).isHandled()) {
            return EventResult.HANDLED;
        }
        // Tab and shift-tab both move to the other field, so the focus stays inside the dialog.
        if (event.isFocusNext() || event.isFocusPrevious()) {
            focus(APPLY_DRY_RUN);
            return EventResult.HANDLED;
        }
        return EventResult.UNHANDLED;
    }

    private EventResult onDryRunKey(KeyEvent event) {
        if (event.isChar(' ') || event.isSelect()) {
            applyDryRun = !applyDryRun;
        } else if (event.isConfirm()) {
            submitApply();
        } else if (event.isFocusNext() || event.isFocusPrevious()) {
            focus(APPLY_PLUGINS);
        } else {
            return EventResult.UNHANDLED;
        }
        return EventResult.HANDLED;
    }

    private EventResult onDoctorKey(KeyEvent event) {
        if (event.isChar('r')) {
            refreshDoctor();
            return EventResult.HANDLED;
        }
        return EventResult.UNHANDLED;
    }

    private EventResult onTasksKey(KeyEvent event) {
        var task = selectedTask();
        if (event.isChar('c')) {
            notify("Cleared %d finished tasks".formatted(queue.clearFinished()), Color.GREEN);
            return EventResult.HANDLED;
        }
        if (task == null) {
            return EventResult.UNHANDLED;
        }
        if (event.isConfirm()) {
            openDetails(task);
        } else if (event.isChar('r')) {
            runForReal(task);
        } else if (event.isChar('R')) {
            restart(task);
        } else if (event.isChar('s')) {
            // The status after cancel tells a running task that is stopping from a queued one that
            // was skipped.
            if (queue.cancel(task)) {
                notify(
                        task.status() == TaskStatus.CANCELLING
                                ? "Stopping #%d, it ends once the current step is done".formatted(task.id())
                                : "Skipped #%d".formatted(task.id()),
                        Color.YELLOW);
            } else {
                notify("#%d is already finished".formatted(task.id()), Color.GRAY);
            }
        } else if (event.isChar('d') || event.isDeleteForward()) {
            // remove refuses a running task, and the message tells the user to stop it first.
            if (queue.remove(task)) {
                notify("Deleted #%d".formatted(task.id()), Color.GREEN);
            } else {
                notify(
                        "#%d is running, press <s> to stop it first".formatted(task.id()),
                        Color.RED);
            }
        } else {
            // The && binds tighter than ||. This reads as K, or shift with up.
            boolean earlier = event.isChar('K') || event.isUp() && event.hasShift();
            boolean later = event.isChar('J') || event.isDown() && event.hasShift();
            if (!earlier && !later) {
                return EventResult.UNHANDLED;
            }
            // move succeeds only for queued tasks. The task is selected again at its new index so
            // the selection follows it.
            if (queue.move(task, earlier ? -1 : 1)) {
                tasksTable.select(queue.tasks().indexOf(task));
            } else {
                notify("Only queued tasks can be reordered", Color.GRAY);
            }
        }
        return EventResult.HANDLED;
    }

    private void openAction(Action action) {
        actionsTable.select(actions.indexOf(action));
        focus(
                switch (action) {
                    case FETCH_METADATA -> PLUGIN;
                    case RECIPES -> RECIPES;
                    case DOCTOR -> DOCTOR;
                });
        if (action == Action.DOCTOR) {
            refreshDoctor();
        }
    }

    /** Runs the checks of the doctor action in background, ignored while one already runs. */
    private void refreshDoctor() {
        // The first render of the doctor pane and a click on it both call this. The flag keeps
        // every later frame from starting another thread while one runs.
        if (doctorRunning) {
            return;
        }
        doctorRunning = true;
        // Runs the checks off the render thread, in a daemon thread, so a slow check cannot freeze
        // the screen or hold the JVM at exit.
        Thread.ofPlatform().daemon().name("doctor").start(() -> {
            List<DoctorCheck> checks;
            try {
                // Takes an unmodifiable copy, so the render iterates a list that the backend can
                // no longer change.
                checks = List.copyOf(backend.doctor());
            } catch (RuntimeException e) {
                // A failing backend still ends the check, with a single error row. Without it
                // doctorRunning would stay true and no check could run again. String.valueOf turns
                // a null message into "null" instead of failing.
                checks = List.of(DoctorCheck.error("Doctor", "Checks failed", String.valueOf(e.getMessage())));
            }
            // The time is written before the checks, and the running flag is cleared last. A
            // render that sees finished checks, through these volatile fields, therefore always
            // finds the time set for the title.
            doctorCheckedAt = Instant.now();
            doctorChecks = checks;
            doctorRunning = false;
        });
    }

    /**
     * The cursor goes to the end of the prefilled plugins so more can be typed after them.
     */
    private void openApply(RecipeInfo recipe, String plugins, boolean dryRun) {
        applyRecipe = recipe;
        applyDryRun = dryRun;
        applyPlugins.setText(plugins);
        applyPlugins.moveCursorToEnd();
        focusBeforeDialog = focusedId();
        focus(APPLY_PLUGINS);
    }

    private void closeApply() {
        applyRecipe = null;
        // Without a saved focus, closing goes back to the recipes.
        focus(focusBeforeDialog == null ? RECIPES : focusBeforeDialog);
        focusBeforeDialog = null;
    }

    private void submitApply() {
        // An open completion list takes the enter as a pick. The apply runs on the next enter.
        if (applyCompletion.acceptOnEnter()) {
            return;
        }
        var plugins = resolvePlugins(applyPlugins.text());
        if (plugins == null) {
            return;
        }
        if (plugins.isEmpty()) {
            notify("At least one plugin name or path is required", Color.RED);
            return;
        }
        // Saved only once the plugins resolve to at least one. The next apply dialog is prefilled
        // with it.
        lastPlugins = applyPlugins.text().strip();
        // Both values are read before closeApply, which clears applyRecipe.
        var recipe = applyRecipe;
        var dryRun = applyDryRun;
        closeApply();
        queueRecipe(recipe.name(), plugins, dryRun);
        // closeApply already restored the previous focus. The tasks pane then takes it, to show
        // the new batch.
        focus(TASKS);
    }

    /** The recipe run of the task when it is a succeeded dry-run, <code>null</code> otherwise. */
    private RecipeRun succeededDryRun(Task task) {
        var run = task == null ? null : recipeRuns.get(task);
        return run != null && run.dryRun() && task.status() == TaskStatus.SUCCEEDED ? run : null;
    }

    /**
     * Opens the apply dialog of a succeeded dry-run in run mode, prefilled with every plugin of
     * its batch whose dry-run succeeded.
     */
    private void runForReal(Task task) {
        var run = succeededDryRun(task);
        if (run == null) {
            notify("Only a successful dry-run can be run for real", Color.GRAY);
            return;
        }
        var recipe = recipes().stream()
                .filter(candidate -> candidate.name().equals(run.recipe()))
                .findFirst()
                .orElse(new RecipeInfo(run.recipe(), ""));
        // Collects only the plugins of the same batch whose dry-run succeeded. They are joined by
        // spaces, which resolvePlugins splits again on submit.
        var plugins = queue.tasks().stream()
                .filter(candidate -> {
                    var other = succeededDryRun(candidate);
                    return other != null && other.batch() == run.batch();
                })
                .map(candidate -> recipeRuns.get(candidate).plugin())
                .distinct()
                .collect(Collectors.joining(" "));
        openApply(recipe, plugins, false);
    }

    /** Queues a new task from a finished one, keeping its recipe run and plugin. */
    private void restart(Task task) {
        // The new task inherits the recipe run and the plugin, so it can be run for real, and its
        // sources path can be copied like the original's.
        queue.restart(task).ifPresentOrElse(again -> {
            var run = recipeRuns.get(task);
            if (run != null) {
                recipeRuns.put(again, run);
            }
            var plugin = taskPlugins.get(task);
            if (plugin != null) {
                taskPlugins.put(again, plugin);
            }
            selectBatch(again);
            focus(TASKS);
            notify("Queued #%d %s".formatted(again.id(), again.name()), SKY);
        }, () -> notify(
                "#%d is not finished, only finished tasks can be restarted".formatted(task.id()), Color.GRAY));
    }

    /** Opens the command prompt or the recipes filter, pre-filled with the given text. */
    private void openPrompt(Prompt mode, String initialValue) {
        // Remembers the focus only when opening from a closed prompt. Switching mode while open,
        // or a focus set beforehand by the "/" key, is kept.
        if (prompt == Prompt.NONE && focusBeforePrompt == null) {
            focusBeforePrompt = focusedId();
        }
        prompt = mode;
        promptInput.setText(initialValue);
        promptInput.moveCursorToEnd();
        focus(PROMPT);
    }

    private void closePrompt() {
        prompt = Prompt.NONE;
        // Never gives the focus back to the prompt being closed. The actions pane is used instead.
        focus(focusBeforePrompt == null || focusBeforePrompt.equals(PROMPT) ? ACTIONS : focusBeforePrompt);
        focusBeforePrompt = null;
    }

    /** Runs what the prompt was opened for and closes it. */
    private void submitPrompt() {
        // An open completion list takes enter, the command runs on the next one.
        if (prompt == Prompt.COMMAND && promptCompletion.acceptOnEnter(true)) {
            return;
        }
        var value = promptInput.text().strip();
        // Captured before closePrompt, which resets the mode to NONE. The default branch therefore
        // runs the command for the COMMAND mode.
        var applied = prompt;
        closePrompt();
        switch (applied) {
            case FILTER -> {
                filter = value;
                recipesTable.select(0);
                focus(RECIPES);
            }
            default -> runCommand(value);
        }
    }

    private void runCommand(String line) {
        if (line.isEmpty()) {
            return;
        }
        var parts = line.split("\\s+", 2);
        var command = parts[0];
        var argument = parts.length > 1 ? parts[1].strip() : "";
        switch (command) {
            case "q", "quit", "exit" -> requestQuit();
            case "t", "tasks" -> focus(TASKS);
            case "l", "logs" -> focus(LOGS);
            case "s", "search" -> searchLogs(argument);
            case "a", "actions" -> focus(ACTIONS);
            case "clear" -> {
                if (argument.equals("logs")) {
                    clearLogs();
                } else {
                    notify("Cleared %d finished tasks".formatted(queue.clearFinished()), Color.GREEN);
                }
            }
            case "dry-run", "dr", "run" -> {
                // "dry-run" and "dr" open the dialog in dry-run, and "run" opens it in run mode.
                if (!openRecipeCommand(argument, !command.equals("run"))) {
                    var recipe = argument.split("\\s+", 2)[0];
                    notify(recipe.isEmpty() ? "Usage: %s <recipe> [plugins]".formatted(command) : "Unknown recipe: " + recipe, Color.RED);
                }
            }
            default -> Action.fromCommand(command)
                    .ifPresentOrElse(
                            action -> {
                                openAction(action);
                                // With an argument, fetch-metadata queues at once instead of only
                                // opening its pane.
                                if (action == Action.FETCH_METADATA && !argument.isEmpty()) {
                                    submitFetchMetadata(argument);
                                    focus(TASKS);
                                } else if (action == Action.RECIPES && !openRecipeCommand(argument, true)) {
                                    filter = argument;
                                    recipesTable.select(0);
                                }
                            },
                            () -> notify("Unknown command: " + command, Color.RED));
        }
    }

    /**
     * Opens the apply dialog of a named recipe, optionally followed by its plugins, prefilled
     * in the given mode. Returns whether the recipe is known.
     */
    private boolean openRecipeCommand(String argument, boolean dryRun) {
        // An empty argument splits to a single empty word.
        var split = argument.strip().split("\\s+", 2);
        Optional<RecipeInfo> recipe = recipes().stream()
                .filter(candidate -> candidate.name().equalsIgnoreCase(split[0]))
                .findFirst();
        recipe.ifPresent(
                found -> openApply(found, split.length > 1 ? split[1] : lastPlugins, dryRun));
        return recipe.isPresent();
    }

    /** An open completion list takes the enter as a pick, the task is queued on the next one. */
    private void submitPluginInput() {
        if (!pluginCompletion.acceptOnEnter()) {
            submitFetchMetadata(pluginInput.text());
        }
    }

    /**
     * Queues a fetch-metadata task for every plugin of the input, <code>@</code> folders and a
     * <code>plugins.txt</code> included.
     */
    private void submitFetchMetadata(String input) {
        var plugins = resolvePlugins(input);
        if (plugins == null) {
            return;
        }
        if (plugins.isEmpty()) {
            notify("A plugin name or path is required", Color.RED);
            return;
        }
        pluginInput.clear();
        Task first = null;
        Task last = null;
        for (var plugin : plugins) {
            last = queue.submit(
                    Action.FETCH_METADATA.label() + " " + displayName(plugin), () -> backend.fetchMetadata(plugin));
            taskPlugins.put(last, plugin);
            first = first == null ? last : first;
        }
        selectBatch(first);
        notify(
                plugins.size() == 1
                        ? "Queued #%d %s".formatted(last.id(), last.name())
                        : "Queued %d fetch-metadata tasks".formatted(plugins.size()),
                SKY);
    }

    /**
     * Resolves the plugins of an input field, the <code>@</code> arguments as local paths, each
     * one expanded by the backend. Notifies the user and returns <code>null</code> on an
     * expansion error.
     */
    private List<String> resolvePlugins(String input) {
        var plugins = new ArrayList<String>();
        // Splits on any run of blanks and commas, so "a, b c" gives a, b and c. A leading
        // separator yields an empty first token, which is skipped.
        for (var plugin : input.split("[\\s,]+")) {
            if (plugin.isBlank()) {
                continue;
            }
            // An "@" argument is a local path, resolved by the completer against its directory
            // before the backend expands it.
            var specifier = plugin.charAt(0) == '@' ? completer.resolve(plugin.substring(1)).toString() : plugin;
            try {
                plugins.addAll(backend.expandPlugins(specifier));
            } catch (IllegalArgumentException e) {
                notify(e.getMessage(), Color.RED);
                // Returns null instead of an empty list. Callers can then tell an expansion error,
                // already reported, from an input with no plugin.
                return null;
            }
        }
        // Drops duplicates while keeping the order of first appearance.
        return plugins.stream().distinct().toList();
    }

    private void queueRecipe(String recipe, List<String> plugins, boolean dryRun) {
        var mode = dryRun ? "dry-run" : "run";
        // Pre-increments, so the first batch is 1 and every queueRecipe call gets its own number.
        // runForReal uses it to find its batch.
        int batch = ++this.batches;
        Task first = null;
        for (var plugin : plugins) {
            var task = queue.submit("%s %s %s".formatted(mode, recipe, displayName(plugin)), () -> backend.applyRecipe(recipe, plugin, dryRun));
            recipeRuns.put(task, new RecipeRun(recipe, plugin, dryRun, batch));
            taskPlugins.put(task, plugin);
            first = first == null ? task : first;
        }
        selectBatch(first);
        notify(
                "Queued %d %s task%s for %s"
                        .formatted(plugins.size(), mode, plugins.size() > 1 ? "s" : "", recipe),
                dryRun ? SKY : ORANGE);
    }

    /** Selects the first task of a queued batch, so its logs show straight away. */
    private void selectBatch(Task first) {
        tasksTable.select(queue.tasks().indexOf(first));
    }

    private List<RecipeInfo> recipes() {
        // The recipes are loaded from the backend once, on first use, and kept for the whole
        // session.
        if (recipes == null) {
            recipes = backend.recipes();
        }
        return recipes;
    }

    private RecipeInfo selectedRecipe() {
        if (shownRecipes.isEmpty()) {
            return null;
        }
        // The filter can shrink the list below the table selection. The index is clamped to the
        // last shown recipe. For example, a selection of 7 over 3 shown recipes picks index 2.
        return shownRecipes.get(Math.min(recipesTable.selected(), shownRecipes.size() - 1));
    }

    /** Notifies the user once when a task that had started finishes. */
    private void notifyFinishedTasks() {
        var tasks = queue.tasks();
        // Forgets the tasks that the queue no longer holds, so these maps do not keep deleted
        // tasks alive.
        lastStatus.keySet().retainAll(tasks);
        recipeRuns.keySet().retainAll(tasks);
        taskPlugins.keySet().retainAll(tasks);
        for (var task : tasks) {
            var status = task.status();
            var previous = lastStatus.put(task, status);
            // Skips the first sighting of a task, an unchanged status, and a status that is not
            // finished. A task first seen already finished never notifies.
            if (previous == null || previous == status || !status.isDone()) {
                continue;
            }
            // A task skipped straight out of the queue never ran, skipping a whole batch
            // should not raise a notification per plugin.
            if (previous == TaskStatus.QUEUED) {
                continue;
            }
            notify("#%d %s: %s".formatted(task.id(), task.name(), statusLabel(task)), statusColor(status));
        }
    }

    private void notify(String message, Color color) {
        // A new notification replaces the shown one and restarts its 6 seconds.
        flash = message;
        flashColor = color;
        flashUntil = Instant.now().plus(FLASH_DURATION);
    }

    private Task selectedTask() {
        var tasks = queue.tasks();
        // Clamped for the same reason, since the tasks can be deleted or cleared under the
        // selection.
        return tasks.isEmpty() ? null : tasks.get(Math.min(tasksTable.selected(), tasks.size() - 1));
    }

    private String focusedId() {
        return runner().focusManager().focusedId();
    }

    /** Handles a mouse click on the screen: the log buttons, or the focus of the pane under it. */
    private EventResult onClick(MouseEvent event) {
        // The log buttons are registered inside logsPane before the logs pane that encloses them.
        // They come first in the list, so a click on a button hits it and not the pane. Only the
        // first target under the click is used.
        for (var target : clickTargets) {
            var area = target.getValue().renderedArea();
            if (area == null || !area.contains(event.x(), event.y())) {
                continue;
            }
            if (target.getKey().equals(COPY_LOGS)) {
                copyLogs();
            } else if (target.getKey().equals(CLEAR_LOGS)) {
                clearLogs();
            } else {
                focus(target.getKey());
                if (target.getKey().equals(LOGS)) {
                    openLinkAt(event.x(), event.y());
                }
                // Each table has the id of its pane, so the click also moves the row selection of
                // the clicked table.
                for (var table : List.of(actionsTable, recipesTable, tasksTable, doctorTable)) {
                    if (table.id().equals(target.getKey())) {
                        table.click(event.y());
                    }
                }
            }
            break;
        }
        return EventResult.HANDLED;
    }

    private <T extends StyledElement<?>> T clickTarget(String id, T element) {
        clickTargets.add(Map.entry(id, element));
        return element;
    }

    private void focus(String element) {
        runner().focusManager().setFocus(element);
    }

    private Color borderColor(String element) {
        // Only the focused pane gets the accent border.
        return element.equals(focusedId()) ? ACCENT : Color.DARK_GRAY;
    }

    /** The short name of a plugin, the directory for a local path, the name for a plugin name. */
    private static String displayName(String plugin) {
        // Drops trailing slashes, then keeps the last path element. "./my-plugin/" becomes
        // "my-plugin", and "login-theme" stays as is.
        var trimmed = plugin.replaceAll("/+$", "");
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    /** Escapes a dynamic value before embedding it in a text element, to render it as is. */
    private static String escape(String value) {
        return value == null ? "?" : value.replace("[", "[[").replace("]", "]]");
    }
}
