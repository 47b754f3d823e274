/*
 * Starts the gateway test server, registers a new gateway with a fresh system ID and a certificate
 * for a new RSA key, writes one version-2 audit file, and runs NetauditClient through
 * GatewayTestSupport.runTool against the NetauditService endpoint. Both tests go through upload:
 * the plain one uses the default settings, and the background one adds a 200 ms status poll time.
 * After the run, the file must be gone from the gateway's folder, a byte-identical copy must sit
 * in the manager's queue folder under the system ID, and the gateway's last audit record time must
 * equal the newest record time.
 */
package com.bellator.identity.igateway.backend.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bellator.common.security.KeyUtil;
import com.bellator.identity.imanager.backend.server.GatewayTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * NetauditClient's command line uploads a gateway's audit files to NetauditService, signed in with
 * the gateway's key: processed at once, or in the background with its status polled.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class NetauditClientTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Autowired
	private ApplicationContext context;

	@Value("${http.port}")
	private int httpPort;

	@Value("${netaudit.queue.dir}")
	private String queueDirectory;

	@Before
	public void startServer() throws Exception {
		GatewayTestSupport.startServer(this.context, this.httpPort);
	}

	@Test
	public void uploadsAuditFile() throws Exception {
		upload(false);
	}

	@Test
	public void uploadsAuditFileInBackgroundAndPollsStatus() throws Exception {
		upload(true);
	}

	private void upload(boolean async) throws Exception {
		KeyPair keys = KeyUtil.generateKeyPair("RSA", 2048);
		int sid = GatewayTestSupport.newSid();
		GatewayTestSupport.addGateway(this.context, "audit" + sid, "audit" + sid + ".test", sid,
				GatewayTestSupport.certificate(keys, "audit" + sid), "6.5.0-1");
		File key = this.folder.newFile("gateway.key");
		FileUtils.writeStringToFile(key, KeyUtil.encodeKey(keys.getPrivate()), "UTF-8");
		File audit = this.folder.newFolder("audit");
		// Record times are in seconds: 1700003600 for the plain upload and 1700007200 for the
		// background one, and the file holds one record 60 seconds earlier and one at that time.
		long newest = 1700000000L + (async ? 7200 : 3600);
		// The name is AUDDAT, the system ID and .1.data, e.g. AUDDAT42.1.data for ID 42; the same
		// name is looked up in the queue folder afterwards.
		File auditFile = new File(audit, "AUDDAT" + sid + ".1.data");
		FileUtils.writeByteArrayToFile(auditFile, auditData(sid, newest - 60, newest));

		Map<String, String> properties = new HashMap<String, String>();
		// The endpoint template keeps the ADDRESS_TO_REPLACE placeholder; the address passed to
		// the tool is 127.0.0.1.
		properties.put("netaudit.endpointTemplate",
				"http://ADDRESS_TO_REPLACE:" + this.httpPort + "/services/reporting/NetauditService");
		if (async) {
			properties.put("netaudit.asyncStatusPollTimeMs", "200");
		}
		// The tool arguments are the manager address, the audit folder, the system ID, the gateway
		// key file and the string none; the second element of the returned array is a string that
		// serves as the assertion message.
		Object[] run = GatewayTestSupport.runTool(NetauditClient.class, properties, "127.0.0.1",
				audit.getPath(), Integer.toString(sid), key.getPath(), "none");

		// sent files are deleted; the manager keeps them under the gateway's system ID
		assertFalse((String) run[1], auditFile.exists());
		File kept = new File(new File(this.queueDirectory, Integer.toString(sid)), auditFile.getName());
		assertTrue((String) run[1], Arrays.equals(FileUtils.readFileToByteArray(kept), auditData(sid, newest - 60, newest)));
		// Seconds become milliseconds, so for the plain upload 1700003600 is expected as
		// 1700003600000.
		assertEquals(newest * 1000, GatewayTestSupport.gatewayBySid(this.context, sid).getLastAuditRecordTime().getTime());
	}

	/**
	 * An audit file of version 2: the 64-byte header (name, version, SHA-1 digest of the records)
	 * and 36-byte records, one per time given.
	 */
	private static byte[] auditData(int sid, long... times) throws Exception {
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		for (long time : times) {
			// Each record is 36 bytes: two 4-byte groups, two single bytes, three little-endian
			// shorts, two big-endian shorts and four big-endian ints, the second and third of
			// which hold the system ID and the time.
			ByteBuffer record = ByteBuffer.allocate(36);
			record.put(new byte[] { 10, 0, 0, 1 }).put(new byte[] { 10, 0, 0, 2 }).put((byte) 6).put((byte) 0);
			// order() changes the byte order only for the puts that follow, so the first three
			// shorts are little-endian and the order is switched back before the next two.
			record.order(ByteOrder.LITTLE_ENDIAN).putShort((short) 0).putShort((short) 40000).putShort((short) 443);
			record.order(ByteOrder.BIG_ENDIAN).putShort((short) 1023).putShort((short) 32);
			// The time is cast to int; 1700007200 is below 2147483647, so it fits.
			record.putInt(7).putInt(sid).putInt((int) time).putInt(0);
			records.write(record.array());
		}
		ByteBuffer header = ByteBuffer.allocate(64);
		// The header is filled with spaces first, so the 6 bytes after the name up to offset 12
		// and the 28 bytes after the 20-byte digest, from offset 36 to 64, stay spaces.
		Arrays.fill(header.array(), (byte) ' ');
		header.put("AUDDAT".getBytes(StandardCharsets.US_ASCII));
		header.position(12);
		header.putInt(2);
		// The SHA-1 digest covers the record bytes only, which is why all records are built before
		// the header.
		header.put(MessageDigest.getInstance("SHA-1").digest(records.toByteArray()));
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		file.write(header.array());
		file.write(records.toByteArray());
		return file.toByteArray();
	}
}
