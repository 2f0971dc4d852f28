package io.jenkins.tools.pluginmodernizer.tui;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Puts text in the system clipboard so it can be pasted outside the terminal.
 *
 * <p>The native clipboard commands are tried first. When none of them works, the text is offered to the terminal in
 * an OSC-52 sequence, and the terminal puts it into its clipboard.
 */
final class Clipboard {

    /** A clipboard command and the charset it reads its input in. */
    record Command(List<String> args, Charset charset) {}

    /** Places text in the terminal so that it reaches its clipboard. */
    interface Terminal {

        /**
         * Writes a terminal control sequence, raw through to the host terminal.
         *
         * @param sequence sequence
         * @throws IOException when it could not be written
         */
        void write(String sequence) throws IOException;
    }

    /** Clipboard commands in order of tries. */
    private final List<Command> commands;

    /** The host terminal, for OSC-52. */
    private final Terminal terminal;

    Clipboard(List<Command> commands, Terminal terminal) {
        this.commands = commands;
        this.terminal = terminal;
    }

    /** A clipboard for the current operating system. */
    static Clipboard forCurrentPlatform(Terminal terminal) {
        return new Clipboard(platformCommands(System.getenv(), System.getProperty("os.name", "")), terminal);
    }

    /**
     * Puts {@code text} in the clipboard.
     *
     * <p>When no command exists or works, the text is offered to the terminal in an OSC-52 sequence and the terminal
     * puts it into its clipboard.
     *
     * @param text text
     * @return name of the command which won, or {@code terminal} when it went through OSC-52
     * @throws IOException when the OSC-52 could not be written
     */
    String copy(String text) throws IOException {
        for (Command command : commands) {
            if (run(command, text)) {
                return command.args().getFirst();
            }
        }
        terminal.write(osc52(text));
        return "terminal";
    }

    /**
     * The OSC-52 sequence to place a text in the clipboard of the terminal.
     *
     * @param text text
     * @return the escape sequence
     */
    static String osc52(String text) {
        return "\u001B]52;c;"
                + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))
                + "\u0007";
    }

    /**
     * Commands for the operating system.
     *
     * @param env environment, looked for the WSL variables and the display
     * @param osName value of {@code os.name}
     * @return the commands in order of tries
     */
    static List<Command> platformCommands(Map<String, String> env, String osName) {
        var commands = new ArrayList<Command>();
        String os = osName.toLowerCase(Locale.ROOT);
        if (os.contains("mac")) {
            commands.add(new Command(List.of("pbcopy"), StandardCharsets.UTF_8));
        } else if (os.contains("win")) {
            commands.add(new Command(List.of("clip"), StandardCharsets.UTF_16LE));
        } else {
            if (isWsl(env)) {
                // clip.exe by name first, then by its absolute path
                commands.add(new Command(List.of("clip.exe"), StandardCharsets.UTF_16LE));
                commands.add(new Command(List.of(WSL_CLIP), StandardCharsets.UTF_16LE));
            }
            if (env.containsKey("WAYLAND_DISPLAY")) {
                commands.add(new Command(List.of("wl-copy"), StandardCharsets.UTF_8));
            }
            if (env.containsKey("DISPLAY")) {
                commands.add(new Command(List.of("xclip", "-selection", "clipboard"), StandardCharsets.UTF_8));
                commands.add(new Command(List.of("xsel", "--clipboard", "--input"), StandardCharsets.UTF_8));
            }
        }
        return commands;
    }

    /** Absolute path of the Windows clipboard command inside WSL. */
    private static final String WSL_CLIP = "/mnt/c/Windows/System32/clip.exe";

    /**
     * Whether this JVM runs inside WSL, using the same signals as the WSL detection in the browser.
     *
     * @param env environment
     * @return {@code true} inside WSL
     */
    private static boolean isWsl(Map<String, String> env) {
        if (env.containsKey("WSL_DISTRO_NAME") || env.containsKey("WSL_INTEROP")) {
            return true;
        }
        try {
            return Files.readString(Path.of("/proc/version"))
                    .toLowerCase(Locale.ROOT)
                    .contains("microsoft");
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Runs a clipboard command and feeds it the text on its standard input. Its output is discarded, and it gets five
     * seconds to finish.
     *
     * @param command command
     * @param text text
     * @return {@code true} when it accepted the text
     */
    @SuppressFBWarnings(
            value = "COMMAND_INJECTION",
            justification = "Fixed clipboard commands, the text goes to stdin")
    private static boolean run(Command command, String text) {
        try {
            Process process = new ProcessBuilder(command.args())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            try (OutputStream input = process.getOutputStream()) {
                input.write(text.getBytes(command.charset()));
            }
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroy();
                return false;
            }
            return process.exitValue() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
