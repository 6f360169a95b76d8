/*
 * Stand-in for the app's update server, https://updates.example, which can't be had here: a small
 * HTTPS static file server on the JDK's HttpsServer that serves the files of one folder (latest.json,
 * the APKs) on 127.0.0.1:443. The build makes its certificate for updates.example, and the tests'
 * JVM settings point updates.example at this machine and trust that certificate. It runs in a JVM
 * of its own, as a server does, since Robolectric's security providers don't carry a TLS server.
 */
package ru.valnodex.aicourse;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateServer {
    /**
     * Arguments: the folder, a PKCS12 key store with the server's key and certificate, its
     * password. Prints "ready" once it listens and serves until its standard input closes.
     */
    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Paths.get(args[1]))) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file, body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("ready");
        while (System.in.read() != -1) {
            // Serves until the process that started it closes the pipe.
        }
        server.stop(0);
    }
}
