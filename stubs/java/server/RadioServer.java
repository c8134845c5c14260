// Stand-in for the radio's web servers (the hosts of stubs/hosts): HTTPS on 127.0.0.1:443 (-Dradio.bind names another loopback address). GET answers
// <data folder>/<host>/<path> (query ignored; no such file: 404); POST records its body per host and path and
// answers 200, or the status code that <data folder>/<host>/<path> holds (a failing server). A stream GET that
// asks for in-band titles (Icy-MetaData: 1) while <stream file>.title exists gets icy-metaint (the stream
// file's length) and, after each copy of the file, a metadata block with that file's StreamTitle. The state is kept
// in JDK types under a system property, so the copies of this class that other class loaders (Robolectric
// sandboxes) load share the JVM's one server.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RadioServer {
    private static final String STATE = "radio.server.state";

    /** Starts the server on the first call in this JVM; every call makes dataDir the folder it serves. */
    @SuppressWarnings("unchecked")
    public static void start(File dataDir) {
        Object[] state = (Object[]) System.getProperties().computeIfAbsent(STATE, key -> open());
        ((AtomicReference<File>) state[0]).set(dataDir);
    }

    /** The bodies POSTed to host + path, oldest first. */
    public static List<String> posts(String host, String path) {
        List<String> bodies = posts().get(host + path);
        return bodies == null ? new ArrayList<>() : new ArrayList<>(bodies);
    }

    public static void clearPosts() {
        posts().clear();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> posts() {
        Object[] state = (Object[]) System.getProperties().get(STATE);
        return state == null ? new ConcurrentHashMap<>() : (Map<String, List<String>>) state[1];
    }

    private static Object[] open() {
        // The hosts file stands in for DNS; a lookup aborted by an interrupted app thread (a shut-down
        // executor) must not stay cached as a failure for the next requests.
        java.security.Security.setProperty("networkaddress.cache.negative.ttl", "0");
        AtomicReference<File> data = new AtomicReference<>();
        Map<String, List<String>> posts = new ConcurrentHashMap<>();
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("radio.keystore", "target/server.p12"))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("radio.bind", "127.0.0.1"), 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "RadioServer");
                thread.setDaemon(true);
                return thread;
            }));
            server.createContext("/", exchange -> answer(exchange, data.get(), posts));
            // The dispatcher thread takes the daemon flag of the thread that starts it: the server must not keep the JVM up.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (Exception e) {
            throw new IllegalStateException("Radio server did not start", e);
        }
        return new Object[] {data, posts};
    }

    private static void answer(HttpExchange exchange, File data, Map<String, List<String>> posts) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        byte[] request = exchange.getRequestBody().readAllBytes();
        if ("POST".equals(exchange.getRequestMethod())) {
            posts.computeIfAbsent(host + path, key -> new CopyOnWriteArrayList<>()).add(new String(request, StandardCharsets.UTF_8));
            File status = new File(data, host + path);
            exchange.sendResponseHeaders(data != null && status.isFile() ? Integer.parseInt(Files.readString(status.toPath()).trim()) : 200, -1);
        } else {
            File file = new File(data, host + path);
            if (data != null && file.isFile() && path.matches("/(listen|hls)/.*")) {
                // A live stream: its bytes again every 200 ms until the listener hangs up.
                byte[] body = Files.readAllBytes(file.toPath());
                File title = new File(file.getPath() + ".title");
                boolean icy = body.length > 0 && "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData")) && title.isFile();
                if (icy) exchange.getResponseHeaders().set("icy-metaint", String.valueOf(body.length));
                exchange.sendResponseHeaders(200, 0);
                try {
                    while (true) {
                        exchange.getResponseBody().write(body);
                        if (icy) exchange.getResponseBody().write(metadataBlock(Files.readString(title.toPath()).trim()));
                        exchange.getResponseBody().flush();
                        Thread.sleep(200);
                    }
                } catch (IOException | InterruptedException hungUp) {
                    // The player stopped or released.
                }
            } else if (data != null && file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
        exchange.close();
    }

    // StreamTitle='title'; in a length byte and as many 16-byte units as it needs, padded with zeros.
    private static byte[] metadataBlock(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int units = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, units * 16));
        return block;
    }
}
