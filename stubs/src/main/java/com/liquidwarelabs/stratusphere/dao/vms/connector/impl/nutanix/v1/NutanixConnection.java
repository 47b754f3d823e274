// Stand-in: replaces the outside vendor's Nutanix Prism v1 connector, which no registry serves.
// Written from its callers (NutanixVirtualManagementSystemDataDaoImpl and its connection holder in
// 026_backend): it calls the Prism v1 REST API over HTTP(S) with basic authentication and reads
// the JSON answers through Gson into the om types.
package com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.ContainerEntityCollection;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.HostEntityCollection;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.StatsResponse;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualDiskEntityCollection;
import com.liquidwarelabs.stratusphere.dao.vms.connector.impl.nutanix.v1.om.VirtualMachineEntityCollection;

/**
 * One Prism endpoint, "http(s)://host:port/PrismGateway/services/rest/v1" (port 9440 when none is
 * given). Each call is one GET; an answer other than 2xx, or one that is not the expected JSON,
 * throws IOException. destroy closes the HTTP client.
 */
public class NutanixConnection {

	private static final String BASE_PATH = "/PrismGateway/services/rest/v1";

	private static final int DEFAULT_PORT = 9440;

	private static final int CONNECT_TIMEOUT_MS = 10000;

	private final String baseUrl;

	private final String authorization;

	private final CloseableHttpClient client;

	private final Gson gson = new Gson();

	public NutanixConnection(String host, Integer port, boolean encrypted, String user, String password) {
		this.baseUrl = (encrypted ? "https" : "http") + "://" + host + ":" + (port != null ? port : DEFAULT_PORT) + BASE_PATH;
		this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		this.client = HttpClients.custom()
				.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT_MS).build())
				.build();
	}

	public ContainerEntityCollection getContainers() throws IOException {
		return get("/containers/", ContainerEntityCollection.class);
	}

	public HostEntityCollection getHosts() throws IOException {
		return get("/hosts/", HostEntityCollection.class);
	}

	public VirtualDiskEntityCollection getVirtualDisks() throws IOException {
		return get("/virtual_disks/", VirtualDiskEntityCollection.class);
	}

	public VirtualMachineEntityCollection getVirtualMachines() throws IOException {
		return get("/vms/", VirtualMachineEntityCollection.class);
	}

	/**
	 * Samples of the named metrics for one host; a null start, end or interval is left out of the
	 * query, so Prism picks its own.
	 */
	public StatsResponse getHostStats(String hostUuid, List<String> metrics, Date start, Date end, Integer intervalSecs)
			throws IOException {
		return get(statsPath("/hosts/", hostUuid, metrics, start, end, intervalSecs), StatsResponse.class);
	}

	public StatsResponse getVmStats(String vmUuid, List<String> metrics, Date start, Date end, Integer intervalSecs)
			throws IOException {
		return get(statsPath("/vms/", vmUuid, metrics, start, end, intervalSecs), StatsResponse.class);
	}

	public void destroy() throws IOException {
		client.close();
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	private static String statsPath(String entityPath, String uuid, List<String> metrics, Date start, Date end,
			Integer intervalSecs) throws IOException {
		StringBuilder path = new StringBuilder(entityPath).append(encode(uuid)).append("/stats/?metrics=");
		for (int i = 0; i < metrics.size(); i++) {
			path.append(i > 0 ? "," : "").append(encode(metrics.get(i)));
		}
		if (start != null) {
			path.append("&startTimeInUsecs=").append(start.getTime() * 1000L);
		}
		if (end != null) {
			path.append("&endTimeInUsecs=").append(end.getTime() * 1000L);
		}
		if (intervalSecs != null) {
			path.append("&intervalInSecs=").append(intervalSecs);
		}
		return path.toString();
	}

	private <T> T get(String path, Class<T> type) throws IOException {
		HttpGet request = new HttpGet(baseUrl + path);
		request.setHeader(HttpHeaders.AUTHORIZATION, authorization);
		request.setHeader(HttpHeaders.ACCEPT, "application/json");
		CloseableHttpResponse response = client.execute(request);
		try {
			int status = response.getStatusLine().getStatusCode();
			String body = (response.getEntity() != null) ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : null;
			if (status < 200 || status >= 300) {
				throw new IOException("Prism answered " + response.getStatusLine() + " for " + path
						+ (body != null ? ": " + body : ""));
			}
			try {
				return gson.fromJson(body, type);
			} catch (JsonParseException e) {
				throw new IOException("Unexpected answer from Prism for " + path, e);
			}
		} finally {
			response.close();
		}
	}

	@Override
	public String toString() {
		return "NutanixConnection: " + baseUrl;
	}
}
