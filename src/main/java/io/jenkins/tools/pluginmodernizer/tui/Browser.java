package io.jenkins.tools.pluginmodernizer.tui;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Opens a web link in the browser, whether the TUI runs natively or inside WSL. Each command is tried in turn until
 * one of them starts.
 */
final class Browser {

    /** Windows command which opens a link in the default browser. */
    private static final List<String> WINDOWS_OPEN = List.of("rundll32.exe", "url.dll,FileProtocolHandler");

    /** Absolute path of the Windows open command inside WSL. */
    private static final String WSL_RUNDLL = "/mnt/c/Windows/System32/rundll32.exe";

    /** Opening commands in order of tries, the link goes in as the final argument. */
    private final List<List<String>> commands;

    Browser(List<List<String>> commands) {
        this.commands = commands;
    }

    /** A browser for the current operating system. */
    static Browser forCurrentPlatform() {
        return new Browser(platformCommands(System.getenv(), System.getProperty("os.name", "")));
    }

    /**
     * Opens the link in a browser.
     *
     * @param url the link
     * @return the command which opened it
     * @throws IOException when nothing could open it
     */
    String open(String url) throws IOException {
        // Only http and https links ever reach a process. Any other scheme or a plain path fails
        // here, before a command is tried.
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            throw new IOException("Not a web link: " + url);
        }
        // A command counts as working once it starts. Its exit status is not awaited, so a command
        // that starts and then fails still ends the tries.
        for (List<String> command : commands) {
            if (start(command, url)) {
                return command.getFirst();
            }
        }
        // With an empty command list this is the only outcome.
        throw new IOException(
                "No command to open a browser, tried " + commands.stream().map(List::getFirst).toList());
    }

    /**
     * Commands for the operating system.
     *
     * @param env environment, looked for {@code $WSL_DISTRO_NAME} and {@code $WSL_INTEROP}
     * @param osName value of {@code os.name}
     * @return the commands in order of tries
     */
    static List<List<String>> platformCommands(Map<String, String> env, String osName) {
        var commands = new ArrayList<List<String>>();
        String os = osName.toLowerCase(Locale.ROOT);
        // Tested against the lowercased os.name, and mac before win, so a name containing both
        // counts as macOS.
        if (os.contains("mac")) {
            commands.add(List.of("open"));
        } else if (os.contains("win")) {
            commands.add(WINDOWS_OPEN);
        } else {
            // Inside WSL os.name reports Linux, so the Windows openers are reached only through
            // this check. xdg-open stays the last try on every other system.
            if (isWsl(env)) {
                commands.add(List.of("wslview"));
                commands.add(WINDOWS_OPEN);
                // The same rundll32 call by absolute path, for when the bare name does not
                // resolve. Its argument is the last element of WINDOWS_OPEN.
                commands.add(List.of(WSL_RUNDLL, WINDOWS_OPEN.getLast()));
            }
            commands.add(List.of("xdg-open"));
        }
        return commands;
    }

    /**
     * Whether this JVM runs inside WSL.
     *
     * @param env environment
     * @return {@code true} inside WSL
     */
    private static boolean isWsl(Map<String, String> env) {
        if (env.containsKey("WSL_DISTRO_NAME") || env.containsKey("WSL_INTEROP")) {
            return true;
        }
        try {
            // A WSL kernel version string contains "microsoft". A missing or unreadable file means
            // not WSL rather than an error.
            return Files.readString(Path.of("/proc/version")).toLowerCase(Locale.ROOT).contains("microsoft");
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Starts the command with the link as its last argument, its output discarded.
     *
     * @param command command
     * @param url the link
     * @return {@code true} when the command could be started
     */
    @SuppressFBWarnings(
            value = "COMMAND_INJECTION",
            justification = "Fixed commands, the link is a single argument")
    private static boolean start(List<String> command, String url) {
        // Copied, so the shared command lists are never changed. The link stays one argument and
        // is never parsed by a shell.
        var args = new ArrayList<>(command);
        args.add(url);
        try {
            Process process = new ProcessBuilder(args)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Nothing is written to the child, so its input is closed at once and it sees end of
            // input.
            process.getOutputStream().close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
