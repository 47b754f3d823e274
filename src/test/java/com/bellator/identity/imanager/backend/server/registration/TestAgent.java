package com.bellator.identity.imanager.backend.server.registration;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.bellator.common.security.CertUtil;
import com.bellator.common.security.SecurityUtil;
import com.bellator.identity.common.security.IdentityLicenseOids;
import com.bellator.identity.common.backend.startup.StartupAction;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.service.IHostRegistrationService;
import com.bellator.identity.imanager.backend.startup.ActivationStartupAction;
import com.bellator.identity.imanager.backend.util.CidConstants;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.x509.X509Name;
import org.codehaus.xfire.MessageContext;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * An agent as the registration service sees it: its key pair and certificate request, the
 * address it calls from, and the messages it sends (encrypted for the manager's activation
 * certificate and signed with its own key, or compressed and signed).
 */
public class TestAgent {

	public final String name;
	public final String address;
	public final String vmInfo;
	public final String osId;
	public final KeyPair keyPair;
	public X509Certificate certificate;

	/**
	 * The same two machines in every run (the evaluation licence counts activated machines, and a
	 * machine that registers again keeps its place): a workstation, and a VMware virtual machine.
	 * Each run makes them new keys.
	 */
	public static TestAgent physical() throws Exception {
		return new TestAgent("agent-a.agents.test", "10.20.0.11", null);
	}

	public static TestAgent virtual() throws Exception {
		return new TestAgent("agent-b.agents.test", "10.20.0.12", "vmware-4211c0de-0000-4000-8000-00000000000b");
	}

	/** @param vmInfo the VM id of a virtual machine, null for a physical one */
	public TestAgent(String name, String address, String vmInfo) throws Exception {
		this.name = name;
		this.address = address;
		this.vmInfo = vmInfo;
		this.osId = "S-1-5-21-" + Math.abs(name.hashCode());
		this.keyPair = keyPair();
	}

	public static KeyPair keyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** Registers this machine through registerV3 (plain request, plain answer). */
	public TestAgent registerV3(IHostRegistrationService service) throws Exception {
		certificate = CertUtil.decodeCertificate(Base64.getDecoder().decode(
				service.registerV3(Base64.getEncoder().encodeToString(certificateRequest()), context())));
		return this;
	}

	/** The DER bytes of the agent's certificate request with the attributes the manager reads. */
	byte[] certificateRequest() throws Exception {
		ASN1EncodableVector attributes = new ASN1EncodableVector();
		attributes.add(attribute(IdentityLicenseOids.TNT_LICENSE_FQDN_OID, name));
		attributes.add(attribute(IdentityLicenseOids.TNT_LICENSE_HARDWARE_INFO_OID,
				"net-" + name + ";disk-" + name));
		if (vmInfo != null) {
			attributes.add(attribute(IdentityLicenseOids.TNT_LICENSE_VM_INFO_OID, vmInfo));
		}
		attributes.add(attribute(IdentityLicenseOids.TNT_LICENSE_DRIVER_PARAMETERS_OID,
				"<params><os><description>Windows 10 Enterprise</description><os_id>" + osId + "</os_id></os></params>"));
		return CertUtil.generateCertificateRequest("SHA256withRSA", new X509Name("CN=" + name),
				new DERSet(attributes), keyPair).getEncoded();
	}

	private static Attribute attribute(DERObjectIdentifier oid, String value) {
		return new Attribute(oid, new DERSet(new DEROctetString(value.getBytes(StandardCharsets.UTF_8))));
	}

	/** Encrypted for the manager, Base64 text. */
	static String encrypt(byte[] data, PublicKey managerKey) throws Exception {
		return new String(SecurityUtil.encrypt(data, managerKey, true).getData(), StandardCharsets.US_ASCII);
	}

	/** Decrypts what the manager encrypted for this agent (Base64 or PEM-style text). */
	public byte[] decrypt(String text) throws Exception {
		return SecurityUtil.decrypt(SecurityUtil.pemUnformat(text).getBytes(StandardCharsets.US_ASCII),
				keyPair.getPrivate(), true).getData();
	}

