// Stand-in for the release catalogue at https://hub.example: a small HTTPS server that serves the
// files under a folder by request path (GET only; 404 for a missing file or an unsafe path).
package de.galdalio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class HubServer implements AutoCloseable {
    /** The paths asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final Path root;
    private final HttpsServer server;

    public HubServer(Path root, Path keyStore, String password, int port) throws Exception {
        this.root = root.toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keyStore.toFile())) { keys.load(input, password.toCharArray()); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::serve);
        server.start();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        Path file = root.resolve(path.substring(1)).normalize();
        if (!"GET".equals(exchange.getRequestMethod())) exchange.sendResponseHeaders(405, -1);
        else if (!file.startsWith(root) || !Files.isRegularFile(file)) exchange.sendResponseHeaders(404, -1);
        else {
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream output = exchange.getResponseBody()) { Files.copy(file, output); }
        }
        exchange.close();
    }

    @Override public void close() { server.stop(0); }
}
