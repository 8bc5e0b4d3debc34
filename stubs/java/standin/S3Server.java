/*
 * Stand-in for Amazon S3, for the calls that jets3t 0.7.1 makes here: list the buckets, put an
 * object with its metadata and ACL, and move it (a copy with x-amz-copy-source, then a delete).
 * Objects are files under a folder, one sub-folder a bucket, with NAME.meta beside each. Every
 * request must carry a version 2 signature (HMAC-SHA1 over method, Content-MD5, Content-Type, Date,
 * the x-amz- headers and the resource) made with the stand-in's keys.
 *
 * Settings: the port is jets3t.properties' s3service.s3-endpoint-http-port, so that jets3t and the
 * stand-in meet; s3.dir (target/s3), s3.buckets (videos), s3.accessKey and s3.secretKey.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class S3Server {

    private final Path root;
    private final String accessKey;
    private final String secretKey;

    private S3Server(Path root, String accessKey, String secretKey) {
        this.root = root;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    /** the port that jets3t.properties on the class path gives */
    public static int configuredPort() throws IOException {
        Properties jets3t = new Properties();
        try (InputStream in = S3Server.class.getResourceAsStream("/jets3t.properties")) {
            jets3t.load(in);
        }
        return Integer.parseInt(jets3t.getProperty("s3service.s3-endpoint-http-port").trim());
    }

    public static HttpServer start(Path root, String buckets, String accessKey, String secretKey) throws IOException {
        for (String bucket : buckets.split(",")) {
            Files.createDirectories(root.resolve(bucket.trim()));
        }
        S3Server s3 = new S3Server(root, accessKey, secretKey);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", configuredPort()), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                s3.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(System.getProperty("s3.dir", "target/s3")).toAbsolutePath();
        start(root, System.getProperty("s3.buckets", "videos"), System.getProperty("s3.accessKey", "standin-access"),
                System.getProperty("s3.secretKey", "standin-secret"));
        System.out.println("S3: serving " + root + " on http://127.0.0.1:" + configuredPort() + "/");
    }

    private void handle(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String rawPath = exchange.getRequestURI().getRawPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println("S3: " + method + " " + rawPath);
        if (!signatureMatches(exchange, rawPath)) {
            error(exchange, 403, "SignatureDoesNotMatch", "The request signature does not match");
            return;
        }
        String path = URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8).substring(1);
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        if (bucket.isEmpty() && method.equals("GET")) {
            listBuckets(exchange);
        } else if (!Files.isDirectory(root.resolve(bucket)) || SiteServer.inside(root, bucket) == null) {
            error(exchange, 404, "NoSuchBucket", "The specified bucket does not exist");
        } else if (key.isEmpty() || SiteServer.inside(root.resolve(bucket), key) == null) {
            error(exchange, 400, "InvalidRequest", "Only object requests are supported");
        } else if (method.equals("PUT")) {
            String source = exchange.getRequestHeaders().getFirst("x-amz-copy-source");
            if (source == null) {
                put(exchange, bucket, key, body);
            } else {
                copy(exchange, URLDecoder.decode(source.replace("+", "%2B"), StandardCharsets.UTF_8), bucket, key);
            }
        } else if (method.equals("DELETE")) {
            Path object = root.resolve(bucket).resolve(key);
            Files.deleteIfExists(object);
            Files.deleteIfExists(meta(object));
            exchange.sendResponseHeaders(204, -1);
        } else {
            // GET and HEAD on an object get 405 here, whereas S3 returns the object or its
            // headers.
            error(exchange, 405, "MethodNotAllowed", method + " is not supported here");
        }
    }

    private boolean signatureMatches(HttpExchange exchange, String rawPath) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // An Authorization header made with another access key gets 403 SignatureDoesNotMatch
        // here, where S3 answers such a request with InvalidAccessKeyId.
        if (authorization == null || !authorization.startsWith("AWS " + accessKey + ":")) {
            return false;
        }
        Map<String, String> amz = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (name.toLowerCase().startsWith("x-amz-")) {
                amz.put(name.toLowerCase(), String.join(",", values.stream().map(String::trim).toList()));
            }
        });
        // The Date header is signed but never compared with the clock, so an old request is not
        // refused with RequestTimeTooSkewed as S3 would refuse it.
        StringBuilder text = new StringBuilder(exchange.getRequestMethod()).append('\n')
                .append(header(exchange, "Content-MD5")).append('\n')
                .append(header(exchange, "Content-Type")).append('\n')
                .append(amz.containsKey("x-amz-date") ? "" : header(exchange, "Date")).append('\n');
        amz.forEach((name, value) -> text.append(name).append(':').append(value).append('\n'));
        text.append(rawPath);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8)));
        return authorization.substring(authorization.indexOf(':') + 1).equals(expected);
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value.trim();
    }

    private void listBuckets(HttpExchange exchange) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<ListAllMyBucketsResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                + "<Owner><ID>standin</ID><DisplayName>standin</DisplayName></Owner><Buckets>");
        try (Stream<Path> buckets = Files.list(root)) {
            for (Path bucket : buckets.filter(Files::isDirectory).sorted().toList()) {
                xml.append("<Bucket><Name>").append(bucket.getFileName()).append("</Name><CreationDate>")
                        .append(isoDate(new Date(Files.getLastModifiedTime(bucket).toMillis())))
                        .append("</CreationDate></Bucket>");
            }
        }
        send(exchange, 200, xml.append("</Buckets></ListAllMyBucketsResult>").toString());
    }

    private void put(HttpExchange exchange, String bucket, String key, byte[] body) throws Exception {
        String md5 = exchange.getRequestHeaders().getFirst("Content-MD5");
        byte[] digest = MessageDigest.getInstance("MD5").digest(body);
        if (md5 != null && !md5.equals(Base64.getEncoder().encodeToString(digest))) {
            error(exchange, 400, "BadDigest", "The Content-MD5 you specified did not match what we received");
            return;
        }
        Path object = root.resolve(bucket).resolve(key);
        Files.createDirectories(object.getParent());
        Files.write(object, body);
        Properties meta = new Properties();
        exchange.getRequestHeaders().forEach((name, values) -> {
            String lower = name.toLowerCase();
            if (lower.startsWith("x-amz-meta-") || lower.equals("x-amz-acl") || lower.equals("content-type")) {
                meta.setProperty(lower, values.get(0));
            }
        });
        storeMeta(object, meta);
        exchange.getResponseHeaders().set("ETag", "\"" + hex(digest) + "\"");
        exchange.sendResponseHeaders(200, -1);
    }

    private void copy(HttpExchange exchange, String source, String bucket, String key) throws Exception {
        Path from = SiteServer.inside(root, source);
        if (from == null || !Files.isRegularFile(from)) {
            error(exchange, 404, "NoSuchKey", "The specified key does not exist");
            return;
        }
        Path object = root.resolve(bucket).resolve(key);
        Files.createDirectories(object.getParent());
        Files.copy(from, object, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The copy's metadata is always read from the source's .meta file, so
        // x-amz-metadata-directive REPLACE and new x-amz-meta- headers on the request are ignored,
        // unlike S3.
        Properties meta = new Properties();
        try (InputStream in = Files.newInputStream(meta(from))) {
            meta.load(in);
        }
        // The source's stored x-amz-acl is kept unless the request names one, whereas S3 does not
        // copy an object's ACL and makes the copy private unless an ACL is given.
        List<String> acl = exchange.getRequestHeaders().get("x-amz-acl");
        if (acl != null) {
            meta.setProperty("x-amz-acl", acl.get(0));
        }
        storeMeta(object, meta);
        String etag = hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(object)));
        send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><CopyObjectResult><LastModified>"
                + isoDate(new Date()) + "</LastModified><ETag>\"" + etag + "\"</ETag></CopyObjectResult>");
    }

    private static Path meta(Path object) {
        return object.resolveSibling(object.getFileName() + ".meta");
    }

    private static void storeMeta(Path object, Properties meta) throws IOException {
        try (OutputStream out = Files.newOutputStream(meta(object))) {
            meta.store(out, null);
        }
    }

    private static String isoDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        send(exchange, status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>"
                + message + "</Message></Error>");
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
