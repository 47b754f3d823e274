// Stand-in for a Nutanix Prism server (which commands other machines and is not rebuilt): a plain
// HTTP server on localhost answering the Prism v1 REST calls the Nutanix connector stand-in makes,
// from a small made-up cluster. Start it with start(port) from a test, or run main.
package stubs.vms;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.Container;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.EntityCollection;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.Host;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.Metadata;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.StatsResponse;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.StatsSpecificResponse;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualDisk;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualMachine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves GET .../PrismGateway/services/rest/v1/{containers,hosts,vms,virtual_disks}/ and
 * .../{hosts,vms}/&lt;uuid&gt;/stats/?metrics=a,b&amp;startTimeInUsecs=&amp;endTimeInUsecs=&amp;intervalInSecs=
 * behind basic authentication. The cluster: one AHV host "ahv01", one container "default-container",
 * VMs "vdi01" and "vdi02" (on) and "vdi03" (off), one virtual disk each. Stats samples start at the
 * start time rounded down to the interval; a metric the entity has no base value for answers -1,
 * as Prism does for a value it lacks.
 */
public class NutanixPrismStandInServer {

	public static final int DEFAULT_PORT = 19440;
	public static final String DEFAULT_USER = "admin";
	public static final String DEFAULT_PASSWORD = "nutanix/4u";

	public static final String HOST_UUID = "0b7a4b1e-6a35-4d58-9c39-2f6f0b1f1a01";
	public static final String VDI01_UUID = "5f1d2c3b-4a59-4e6d-8c7b-1a2b3c4d5e01";
	public static final String VDI02_UUID = "5f1d2c3b-4a59-4e6d-8c7b-1a2b3c4d5e02";
	public static final String VDI03_UUID = "5f1d2c3b-4a59-4e6d-8c7b-1a2b3c4d5e03";

	private static final String BASE_PATH = "/PrismGateway/services/rest/v1/";
	private static final String CONTAINER_UUID = "c0a1b2c3-d4e5-4f60-8a1b-2c3d4e5f6a01";

	private final String authorization;
	private final Gson gson = new Gson();
	private final List<Container> containers = new ArrayList<Container>();
	private final List<Host> hosts = new ArrayList<Host>();
	private final List<VirtualMachine> vms = new ArrayList<VirtualMachine>();
	private final List<VirtualDisk> disks = new ArrayList<VirtualDisk>();
	/** entity uuid -> metric name -> base value */
	private final Map<String, Map<String, Long>> statBases = new HashMap<String, Map<String, Long>>();
	private HttpServer server;

