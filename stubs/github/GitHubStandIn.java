// Stand-in for GitHub, which can't be had here: the part of its REST API that the TUI's real run
// calls, over repositories held as bare git repositories at <root>/<owner>/<repo>.git, so that the
// same root also serves as the GitHub URL for clones and pushes. It needs only the JDK:
//
//     java stubs/github/GitHubStandIn.java <root folder> <port> <user>
//
// GET /repos/{owner}/{repo}, POST /repos/{owner}/{repo}/forks (a real clone into <root>/<user>),
// POST /repos/{owner}/{repo}/pulls (head and base checked, numbered and kept), and a page at each
// pull request's html_url. Both POSTs need an Authorization header.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * Serves a few GitHub REST calls over bare repositories under the root. Each request goes through
 * handle, which picks a route by method and path, runs git for branches, clones and logs, and
 * answers with JSON built by json. Pulls live only in memory, so they are gone once the process
 * ends.
 */
public final class GitHubStandIn {
    private static final Pattern REPO = Pattern.compile("/repos/([^/]+)/([^/]+)(/forks|/pulls)?");
    private static final Pattern PAGE = Pattern.compile("/([^/]+)/([^/]+)/pull/(\\d+)");

    /** A kept pull request. */
    record Pull(String owner, String repo, int number, String title, String body, String head, String base, boolean draft) {}

    private final Path root;
    private final int port;
    private final String user;
    private final List<Pull> pulls = new CopyOnWriteArrayList<>();

    GitHubStandIn(Path root, int port, String user) {
        this.root = root;
        this.port = port;
        this.user = user;
    }

