// Stands in for the map and image host: serves the files under a folder over HTTP on this machine.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FileServer {
    private final HttpServer mServer;
    private volatile String mLastRequest;

    private FileServer(final File root, int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", exchange -> {
            mLastRequest = exchange.getRequestURI().toString();
            File file = new File(root, exchange.getRequestURI().getPath());
            if ("GET".equals(exchange.getRequestMethod()) && file.isFile()) {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        mServer.start();
    }

    /** Port 0 takes any free port. */
    public static FileServer start(File root, int port) throws IOException {
        return new FileServer(root, port);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The path and query of the last request. */
    public String lastRequest() {
        return mLastRequest;
    }

    /** Arguments: folder port. */
    public static void main(String[] args) throws IOException {
        FileServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " at http://localhost:" + server.getPort() + "/");
    }
}
