package io.jenkins.tools.pluginmodernizer.tui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** The commands of the browser and the clipboard on each platform. */
class PlatformTest {

    @Test
    void browserCommandsFollowThePlatform() {
        assertEquals(List.of(List.of("open")), Browser.platformCommands(Map.of(), "Mac OS X"));
        assertEquals(
                List.of(List.of("rundll32.exe", "url.dll,FileProtocolHandler")),
                Browser.platformCommands(Map.of(), "Windows 11"));
        var wsl = Browser.platformCommands(Map.of("WSL_DISTRO_NAME", "Debian"), "Linux");
        assertEquals(List.of("wslview"), wsl.getFirst());
        assertEquals(List.of("/mnt/c/Windows/System32/rundll32.exe", "url.dll,FileProtocolHandler"), wsl.get(2));
        assertEquals(List.of("xdg-open"), wsl.getLast());
    }

    @Test
    void browserRefusesWhatIsNotAWebLinkAndReportsNoCommand() {
        var browser = new Browser(List.of(List.of("/nonexistent/opener")));
        assertThrows(IOException.class, () -> browser.open("file:///etc/passwd"));
        var error = assertThrows(IOException.class, () -> browser.open("https://example.org"));
        assertTrue(error.getMessage().contains("/nonexistent/opener"), error.getMessage());
    }

    @Test
    void clipboardCommandsFollowThePlatformAndFallBackToOsc52() throws IOException {
        assertEquals(
                List.of(new Clipboard.Command(List.of("clip"), StandardCharsets.UTF_16LE)),
                Clipboard.platformCommands(Map.of(), "Windows 10"));
        var linux = Clipboard.platformCommands(Map.of("WAYLAND_DISPLAY", "w", "DISPLAY", ":0"), "Linux");
        assertEquals(
                List.of("wl-copy", "xclip", "xsel"),
                linux.stream().map(command -> command.args().getFirst()).toList().subList(linux.size() - 3, linux.size()));
        assertEquals("\u001B]52;c;aGk=\u0007", Clipboard.osc52("hi"));
        var written = new ArrayList<String>();
        var clipboard = new Clipboard(List.of(new Clipboard.Command(List.of("/nonexistent/copy"), StandardCharsets.UTF_8)), written::add);
        assertEquals("terminal", clipboard.copy("hi"));
        assertEquals(List.of(Clipboard.osc52("hi")), written);
    }
}