    public static void main(String[] args) throws IOException {
        var standIn = new GitHubStandIn(Path.of(args[0]).toAbsolutePath(), Integer.parseInt(args[1]), args[2]);
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", standIn.port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("GitHub stand-in on http://localhost:" + standIn.port + " serving " + standIn.root);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            var path = exchange.getRequestURI().getPath();
            var post = exchange.getRequestMethod().equals("POST");
            var repo = REPO.matcher(path);
            var page = PAGE.matcher(path);
            // Any Authorization header is accepted in this stub, whatever its value, while GitHub
            // checks the token and answers 401 for a bad one.
            if (post && exchange.getRequestHeaders().getFirst("Authorization") == null) {
                reply(exchange, 401, json(Map.of("message", "Requires authentication")));
            } else if (repo.matches() && repo.group(3) == null && !post) {
                var found = repository(repo.group(1), repo.group(2));
                reply(exchange, found == null ? 404 : 200, found == null ? json(Map.of("message", "Not Found")) : found);
            } else if (repo.matches() && "/forks".equals(repo.group(3)) && post) {
                fork(exchange, repo.group(1), repo.group(2));
            } else if (repo.matches() && "/pulls".equals(repo.group(3)) && post) {
                pull(exchange, repo.group(1), repo.group(2));
            } else if (page.matches() && !post) {
                page(exchange, page.group(1), page.group(2), Integer.parseInt(page.group(3)));
            } else {
                reply(exchange, 404, json(Map.of("message", "Not Found")));
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, json(Map.of("message", String.valueOf(e.getMessage()))));
        }
    }

    private Path gitDir(String owner, String repo) {
        return root.resolve(owner).resolve(repo + ".git");
    }

    /** The repository as JSON, {@code null} when there is none. */
    private String repository(String owner, String repo) {
        var dir = gitDir(owner, repo);
        if (!Files.isDirectory(dir)) {
            return null;
        }
        var fields = new LinkedHashMap<String, Object>();
        fields.put("name", repo);
        fields.put("full_name", owner + "/" + repo);
        fields.put("owner", Map.of("login", owner));
        fields.put("default_branch", git("--git-dir=" + dir, "symbolic-ref", "--short", "HEAD").strip());
        // This stub gives a local filesystem path here, where GitHub gives an https URL.
        fields.put("clone_url", dir.toString());
        fields.put("html_url", "http://localhost:%d/%s/%s".formatted(port, owner, repo));
        return json(fields);
    }

    private void fork(HttpExchange exchange, String owner, String repo) throws IOException {
        var upstream = gitDir(owner, repo);
        if (!Files.isDirectory(upstream)) {
            reply(exchange, 404, json(Map.of("message", "Not Found")));
            return;
        }
        // The request body is ignored in this stub, so the fork always goes under the configured
        // user, while GitHub reads an optional organization and name from it.
        var fork = gitDir(user, repo);
        if (!Files.isDirectory(fork)) {
            git("clone", "--quiet", "--bare", upstream.toString(), fork.toString());
        }
        reply(exchange, 202, repository(user, repo));
    }

    private void pull(HttpExchange exchange, String owner, String repo) throws IOException {
        var request = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        var head = String.valueOf(request.get("head"));
        var base = String.valueOf(request.get("base"));
        // The head is "owner:branch" for a fork, a branch of the same repository otherwise.
        var headOwner = head.contains(":") ? head.substring(0, head.indexOf(':')) : owner;
        var headBranch = head.substring(head.indexOf(':') + 1);
        // This stub does not look for an open pull with the same head and base, so it numbers a
        // second one. GitHub rejects that with 422.
        if (!hasBranch(gitDir(owner, repo), base) || !hasBranch(gitDir(headOwner, repo), headBranch)) {
            reply(exchange, 422, json(Map.of("message", "Validation Failed: head or base does not exist")));
            return;
        }
        synchronized (pulls) {
            // Numbers here count only the pulls this stub made for the repository, so the first is
            // 1. GitHub shares one sequence between issues and pulls.
            int number = (int) pulls.stream().filter(p -> p.owner().equals(owner) && p.repo().equals(repo)).count() + 1;
            // A missing title is kept as the text "null" in this stub, where GitHub fails the
            // request with 422.
            var pull = new Pull(owner, repo, number, String.valueOf(request.get("title")), String.valueOf(request.getOrDefault("body", "")),
                    head, base, Boolean.TRUE.equals(request.get("draft")));
            pulls.add(pull);
            var fields = new LinkedHashMap<String, Object>();
            fields.put("number", number);
            fields.put("state", "open");
            fields.put("draft", pull.draft());
            fields.put("title", pull.title());
            fields.put("html_url", "http://localhost:%d/%s/%s/pull/%d".formatted(port, owner, repo, number));
            reply(exchange, 201, json(fields));
        }
    }

    private boolean hasBranch(Path dir, String branch) {
        return Files.isDirectory(dir) && !git("--git-dir=" + dir, "branch", "--list", branch).isBlank();
    }

    private void page(HttpExchange exchange, String owner, String repo, int number) throws IOException {
        var pull = pulls.stream()
                .filter(p -> p.owner().equals(owner) && p.repo().equals(repo) && p.number() == number)
                .findFirst()
                .orElse(null);
        if (pull == null) {
            reply(exchange, 404, "No such pull request");
            return;
        }
        var headOwner = pull.head().contains(":") ? pull.head().substring(0, pull.head().indexOf(':')) : owner;
        var headBranch = pull.head().substring(pull.head().indexOf(':') + 1);
        var commits = git("--git-dir=" + gitDir(headOwner, repo), "log", "--format=%h %an: %s", pull.base() + ".." + headBranch);
        var html = """
                <!DOCTYPE html>
                <html><head><meta charset="utf-8"><title>%s</title></head><body>
                <h1>%s #%d</h1>
                <p>%s wants to merge %s into %s:%s</p>
                <p>%s</p>
                <h2>Commits</h2>
                <pre>%s</pre>
                </body></html>
                """.formatted(escape(pull.title()), escape(pull.title()), number, pull.draft() ? "Draft:" : "Open:",
                escape(pull.head()), owner, escape(pull.base()), escape(pull.body()), escape(commits));
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        reply(exchange, 200, html);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        var bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Runs git, its output as text; a failure is an error of the request. */
    private static String git(String... args) {
        var command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        try {
            var process = new ProcessBuilder(command).redirectErrorStream(true).start();
            var output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IllegalStateException("git failed: " + output.strip());
            }
            return output;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** JSON of maps, strings, numbers and booleans. */
    private static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            var members = new ArrayList<String>();
            map.forEach((key, member) -> members.add(json(key) + ":" + json(member)));
            return "{" + String.join(",", members) + "}";
        }
        if (value instanceof String text) {
            var out = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? "\\u%04x".formatted((int) c) : String.valueOf(c));
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }

    /** The members of a flat JSON object: strings, numbers, booleans and nulls. */
    static Map<String, Object> parse(String text) {
        var members = new LinkedHashMap<String, Object>();
        int[] at = {skip(text, text.indexOf('{') + 1)};
        while (at[0] < text.length() && text.charAt(at[0]) != '}') {
            var key = string(text, at);
            at[0] = skip(text, text.indexOf(':', at[0]) + 1);
            Object value;
            if (text.charAt(at[0]) == '"') {
                value = string(text, at);
            } else {
                int end = at[0];
                while (end < text.length() && ",} \n\r\t".indexOf(text.charAt(end)) < 0) {
                    end++;
                }
                var word = text.substring(at[0], end);
                value = word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : word.equals("null") ? null : word;
                at[0] = end;
            }
            members.put(key, value);
            at[0] = skip(text, at[0]);
            if (at[0] < text.length() && text.charAt(at[0]) == ',') {
                at[0] = skip(text, at[0] + 1);
            }
        }
        return members;
    }

    private static int skip(String text, int at) {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
            at++;
        }
        return at;
    }

    /** The string that starts at the position, which moves past it. */
    private static String string(String text, int[] at) {
        var out = new StringBuilder();
        int i = at[0] + 1;
        for (; text.charAt(i) != '"'; i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                char next = text.charAt(++i);
                switch (next) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                        i += 4;
                    }
                    default -> out.append(next);
                }
            } else {
                out.append(c);
            }
        }
        at[0] = i + 1;
        return out.toString();
    }
}
