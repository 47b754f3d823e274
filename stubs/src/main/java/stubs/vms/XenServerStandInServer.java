// Stand-in for a XenServer host (which commands other machines and is not rebuilt): an XML-RPC
// server on localhost (Apache XML-RPC 3.1.3) answering the XenAPI calls that the served xen-api
// client makes for the XenServer reader of 026_backend, from a small made-up pool. Start it with
// start(port) from a test, or run main.
package stubs.vms;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Answers session.login_with_password / logout / get_this_host, and for every class C the calls
 * C.get_all, C.get_record and C.get_&lt;field&gt;, in XenAPI's form ({Status: Success, Value} or
 * {Status: Failure, ErrorDescription}); numbers go as strings, as XenAPI sends int64s. The pool:
 * host "xs01.lab.local" (two CPUs), storage repository "Local storage", the control domain, a
 * template, VM "app01" (running, a disk and a CD drive) and VM "app02" (halted, a disk).
 */
public class XenServerStandInServer {

	public static final int DEFAULT_PORT = 18081;
	public static final String DEFAULT_USER = "root";
	public static final String DEFAULT_PASSWORD = "xenroot";

	public static final String HOST_UUID = "6b1f4e2a-9c3d-4b5e-8f70-1a2b3c4d5e6f";
	public static final String APP01_UUID = "9e8d7c6b-5a49-4382-a1b0-c9d8e7f6a501";
	public static final String APP02_UUID = "9e8d7c6b-5a49-4382-a1b0-c9d8e7f6a502";

	private static final String NULL_REF = "OpaqueRef:NULL";

	private final String userName;
	private final String password;
	/** reference -> XenAPI class name */
	private final Map<String, String> classes = new LinkedHashMap<String, String>();
	/** reference -> record fields */
	private final Map<String, Map<String, Object>> records = new HashMap<String, Map<String, Object>>();
	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
	private String thisHost;
	private WebServer webServer;

	public XenServerStandInServer(String userName, String password) {
		this.userName = userName;
		this.password = password;
		build();
	}

	private Map<String, Object> add(String xenClass, String ref, String uuid) {
		Map<String, Object> record = new HashMap<String, Object>();
		record.put("uuid", uuid != null ? uuid : UUID.nameUUIDFromBytes(ref.getBytes()).toString());
		classes.put(ref, xenClass);
		records.put(ref, record);
		return record;
	}

	private void build() {
		thisHost = "OpaqueRef:host-1";
		Map<String, Object> host = add("host", thisHost, HOST_UUID);
		host.put("name_label", "xs01.lab.local");
		host.put("API_version_major", "1");
		host.put("API_version_minor", "2");
		host.put("metrics", "OpaqueRef:host_metrics-1");
		host.put("host_CPUs", new Object[] {"OpaqueRef:host_cpu-1", "OpaqueRef:host_cpu-2"});
		add("host_metrics", "OpaqueRef:host_metrics-1", null).put("memory_total", "34359738368");
		for (String cpu : new String[] {"OpaqueRef:host_cpu-1", "OpaqueRef:host_cpu-2"}) {
			Map<String, Object> cpuRecord = add("host_cpu", cpu, null);
			cpuRecord.put("speed", "2600");
			cpuRecord.put("host", thisHost);
		}

		Map<String, Object> sr = add("SR", "OpaqueRef:SR-1", null);
		sr.put("name_label", "Local storage");
		sr.put("type", "lvm");
		sr.put("shared", Boolean.FALSE);
		sr.put("physical_size", "536870912000");
		sr.put("physical_utilisation", "214748364800");

		Map<String, Object> dom0 = add("VM", "OpaqueRef:VM-0", null);
		dom0.put("name_label", "Control domain on host: xs01.lab.local");
		dom0.put("is_control_domain", Boolean.TRUE);
		dom0.put("is_a_template", Boolean.FALSE);
		dom0.put("power_state", "Running");
		Map<String, Object> template = add("VM", "OpaqueRef:VM-T", null);
		template.put("name_label", "Debian Stretch 9.0");
		template.put("is_control_domain", Boolean.FALSE);
		template.put("is_a_template", Boolean.TRUE);
		template.put("power_state", "Halted");

		addVm("OpaqueRef:VM-1", APP01_UUID, "app01", "Running", thisHost, new Date(System.currentTimeMillis() - 3L * 86400000L),
				"42949672960", true);
		addVm("OpaqueRef:VM-2", APP02_UUID, "app02", "Halted", NULL_REF, new Date(0), "21474836480", false);
	}

