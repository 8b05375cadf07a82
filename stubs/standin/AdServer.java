/*
 * Stand-in for the ad server (an ad service, not rebuilt): serves the placeholder image
 * stubs/standin/add01.png at the path of an address on this machine, such as Const.SERVICE_URL
 * as the build sets it. Run from the project folder. See README, "stubs/".
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class AdServer {

    private AdServer() {
    }

    public static HttpServer start(String address) throws IOException {
        URL url = new URL(address);
        final byte[] image = Files.readAllBytes(Paths.get("stubs/standin/add01.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, image.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(image);
            }
        });
        server.start();
        return server;
    }

    /** Serves until stopped, at the address given, or the one the build sets. */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : "http://127.0.0.1:18080/add01.png");
    }
}
