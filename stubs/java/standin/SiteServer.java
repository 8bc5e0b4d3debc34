/*
 * Stand-in for the site's web server. It serves a folder (the example pages, help files, overlay
 * image, localization file, and the native module stand-in with its SHA-1 file) on 127.0.0.1, and
 * runs the site's upload script at /upload. It holds no licence key. The script stores what it
 * receives in the folder's uploads/ and answers ACCEPTED, or REJECTED with the reason:
 * - a multipart form: the file part under its file name, the other fields beside it in NAME.fields;
 * - ?file=NAME with the file as the body (the simple upload);
 * - a raw stream: "Content-Length: N", a blank line, a line with the target name, then the file.
 *
 * Settings: site.port (8089) and site.dir (target/site).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SiteServer {

    private static final byte[] CRLF = {'\r', '\n'};

    private final Path root;

    private SiteServer(Path root) {
        this.root = root;
    }

    public static HttpServer start(int port, Path root) throws IOException {
        SiteServer site = new SiteServer(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                if (exchange.getRequestURI().getPath().equals("/upload")) {
                    site.upload(exchange);
                } else {
                    site.serve(exchange);
                }
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("site.port", 8089);
        Path root = Paths.get(System.getProperty("site.dir", "target/site")).toAbsolutePath();
        start(port, root);
        System.out.println("SITE: serving " + root + " on http://127.0.0.1:" + port + "/");
    }

    private void serve(HttpExchange exchange) throws IOException {
        Path file = inside(root, exchange.getRequestURI().getPath());
        if (file == null || !Files.isRegularFile(file)) {
            answer(exchange, 404, "Not Found");
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    private void upload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String query = exchange.getRequestURI().getRawQuery();
        String result;
        if (type.startsWith("multipart/form-data; boundary=")) {
            result = form(body, type.substring(type.indexOf('=') + 1));
        } else if (query != null && query.startsWith("file=")) {
            result = store(URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8), body);
        } else {
            result = stream(body);
        }
        System.out.println("SITE: upload " + result);
        answer(exchange, 200, result);
    }

    private String form(byte[] body, String boundary) throws IOException {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = concat(CRLF, body);
        StringBuilder fields = new StringBuilder();
        String fileName = null;
        byte[] file = null;
        int at = indexOf(data, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (data.length >= start + 2 && data[start] == '-' && data[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(data, delimiter, Math.max(headersEnd, start));
            if (headersEnd < 0 || next < 0) {
                return "REJECTED: malformed form";
            }
            String headers = new String(data, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(data, headersEnd + 4, next);
            String name = headerValue(headers, "name");
            String filename = headerValue(headers, "filename");
            if (filename != null) {
                fileName = filename;
                file = content;
            } else if (name != null) {
                fields.append(name).append('=').append(new String(content, StandardCharsets.UTF_8)).append('\n');
            }
            at = next;
        }
        if (file == null) {
            return "REJECTED: no file in the form";
        }
        String result = store(fileName, file);
        Path stored = inside(root.resolve("uploads"), fileName);
        if (result.equals("ACCEPTED") && stored != null) {
            Files.write(stored.resolveSibling(stored.getFileName() + ".fields"), fields.toString().getBytes(StandardCharsets.UTF_8));
        }
        return result;
    }

    private String stream(byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int headerEnd = text.indexOf("\r\n\r\n");
        if (!text.startsWith("Content-Length: ") || headerEnd < 0) {
            return "REJECTED: no Content-Length header";
        }
        int length;
        try {
            length = Integer.parseInt(text.substring(16, headerEnd).trim());
        } catch (NumberFormatException e) {
            return "REJECTED: bad Content-Length";
        }
        int nameEnd = text.indexOf("\r\n", headerEnd + 4);
        if (nameEnd < 0 || body.length - (headerEnd + 4) != length) {
            return "REJECTED: the stream is not " + length + " bytes long";
        }
        String name = new String(body, headerEnd + 4, nameEnd - headerEnd - 4, StandardCharsets.UTF_8);
        return store(name, Arrays.copyOfRange(body, nameEnd + 2, body.length));
    }

    private String store(String name, byte[] content) throws IOException {
        Path target = inside(root.resolve("uploads"), name);
        if (target == null || content.length == 0) {
            return "REJECTED: " + (target == null ? "bad file name " + name : "empty file");
        }
        Files.createDirectories(target.getParent());
        Files.write(target, content);
        return "ACCEPTED";
    }

    /** the file that a request names under folder, or null if the name leaves it */
    static Path inside(Path folder, String name) {
        Path path = folder.resolve(name.replaceFirst("^/+", "")).normalize();
        return path.startsWith(folder) && !path.equals(folder) ? path : null;
    }

    private static String headerValue(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
    }
}
