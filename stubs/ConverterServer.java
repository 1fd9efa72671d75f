/*
 * Stand-in for the remote HTTP converter server, which can't be had here. It converts nothing: it
 * answers a POST to /convert with the request's parameters, one "name=value" line each, an empty
 * line and the request's body, so that the client library can be used for real on this machine.
 *
 * Run: java stubs/ConverterServer.java PORT
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ConverterServer {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/convert", ConverterServer::convert);
		server.start();
		System.out.println("converter stand-in listening on localhost:" + port);
	}

	static void convert(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			exchange.sendResponseHeaders(405, -1);
			exchange.close();
			return;
		}
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		String mode = null;
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String name = decode(eq < 0 ? pair : pair.substring(0, eq));
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				if (name.equals("mode")) mode = value;
				answer.writeBytes((name + "=" + value + "\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		if (!"ndoc".equals(mode) && !"binary".equals(mode)) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		answer.write('\n');
		answer.writeBytes(exchange.getRequestBody().readAllBytes());
		exchange.sendResponseHeaders(200, answer.size());
		answer.writeTo(exchange.getResponseBody());
		exchange.close();
	}

	static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}
}