	public NutanixPrismStandInServer(String userName, String password) {
		this.authorization = "Basic "
				+ Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8));
		build();
	}

	private void build() {
		Container container = new Container();
		container.setContainerUuid(CONTAINER_UUID);
		container.setName("default-container");
		container.setMaxCapacity(4398046511104L);
		container.setAdvertisedCapacity(2199023255552L);
		containers.add(container);

		Host host = new Host();
		host.setUuid(HOST_UUID);
		host.setName("ahv01");
		host.setCpuFrequencyInHz(2400000000L);
		host.setMemoryCapacityInBytes(274877906944L);
		host.setNumCpuCores(24);
		host.setNumCpuSockets(2);
		hosts.add(host);

		addVm(VDI01_UUID, "vdi01", "on", "10.0.20.11", 2, 4294967296L, 42949672960L, "d15c0000-0000-4000-8000-000000000001");
		addVm(VDI02_UUID, "vdi02", "on", "10.0.20.12", 4, 8589934592L, 64424509440L, "d15c0000-0000-4000-8000-000000000002");
		addVm(VDI03_UUID, "vdi03", "off", null, 2, 4294967296L, 42949672960L, "d15c0000-0000-4000-8000-000000000003");

		statBases.put(HOST_UUID, bases(new Object[] {"hypervisor_cpu_usage_ppm", 215000L, "hypervisor_memory_usage_ppm",
				452000L, "hypervisor_io_bandwidth_kBps", 3400L, "hypervisor_avg_io_latency_usecs", 1800L,
				"hypervisor_num_read_iops", 220L, "hypervisor_num_write_iops", 140L}));
		statBases.put(VDI01_UUID, bases(new Object[] {"hypervisor_cpu_usage_ppm", 120000L,
				"hypervisor_memory_usage_ppm", 380000L, "hypervisor_io_bandwidth_kBps", 900L}));
		statBases.put(VDI02_UUID, bases(new Object[] {"hypervisor_cpu_usage_ppm", 310000L,
				"hypervisor_memory_usage_ppm", 610000L, "hypervisor_io_bandwidth_kBps", 2100L}));
	}

	private void addVm(String uuid, String name, String powerState, String ip, int vcpus, long memory, long diskSize,
			String diskUuid) {
		VirtualDisk disk = new VirtualDisk();
		disk.setUuid(diskUuid);
		disk.setDiskCapacityInBytes(diskSize);
		disk.setNutanixNFSFilePath("/default-container/.acropolis/vmdisk/" + diskUuid);
		disk.setContainerUuid(CONTAINER_UUID);
		disks.add(disk);

		VirtualMachine vm = new VirtualMachine();
		vm.setUuid(uuid);
		vm.setVmName(name);
		vm.setNumVCpus(vcpus);
		vm.setMemoryCapacityInBytes(memory);
		vm.setHostUuid("on".equals(powerState) ? HOST_UUID : null);
		vm.setIpAddresses(ip != null ? Arrays.asList(ip) : new ArrayList<String>());
		vm.setHypervisorType("kKvm");
		vm.setPowerState(powerState);
		vm.setVdiskFilePaths(Arrays.asList(disk.getNutanixNFSFilePath()));
		vm.setNutanixVirtualDiskUuids(Arrays.asList(diskUuid));
		vms.add(vm);
	}

	private static Map<String, Long> bases(Object[] nameValuePairs) {
		Map<String, Long> bases = new LinkedHashMap<String, Long>();
		for (int i = 0; i < nameValuePairs.length; i += 2) {
			bases.put((String) nameValuePairs[i], (Long) nameValuePairs[i + 1]);
		}
		return bases;
	}

	/**
	 * Listens on 127.0.0.1 at the port (0 picks a free one, see getPort).
	 */
	public synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(BASE_PATH, new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				NutanixPrismStandInServer.this.handle(exchange);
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

	private <E> EntityCollection<E> collection(List<E> entities) {
		EntityCollection<E> collection = new EntityCollection<E>();
		Metadata metadata = new Metadata();
		// Only the count is set in the metadata, and count or page parameters of the request are
		// not read, so each list comes whole; Prism v1 pages its lists by those parameters and
		// also reports totals and start and end indexes.
		metadata.setCount(entities.size());
		collection.setMetadata(metadata);
		collection.setEntities(entities);
		return collection;
	}

	private boolean knows(String uuid, boolean host) {
		if (host) {
			for (Host h : hosts) {
				if (h.getUuid().equals(uuid)) {
					return true;
				}
			}
		} else {
			for (VirtualMachine vm : vms) {
				if (vm.getUuid().equals(uuid)) {
					return true;
				}
			}
		}
		return false;
	}

	private StatsResponse stats(String uuid, Map<String, String> query) {
		long now = System.currentTimeMillis() * 1000L;
		long interval = query.containsKey("intervalInSecs") ? Long.parseLong(query.get("intervalInSecs")) : 30;
		long end = query.containsKey("endTimeInUsecs") ? Long.parseLong(query.get("endTimeInUsecs")) : now;
		long start = query.containsKey("startTimeInUsecs") ? Long.parseLong(query.get("startTimeInUsecs"))
				: end - 12 * interval * 1000000L;
		long startSecs = (start / 1000000L) / interval * interval;
		Map<String, Long> bases = statBases.get(uuid);
		StatsResponse response = new StatsResponse();
		response.setStatsSpecificResponses(new ArrayList<StatsSpecificResponse>());
		for (String metric : query.get("metrics").split(",")) {
			StatsSpecificResponse stat = new StatsSpecificResponse();
			stat.setMetric(metric);
			stat.setStartTimeInUsecs(startSecs * 1000000L);
			stat.setIntervalInSecs((int) interval);
			List<Long> values = new ArrayList<Long>();
			Long base = (bases != null) ? bases.get(metric) : null;
			for (long t = startSecs; t * 1000000L < end; t += interval) {
				// Values are made up, where Prism reports measured ones: each is the base plus a
				// step of a twentieth of it (at least 1) times the sample's slot modulo 4. For
				// example, base 120000, interval 30 and t 60 give slot 2, so the value is 120000 +
				// 2 × 6000 = 126000.
				values.add(base != null ? base + ((t / interval) % 4) * Math.max(1, base / 20) : -1L);
			}
			stat.setValues(values);
			response.getStatsSpecificResponses().add(stat);
		}
		return response;
	}

	private static Map<String, String> query(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(URLDecoder.decode(nameValue[0], "UTF-8"),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
		}
		return query;
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Object answer;
		String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
		String[] parts = path.split("/");
		if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Prism\"");
			answer = message("Authentication failed");
		} else if (!"GET".equals(exchange.getRequestMethod())) {
			status = 405;
			answer = message("Method not allowed");
		} else if (parts.length == 1 && parts[0].equals("containers")) {
			answer = collection(containers);
		} else if (parts.length == 1 && parts[0].equals("hosts")) {
			answer = collection(hosts);
		} else if (parts.length == 1 && parts[0].equals("vms")) {
			answer = collection(vms);
		} else if (parts.length == 1 && parts[0].equals("virtual_disks")) {
			answer = collection(disks);
		} else if (parts.length == 3 && parts[2].equals("stats") && (parts[0].equals("hosts") || parts[0].equals("vms"))
				&& knows(parts[1], parts[0].equals("hosts"))) {
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			if (query.containsKey("metrics")) {
				answer = stats(parts[1], query);
			} else {
				status = 400;
				answer = message("metrics is required");
			}
		} else {
			// A single entity such as vms/<uuid>, or a stats path naming an unknown uuid, is
			// answered 404 here, though Prism v1 serves a GET on one host or VM by its uuid.
			status = 404;
			answer = message("Not found: " + path);
		}
		byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}

	private static Map<String, String> message(String text) {
		Map<String, String> message = new HashMap<String, String>();
		message.put("message", text);
		return message;
	}

	/**
	 * Arguments: [port [user password]]; runs until the process ends.
	 */
	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		NutanixPrismStandInServer server = new NutanixPrismStandInServer(args.length > 2 ? args[1] : DEFAULT_USER,
				args.length > 2 ? args[2] : DEFAULT_PASSWORD);
		server.start(port);
		System.out.println("Nutanix Prism stand-in listening on http://127.0.0.1:" + server.getPort() + BASE_PATH);
	}
}
