// Stand-in for the update server behind https://<host>/api/public/downloads/android, which is not part
// of this project: an HTTPS server on this machine that serves one update file at that path, with
// Range support (200 with the whole file, 206 from a "bytes=N-" offset, 416 past the end).
// Run: java stubs/updateserver/UpdateServer.java <file> <port> <PKCS12 keystore> <password>
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    public static final String PATH = "/api/public/downloads/android";
    private static final Pattern OPEN_RANGE = Pattern.compile("bytes=(\\d+)-");

    private final HttpsServer server;
    private final byte[] file;
    /** The status codes answered, in order. */
    public final List<Integer> answered = new CopyOnWriteArrayList<>();

    public UpdateServer(Path file, int port, Path keystore, char[] password) throws Exception {
        this.file = Files.readAllBytes(file);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keystore)) {
            keys.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, this::serve);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        if (!PATH.equals(exchange.getRequestURI().getPath())) {
            answer(exchange, 404, 0, 0);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher offset = range == null ? null : OPEN_RANGE.matcher(range);
        if (offset == null || !offset.matches()) {
            answer(exchange, 200, 0, file.length);
            return;
        }
        long start = Long.parseLong(offset.group(1));
        if (start >= file.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            answer(exchange, 416, 0, 0);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (file.length - 1) + "/" + file.length);
        answer(exchange, 206, (int) start, file.length - (int) start);
    }

    private void answer(HttpExchange exchange, int status, int from, int length) throws IOException {
        answered.add(status);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(file, from, length);
        }
    }

    public static void main(String[] args) throws Exception {
        UpdateServer server = new UpdateServer(Path.of(args[0]), Integer.parseInt(args[1]), Path.of(args[2]), args[3].toCharArray());
        System.out.println("Serving " + args[0] + " at https://localhost:" + server.port() + PATH);
    }
}