	/** data#signature, the signature being the agent's over the data's bytes. */
	String signed(String data) throws Exception {
		return data + "#" + Base64.getEncoder().encodeToString(
				SecurityUtil.sign(data.getBytes(StandardCharsets.US_ASCII), keyPair.getPrivate(), CidConstants.getSignatureAlgorithm()));
	}

	static String gzipBase64(String text) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(text.getBytes(StandardCharsets.UTF_8));
		gzip.close();
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	public int sid() throws Exception {
		return Integer.parseInt(CertUtil.getStringExtension(certificate, "1.3.6.1.4.1.18956.13.6"));
	}

	/** The XFire context of a call from this agent's address, as the servlet controller fills it. */
	MessageContext context() {
		final String remote = address;
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) ->
						method.getName().equals("getRemoteAddr") ? remote : null);
		MessageContext context = new MessageContext();
		context.setProperty("XFireServletController.httpServletRequest", request);
		return context;
	}

	/**
	 * The portal is activated by the program's own start-up action (ActivationStartupAction), never
	 * by a key made here; without that action in the context the registration jobs cannot run.
	 */
	public static void requireActivation(ApplicationContext context) throws Exception {
		final PortalDao portalDao = context.getBean("portalDao", PortalDao.class);
		TransactionTemplate tt = new TransactionTemplate(context.getBean("transactionManager", PlatformTransactionManager.class));
		TransactionCallback<Boolean> activated = new TransactionCallback<Boolean>() {
			@Override
			public Boolean doInTransaction(TransactionStatus status) {
				return portalDao.isActivated();
			}
		};
		if (!tt.execute(activated)) {
			Map<String, ActivationStartupAction> actions = context.getBeansOfType(ActivationStartupAction.class);
			assumeFalse("blocked on issue 10: no ActivationStartupAction in the context", actions.isEmpty());
			for (StartupAction action : actions.values()) {
				action.onStartup();
			}
		}
		assertTrue("the portal is activated by ActivationStartupAction", tt.execute(activated));
	}

	/**
	 * An update request as the agent sends it; with an application, one inspection report of the
	 * hour before reportEnd holding it.
	 */
	public String updateRequest(int sid, String application, long reportEnd, String os, boolean withHardware) {
		SimpleDateFormat xsd = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		xsd.setTimeZone(TimeZone.getTimeZone("UTC"));
		StringBuilder xml = new StringBuilder("<update>")
				.append("<sid>").append(sid).append("</sid>")
				.append("<driver>win32-6.5.0-1</driver>")
				.append("<hostname>").append(name).append("</hostname>")
				.append("<ips>").append(address).append("</ips>")
				.append("<keytableVersion>0</keytableVersion>");
		if (withHardware) {
			xml.append("<HWInfo>net-").append(name).append(";disk-").append(name).append("</HWInfo>");
		}
		xml.append("<os><name>Windows</name><version>10.0</version><description>").append(os)
				.append("</description><patch_level>1</patch_level></os>");
		if (application != null) {
			xml.append("<monitorAgentDescriptor version=\"6\">")
					.append("<summaryReport startTime=\"").append(xsd.format(new Date(reportEnd - 3600000L)))
					.append("\" endTime=\"").append(xsd.format(new Date(reportEnd))).append("\">")
					.append("<memStats unit=\"MB\"><avgUsed>1024</avgUsed><peakUsed>2048</peakUsed><totalAlloc>8192</totalAlloc></memStats>")
					.append("<processStats cpuUnit=\"percent\" memoryUnit=\"MB\" ioUnit=\"KB\" cpuAvgUnit=\"MS\">")
					.append("<application><apName>editor.exe</apName><Id>4242</Id><path>C:\\Apps\\editor.exe</path></application>")
					.append("</processStats>")
					.append("<localaccounts><account><name>regtest-admin</name><admin>yes</admin></account></localaccounts>")
					.append("<dexStats><user><username>regtest-dex-user</username></user></dexStats>")
					.append("<profileDiskStats><label>regtest-profile-disk</label></profileDiskStats>")
					.append("<apInventory><application><apName>editor.exe</apName><package>").append(application)
					.append("</package><publisher>Test Publisher</publisher><version>2.1</version></application></apInventory>")
					.append("</summaryReport></monitorAgentDescriptor>");
		}
		return xml.append("</update>").toString();
	}
}
