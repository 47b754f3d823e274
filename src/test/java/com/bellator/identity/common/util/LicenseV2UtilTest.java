/*
 * Runs LicenseV2Util's main with a freshly generated 2048-bit RSA key as the CA key, captures what
 * it prints and checks the signed licence in it, then runs it again without the -num_days option
 * and expects no licence.
 */
package com.bellator.identity.common.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.KeyPair;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.bellator.common.security.KeyUtil;
import com.bellator.identity.common.data.LicensedProducts;

/**
 * The licenseutil command line, run with a CA key made for this run only.
 */
public class LicenseV2UtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Swaps System.out for a UTF-8 buffer while main runs and puts the old stream back in finally,
	 * so the output is captured even when main throws, and later tests print normally.
	 */
	private String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			LicenseV2Util.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8");
	}

	/**
	 * -num_days and its value are the last two entries, so copying all but the final two elements
	 * gives the same arguments without that option; the CA key password is empty in both cases.
	 */
	private String[] args(String keyFile, boolean withNumDays) {
		String[] all = {"-ca_key_file", keyFile, "-ca_key_pass", "", "-organization", "Example Org",
				"-contact_name", "Ann", "-contact_email", "ann@example.org", "-contact_number", "555",
				"-max_num_gateways", "2", "-max_num_drivers", "10", "-max_num_users", "20",
				"-enforce_driver_limit", "true", "-enforce_user_limit", "false",
				"-licensed_products", LicensedProducts.values()[0].name() + ":30:5", "-custom_reports_enabled", "true",
				"-additional_directories_enabled", "false", "-num_days", "30"};
		if(withNumDays) {
			return all;
		}
		String[] missing = new String[all.length - 2];
		System.arraycopy(all, 0, missing, 0, missing.length);
		return missing;
	}

	@Test
	public void printsSignedLicenseAndRefusesMissingOption() throws Exception {
		KeyPair ca = KeyUtil.generateKeyPair("RSA", 2048);
		File keyFile = this.folder.newFile("ca.key");
		FileUtils.writeStringToFile(keyFile, KeyUtil.encodeKey(ca.getPrivate()), "UTF-8");

		String output = this.run(this.args(keyFile.getPath(), true));
		assertTrue(output, output.contains("license_organization: Example Org"));
		// The licence follows the line license: and is MIME Base64, which tolerates line breaks;
		// the offset 9 is the length of license: plus its newline.
		String xml = new String(Base64.getMimeDecoder().decode(output.substring(output.indexOf("license:\n") + 9).trim()), "UTF-8");
		assertTrue(xml, xml.contains("<organization>Example Org</organization>"));
		// Both the signature and the signatureV2 elements must be present in the decoded XML.
		assertTrue(xml, xml.contains("<signature>") && xml.contains("<signatureV2>"));

		String refused = this.run(this.args(keyFile.getPath(), false));
		// Without -num_days the tool prints no license: section at all.
		assertFalse(refused, refused.contains("license:"));
	}
}
