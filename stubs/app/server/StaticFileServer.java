package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the app's servers (weather, landscapes, thumbnails): serves the files of one folder
 * by request path, whatever the host, on this machine. The app's fixed hosts reach it through the
 * JVM's http.proxyHost and http.proxyPort settings. A missing file answers 404.
 */
public class StaticFileServer {
	private final HttpServer myServer;
	private final File myRoot;

	/**
	 * Port 0 takes a free port.
	 */
	public StaticFileServer(File root, int port) throws IOException {
		myRoot = root;
		myServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		myServer.createContext("/", this::handle);
		myServer.start();
	}

	public int getPort() {
		return myServer.getAddress().getPort();
	}

	/**
	 * Sends the app's plain http traffic to this server.
	 */
	public void becomeProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
	}

	public void stop() {
		myServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		File file = new File(myRoot, exchange.getRequestURI().getPath());
		boolean inRoot = file.getCanonicalPath().startsWith(myRoot.getCanonicalPath() + File.separator);
		if (!inRoot || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
