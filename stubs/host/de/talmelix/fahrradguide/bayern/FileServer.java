// Stand-in for the publisher's web server (appconfig.plist's additionalResourcesWebserverPath and
// dataFileURL): a static file server on localhost that serves the folder the build assembles in
// target/server, for GET and HEAD, with Last-Modified.
package de.talmelix.fahrradguide.bayern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FileServer {

	public static final int PORT = 8642;

	private static HttpServer server;

	/** Starts the server once per process; later calls keep the running one. */
	public static synchronized void start(final File root) throws IOException {
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
		} catch (BindException e) {
			return; // another process serves it already
		}
		server.createContext("/", exchange -> serve(exchange, root));
		server.start();
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private static void serve(HttpExchange exchange, File root) throws IOException {
		File file = new File(root, URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8"));
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
		exchange.getResponseHeaders().set("Last-Modified", rfc822.format(new Date(file.lastModified())));
		exchange.sendResponseHeaders(200, head ? -1 : file.length());
		if (!head) {
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		}
		exchange.close();
	}
}
