// Stand-in for the remote reporting API that APIV1ReportExportDaoImpl posts custom-report queries to
// (an outside service no registry serves): a plain HTTP server on localhost. Start it with
// start(port) from a test, or run main with the port of the setting reporting.api.endpoint.
package stubs.reporting;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers POST /api/v1/report, whose body is the JSON object of a query. A query that names its
 * report ("code") gets back CSV: a header line "parameter,value" and one line per parameter of the
 * query, in name order (the dates, the output settings and the query's own keys), values in double
 * quotes. A body that is not a JSON object, or a query without "code", is answered 400; any other
 * path or method 404.
 */
public class ReportApiStandInServer {

	public static final String PATH = "/api/v1/report";

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
			send(exchange, 404, "not found\n");
			return;
		}
		Map<?, ?> query;
		try {
			query = new Gson().fromJson(read(exchange.getRequestBody()), Map.class);
		} catch (JsonSyntaxException e) {
			query = null;
		}
		if (query == null || query.get("code") == null) {
			send(exchange, 400, "query without report code\n");
			return;
		}
		StringBuilder csv = new StringBuilder("parameter,value\r\n");
		for (Map.Entry<?, ?> e : new TreeMap<Object, Object>(query).entrySet()) {
			csv.append(e.getKey()).append(",\"").append(String.valueOf(e.getValue()).replace("\"", "\"\"")).append("\"\r\n");
		}
		exchange.getResponseHeaders().set("Content-Type", "text/csv; charset=UTF-8");
		send(exchange, 200, csv.toString());
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			bytes.write(buf, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
		start(port);
		System.out.println("report API stand-in on http://127.0.0.1:" + port + PATH);
	}
}
