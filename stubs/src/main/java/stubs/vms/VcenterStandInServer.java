// Stand-in for a vCenter server (which commands other machines and is not rebuilt): a plain HTTP
// server on localhost that answers the calls of the vim25 stand-in port (com.vmware.vim25.VimService)
// from a VcenterStandInInventory. Start it with start(port) from a test, or run main.
package stubs.vms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vmware.vim25.VimJsonCodec;
import com.vmware.vim25.VimPortType;

/**
 * Serves POST /sdk/&lt;operation&gt; with the JSON arguments of a VimPortType operation and answers
 * {"result": ...} or, with HTTP 500, {"fault": name, "message": text}. A successful login sets the
 * session cookie; every operation but retrieveServiceContent and login needs it. The VMS row that
 * points at this server takes host 127.0.0.1, its port, encrypted false, and the user and password
 * the server was made with.
 */
public class VcenterStandInServer {

	public static final int DEFAULT_PORT = 18080;
	public static final String DEFAULT_USER = "administrator@vsphere.local";
	public static final String DEFAULT_PASSWORD = "vmware";

	private static final String COOKIE_NAME = "vmware_soap_session";

	private final VcenterStandInInventory inventory;
	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
	private HttpServer server;

	public VcenterStandInServer(String userName, String password) {
		this.inventory = new VcenterStandInInventory(userName, password);
	}

	/**
	 * Listens on 127.0.0.1 at the port (0 picks a free one, see getPort).
	 */
	public synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/sdk/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				VcenterStandInServer.this.handle(exchange);
			}
		});
		server.start();
	}

	public synchronized int getPort() {
		return server.getAddress().getPort();
	}

	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static Method operation(String name) {
		for (Method method : VimPortType.class.getMethods()) {
			if (method.getName().equals(name)) {
				return method;
			}
		}
		return null;
	}

	private String sessionOf(HttpExchange exchange) {
		List<String> cookies = exchange.getRequestHeaders().get("Cookie");
		if (cookies != null) {
			for (String header : cookies) {
				for (String cookie : header.split(";")) {
					String[] nameValue = cookie.trim().split("=", 2);
					if (nameValue.length == 2 && nameValue[0].equals(COOKIE_NAME) && sessions.contains(nameValue[1])) {
						return nameValue[1];
					}
				}
			}
		}
		return null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		JsonObject answer = new JsonObject();
		int status = 200;
		try {
			Method method = operation(exchange.getRequestURI().getPath().substring("/sdk/".length()));
			String session = sessionOf(exchange);
			if (method == null || !"POST".equals(exchange.getRequestMethod())) {
				status = 404;
				answer.addProperty("fault", "MethodNotFound");
				answer.addProperty("message", exchange.getRequestURI().getPath());
			} else if (session == null && !method.getName().equals("retrieveServiceContent")
					&& !method.getName().equals("login")) {
				status = 500;
				answer.addProperty("fault", "RuntimeFault");
				answer.addProperty("message", "NotAuthenticated: the session is not authenticated");
			} else {
				JsonArray jsonArgs = JsonParser.parseString(read(exchange.getRequestBody())).getAsJsonArray();
				Type[] types = method.getGenericParameterTypes();
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					args[i] = VimJsonCodec.decode(jsonArgs.get(i), types[i]);
				}
				try {
					Object result;
					synchronized (inventory) {
						result = method.invoke(inventory, args);
					}
					answer.add("result", VimJsonCodec.encode(result, method.getGenericReturnType()));
					if (method.getName().equals("login")) {
						session = UUID.randomUUID().toString();
						sessions.add(session);
						exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + session + "; Path=/; HttpOnly");
					} else if (method.getName().equals("logout")) {
						sessions.remove(session);
					}
				} catch (InvocationTargetException e) {
					String name = e.getCause().getClass().getSimpleName();
					status = 500;
					answer.addProperty("fault", name.endsWith("FaultMsg") ? name.substring(0, name.length() - "FaultMsg".length()) : "RuntimeFault");
					answer.addProperty("message", String.valueOf(e.getCause().getMessage()));
				}
			}
		} catch (Exception e) {
			status = 500;
			answer = new JsonObject();
			answer.addProperty("fault", "RuntimeFault");
			answer.addProperty("message", String.valueOf(e));
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, n);
		}
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Arguments: [port [user password]]; runs until the process ends.
	 */
	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		VcenterStandInServer server = new VcenterStandInServer(args.length > 2 ? args[1] : DEFAULT_USER,
				args.length > 2 ? args[2] : DEFAULT_PASSWORD);
		server.start(port);
		System.out.println("vCenter stand-in listening on http://127.0.0.1:" + server.getPort() + "/sdk");
	}
}
