package com.bellator.identity.imanager.backend.dao.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.KeyPair;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x509.X509Name;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

import com.bellator.common.security.CertUtil;
import com.bellator.common.security.KeyUtil;
import com.bellator.identity.common.data.LicensedProducts;
import com.bellator.identity.common.util.LicenseV2Util;
import com.bellator.identity.imanager.backend.dao.data.LicenseDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;

/**
 * The licence DAO takes only a licence signed by its CA. The CA here is made for this test only and
 * given to a DAO of the test's own; the server's DAO trusts no CA, as none is shipped.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
public class LicenseDaoTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Autowired
	private LicenseDao licenseDao;

	@Autowired
	private PortalXmlLicenseDaoImpl portalXmlLicenseDao;

	@Autowired
	private PortalDao portalDao;

	/** A licence as LicenseV2Util prints it, signed with the given key. */
	private String license(KeyPair signer) throws Exception {
		File keyFile = this.folder.newFile();
		FileUtils.writeStringToFile(keyFile, KeyUtil.encodeKey(signer.getPrivate()), "UTF-8");
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			LicenseV2Util.main(new String[] {"-ca_key_file", keyFile.getPath(), "-ca_key_pass", "",
					"-organization", "Example Org", "-contact_name", "Ann", "-contact_email", "ann@example.org",
					"-contact_number", "555", "-max_num_gateways", "2", "-max_num_drivers", "10",
					"-max_num_users", "20", "-enforce_driver_limit", "true", "-enforce_user_limit", "false",
					"-licensed_products", LicensedProducts.values()[0].name() + ":30:5",
					"-custom_reports_enabled", "true", "-additional_directories_enabled", "false", "-num_days", "30"});
		} finally {
			System.setOut(out);
		}
		String output = buffer.toString("UTF-8");
		return output.substring(output.indexOf("license:\n") + 9).trim();
	}

	@Test
	public void refusesLicenceNotSignedByItsCa() throws Exception {
		KeyPair ca = KeyUtil.generateKeyPair("RSA", 2048);
		KeyPair other = KeyUtil.generateKeyPair("RSA", 2048);
		String signedByCa = this.license(ca);
		String signedByOther = this.license(other);

		// the server's DAO: no CA certificate is shipped, so it takes no licence at all
		String before = this.portalDao.getPortal().getLicenseString();
		try {
			this.licenseDao.updateLicense(signedByCa, false, true);
			fail("licence taken without a CA certificate");
		} catch(DataAccessException e) {
			// refused
		}
		assertEquals(before, this.portalDao.getPortal().getLicenseString());

		// a DAO of this test that trusts the test CA: takes the CA's licence, refuses the other
		File caFile = this.folder.newFile("ca.pem");
		FileUtils.writeStringToFile(caFile, CertUtil.encodeCertificate(CertUtil.createSelfSignedCertificate(
				new X509Name("CN=Test licence CA"), new Date(), new Date(System.currentTimeMillis() + 86400000L),
				ca, true, null, "SHA256withRSA")), "UTF-8");
		PortalXmlLicenseDaoImpl dao = new PortalXmlLicenseDaoImpl();
		dao.setLicenceV2Util(this.portalXmlLicenseDao.getLicenceV2Util());
		dao.setCaCertLocation(caFile.toURI().toString());
		assertEquals("Example Org", dao.parseLicense(signedByCa, this.portalDao.getPortal()).getOrganization());
		try {
			dao.parseLicense(signedByOther, this.portalDao.getPortal());
			fail("licence taken that the CA did not sign");
		} catch(DataAccessException e) {
			// refused
		}
	}
}
