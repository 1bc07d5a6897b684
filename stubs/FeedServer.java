// Stand-in for the app feed server at appfeed.example, which can't be had here: a small HTTP server
// on 127.0.0.1 over a folder, feed.xml at "/" and any other file by its path.
// The app reaches it through the JVM's http.proxyHost and http.proxyPort.
// Run: java stubs/FeedServer.java 8089 stubs/feed
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FeedServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			File file = new File(args[1], path.equals("/") ? "feed.xml" : path);
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}
}
