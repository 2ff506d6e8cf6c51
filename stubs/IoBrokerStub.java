/**
 * Stand-in for ioBroker's simple-api, which can't be reached here. HTTP on 127.0.0.1:<port>:
 * GET /set/<id>?value=<v> stores and prints the value, GET /get/<id> answers the stored value.
 *
 * Start: java stubs/IoBrokerStub.java [port, default 8087]
 * The program then gets camera_N_iobroker_ip=127.0.0.1:<port>.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IoBrokerStub {

	private static final Map<String, String> states = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/set/", IoBrokerStub::set);
		server.createContext("/get/", IoBrokerStub::get);
		server.start();
		System.out.println("ioBroker simple-api stand-in on http://127.0.0.1:" + port);
	}

	private static void set(HttpExchange exchange) throws IOException {
		String id = id(exchange, "/set/");
		String query = exchange.getRequestURI().getRawQuery();
		String value = null;
		for (String parameter : query == null ? new String[0] : query.split("&")) {
			if (parameter.startsWith("value="))
				value = URLDecoder.decode(parameter.substring(6), StandardCharsets.UTF_8);
		}
		if (value == null) {
			answer(exchange, 400, "{\"error\":\"no value given\"}");
			return;
		}
		states.put(id, value);
		System.out.println("set " + id + " = " + value);
		answer(exchange, 200, "{\"id\":" + quote(id) + ",\"value\":" + quote(value) + "}");
	}

	private static void get(HttpExchange exchange) throws IOException {
		String id = id(exchange, "/get/");
		String value = states.get(id);
		if (value == null)
			answer(exchange, 404, "{\"error\":" + quote("datapoint \"" + id + "\" not found") + "}");
		else
			answer(exchange, 200, "{\"id\":" + quote(id) + ",\"val\":" + quote(value) + "}");
	}

	private static String id(HttpExchange exchange, String prefix) {
		return exchange.getRequestURI().getPath().substring(prefix.length());
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void answer(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
