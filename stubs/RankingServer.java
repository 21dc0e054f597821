// Stand-in for the ranking server behind the operator's WAP gateway. The game's JVM uses it as its
// HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so no request leaves this machine.
// It serves the file of its folder that the request's path names, 404 for a missing one, and a new
// user ID for each getid.jsp. Start: java -cp target/classes RankingServer PORT FOLDER
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RankingServer implements HttpHandler {
	static int lastId = 10000;

	final File folder;

	RankingServer(File folder) {
		this.folder = folder;
	}

	public static HttpServer start(int port, String folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new RankingServer(new File(folder)));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Ranking stand-in on 127.0.0.1:" + args[0] + ", serving " + args[1]);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String name = new File(exchange.getRequestURI().getPath()).getName();
		File file = new File(folder, name);
		byte[] body = null;
		if (name.equals("getid.jsp")) {
			body = String.valueOf(++lastId).getBytes();
		}
		else if (file.isFile()) {
			body = Files.readAllBytes(file.toPath());
		}
		System.out.println(exchange.getRequestURI() + (body == null ? " 404" : " 200"));
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		}
		else {
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}
}
