// Stand-in helper of the vSphere Web Services SDK (vim25) stand-in: the port VimService hands out.
// In place of SOAP it posts each call as JSON (see VimJsonCodec) to "<endpoint>/<operation>" and
// reads the answer or the fault back; the stand-in vCenter in stubs.vms answers it.
package com.vmware.vim25;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Backs a VimPortType proxy that is also a BindingProvider. The request context gives the
 * endpoint address, "javax.xml.ws.session.maintain" (keep the session cookie the server sets at
 * login) and "com.sun.xml.ws.connect.timeout" / "com.sun.xml.ws.request.timeout" in ms. A call the
 * server cannot be reached for, or answers with a fault the operation does not declare, throws
 * WebServiceException, as a SOAP port does.
 */
class VimHttpPort implements InvocationHandler {

	private static final String SESSION_MAINTAIN_PROPERTY = "javax.xml.ws.session.maintain";

	private static final String CONNECT_TIMEOUT_PROPERTY = "com.sun.xml.ws.connect.timeout";

	private static final String REQUEST_TIMEOUT_PROPERTY = "com.sun.xml.ws.request.timeout";

	private final Map<String, Object> requestContext = new HashMap<String, Object>();

	private final Map<String, Object> responseContext = new HashMap<String, Object>();

	private String sessionCookie;

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			if (method.getName().equals("equals")) {
				return proxy == args[0];
			}
			if (method.getName().equals("hashCode")) {
				return System.identityHashCode(proxy);
			}
			return "VimPortType[" + requestContext.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY) + "]";
		}
		if (method.getDeclaringClass() == BindingProvider.class) {
			if (method.getName().equals("getRequestContext")) {
				return requestContext;
			}
			if (method.getName().equals("getResponseContext")) {
				return responseContext;
			}
			throw new UnsupportedOperationException(method.getName());
		}
		return call(method, args);
	}

	private Object call(Method method, Object[] args) throws Exception {
		String endpoint = (String) requestContext.get(BindingProvider.ENDPOINT_ADDRESS_PROPERTY);
		if (endpoint == null) {
			throw new WebServiceException("No endpoint address set");
		}

		JsonArray jsonArgs = new JsonArray();
		Type[] paramTypes = method.getGenericParameterTypes();
		for (int i = 0; args != null && i < args.length; i++) {
			jsonArgs.add(VimJsonCodec.encode(args[i], paramTypes[i]));
		}

		JsonObject answer;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(endpoint + "/" + method.getName()).openConnection();
			conn.setConnectTimeout(intProperty(CONNECT_TIMEOUT_PROPERTY));
			conn.setReadTimeout(intProperty(REQUEST_TIMEOUT_PROPERTY));
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (sessionCookie != null) {
				conn.setRequestProperty("Cookie", sessionCookie);
			}
			OutputStream out = conn.getOutputStream();
			try {
				out.write(jsonArgs.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				out.close();
			}

			int status = conn.getResponseCode();
			String body = read(status < 400 ? conn.getInputStream() : conn.getErrorStream());
			String setCookie = conn.getHeaderField("Set-Cookie");
			if (setCookie != null && Boolean.TRUE.equals(requestContext.get(SESSION_MAINTAIN_PROPERTY))) {
				sessionCookie = setCookie.split(";", 2)[0];
			}
			responseContext.put("javax.xml.ws.http.response.code", status);
			if (body == null || body.isEmpty()) {
				throw new WebServiceException("HTTP " + status + " without a body from " + endpoint);
			}
			answer = JsonParser.parseString(body).getAsJsonObject();
		} catch (IOException e) {
			throw new WebServiceException("Failed to call " + method.getName() + " at " + endpoint, e);
		}

		if (answer.has("fault")) {
			throw fault(method, answer.get("fault").getAsString(),
					answer.has("message") ? answer.get("message").getAsString() : null);
		}
		return VimJsonCodec.decode(answer.get("result"), method.getGenericReturnType());
	}

	/**
	 * The fault class the operation declares under the fault's name, else a WebServiceException.
	 */
	private Exception fault(Method method, String faultName, String message) {
		for (Class<?> exceptionType : method.getExceptionTypes()) {
			if (exceptionType.getSimpleName().equals(faultName + "FaultMsg")) {
				try {
					return (Exception) exceptionType.getConstructor(String.class).newInstance(message);
				} catch (ReflectiveOperationException e) {
					break;
				}
			}
		}
		return new WebServiceException(faultName + ": " + message);
	}

	private int intProperty(String name) {
		Object value = requestContext.get(name);
		return (value != null) ? Integer.parseInt(value.toString()) : 0;
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buffer.write(chunk, 0, n);
			}
			return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