	private void addVm(String ref, String uuid, String name, String powerState, String residentOn, Date startTime,
			String diskSize, boolean withCdDrive) {
		String n = ref.substring(ref.lastIndexOf('-') + 1);
		Map<String, Object> vm = add("VM", ref, uuid);
		vm.put("name_label", name);
		vm.put("is_control_domain", Boolean.FALSE);
		vm.put("is_a_template", Boolean.FALSE);
		vm.put("power_state", powerState);
		vm.put("resident_on", residentOn);
		vm.put("affinity", thisHost);
		vm.put("metrics", "OpaqueRef:VM_metrics-" + n);
		add("VM_metrics", "OpaqueRef:VM_metrics-" + n, null).put("start_time", startTime);

		List<Object> vbds = new ArrayList<Object>();
		String vdiRef = "OpaqueRef:VDI-" + n;
		Map<String, Object> vdi = add("VDI", vdiRef, null);
		vdi.put("name_label", name + " disk 0");
		vdi.put("virtual_size", diskSize);
		vdi.put("SR", "OpaqueRef:SR-1");
		vdi.put("location", vdi.get("uuid"));
		Map<String, Object> diskVbd = add("VBD", "OpaqueRef:VBD-" + n + "-0", null);
		diskVbd.put("VM", ref);
		diskVbd.put("VDI", vdiRef);
		diskVbd.put("userdevice", "0");
		diskVbd.put("type", "Disk");
		vbds.add("OpaqueRef:VBD-" + n + "-0");
		if (withCdDrive) {
			Map<String, Object> cdVbd = add("VBD", "OpaqueRef:VBD-" + n + "-3", null);
			cdVbd.put("VM", ref);
			cdVbd.put("VDI", NULL_REF);
			cdVbd.put("userdevice", "3");
			cdVbd.put("type", "CD");
			vbds.add("OpaqueRef:VBD-" + n + "-3");
		}
		vm.put("VBDs", vbds.toArray());
	}

	/**
	 * Listens on 127.0.0.1 at the port (0 picks a free one, see getPort).
	 */
	public synchronized void start(int port) throws IOException {
		webServer = new WebServer(port, InetAddress.getLoopbackAddress());
		XmlRpcServerConfigImpl config = new XmlRpcServerConfigImpl();
		config.setTimeZone(TimeZone.getTimeZone("UTC"));
		webServer.getXmlRpcServer().setConfig(config);
		webServer.getXmlRpcServer().setHandlerMapping(new XmlRpcHandlerMapping() {
			public XmlRpcHandler getHandler(String name) {
				return new XmlRpcHandler() {
					public Object execute(XmlRpcRequest request) throws XmlRpcException {
						Object[] params = new Object[request.getParameterCount()];
						for (int i = 0; i < params.length; i++) {
							params[i] = request.getParameter(i);
						}
						synchronized (XenServerStandInServer.this) {
							return call(request.getMethodName(), params);
						}
					}
				};
			}
		});
		webServer.start();
	}

	public synchronized int getPort() {
		return webServer.getPort();
	}

	public synchronized void stop() {
		if (webServer != null) {
			webServer.shutdown();
			webServer = null;
		}
	}

	private static Map<String, Object> success(Object value) {
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("Status", "Success");
		answer.put("Value", value != null ? value : "");
		return answer;
	}

	private static Map<String, Object> failure(String... description) {
		Map<String, Object> answer = new HashMap<String, Object>();
		answer.put("Status", "Failure");
		answer.put("ErrorDescription", description);
		return answer;
	}

	private Map<String, Object> call(String method, Object[] params) {
		if (method.equals("session.login_with_password")) {
			if (params.length < 2 || params.length > 3) {
				return failure("MESSAGE_PARAMETER_COUNT_MISMATCH", method, "2", String.valueOf(params.length));
			}
			if (!userName.equals(params[0]) || !password.equals(params[1])) {
				return failure("SESSION_AUTHENTICATION_FAILED", String.valueOf(params[0]),
						"Authentication failure");
			}
			String session = "OpaqueRef:session-" + UUID.randomUUID();
			sessions.add(session);
			return success(session);
		}
		if (params.length == 0 || !sessions.contains(params[0])) {
			return failure("SESSION_INVALID", params.length > 0 ? String.valueOf(params[0]) : "");
		}
		if (method.equals("session.logout")) {
			sessions.remove(params[0]);
			return success("");
		}
		if (method.equals("session.get_this_host")) {
			return success(thisHost);
		}
		int dot = method.indexOf('.');
		String xenClass = (dot > 0) ? method.substring(0, dot) : "";
		String call = method.substring(dot + 1);
		// Any class name gets an answer here, an empty array when no reference has that class,
		// unlike XenAPI, which answers MESSAGE_METHOD_UNKNOWN for a class it does not have.
		if (call.equals("get_all")) {
			List<String> refs = new ArrayList<String>();
			for (Map.Entry<String, String> entry : classes.entrySet()) {
				if (entry.getValue().equals(xenClass)) {
					refs.add(entry.getKey());
				}
			}
			return success(refs.toArray());
		}
		if (call.startsWith("get_") && params.length == 2) {
			String ref = String.valueOf(params[1]);
			if (!xenClass.equals(classes.get(ref))) {
				return failure("HANDLE_INVALID", xenClass, ref);
			}
			Map<String, Object> record = records.get(ref);
			// The record holds only the fields set in build and addVm, while a XenAPI record
			// carries every field of its class; the control domain and the template, for instance,
			// have no resident_on, metrics or VBDs here.
			if (call.equals("get_record")) {
				return success(record);
			}
			String field = call.substring("get_".length());
			// A field that the record lacks falls through to MESSAGE_METHOD_UNKNOWN, where XenAPI
			// would return the field's value for any field its class defines.
			if (record.containsKey(field)) {
				return success(record.get(field));
			}
		}
		return failure("MESSAGE_METHOD_UNKNOWN", method);
	}

	/**
	 * Arguments: [port [user password]]; runs until the process ends.
	 */
	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		XenServerStandInServer server = new XenServerStandInServer(args.length > 2 ? args[1] : DEFAULT_USER,
				args.length > 2 ? args[2] : DEFAULT_PASSWORD);
		server.start(port);
		System.out.println("XenServer stand-in listening on http://127.0.0.1:" + server.getPort() + "/");
	}
}
