/*
 * Stand-in for the rates feed server, which can't be reached from here. It serves one XML rates
 * file at the path CurrencyFetcher asks for and answers 404 elsewhere. The file is read again on
 * every request, so a changed file is served at once.
 *
 * Run: java stubs/feed/FeedServer.java stubs/feed/rates.xml 8089
 * The app keeps its URL; -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089 sends it here.
 */
package feed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

public final class FeedServer {
    public static final String PATH = "/cron/cache/app_v2.xml";

    private final HttpServer server;
    private final AtomicInteger requests = new AtomicInteger();

    public FeedServer(final Path feed, final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[0];
            int status = 404;
            // Through a proxy the request line carries the whole URL, so only its path is compared.
            if (PATH.equals(exchange.getRequestURI().getPath())) {
                requests.incrementAndGet();
                body = Files.readAllBytes(feed);
                status = 200;
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** How many times the feed was served. */
    public int requests() {
        return requests.get();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(final String[] args) throws IOException {
        FeedServer server = new FeedServer(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Feed server on 127.0.0.1:" + server.port() + PATH);
    }
}
