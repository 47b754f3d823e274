package com.bellator.common.security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBoolean;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTags;
import org.bouncycastle.asn1.x509.Attribute;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * X.509 certificate and PKCS#10 certification request helpers. Certificates and requests are
 * written as PEM text; reading takes PEM text, bare Base64 text or DER bytes. Extensions given
 * as a map (OID text to value) are added as non-critical extensions.
 */
public final class CertUtil {

	private static final String PEM_MARKER = "-----BEGIN";

	private static final String CERTIFICATE_TYPE = "X.509";

	/** Tag of a DER SEQUENCE, the first byte of every DER certificate and request. */
	private static final int DER_SEQUENCE = 0x30;

	private CertUtil() {
	}

	/**
	 * @param certificate the certificate
	 * @return the certificate as PEM text ("-----BEGIN CERTIFICATE-----")
	 */
	public static String encodeCertificate(X509Certificate certificate) throws IOException {
		return writePem(certificate);
	}

	/**
	 * @param text the certificate as PEM or Base64 text
	 * @return the certificate
	 */
	public static X509Certificate decodeCertificate(String text) throws CertificateException {
		return decodeCertificate(text.getBytes(StandardCharsets.US_ASCII));
	}

	/**
	 * @param data the certificate as DER bytes, or as PEM or Base64 text
	 * @return the certificate
	 */
	public static X509Certificate decodeCertificate(byte[] data) throws CertificateException {
		return decodeCertificate(new ByteArrayInputStream(toDerOrPem(data)));
	}

	/**
	 * @param in a stream of the certificate as DER bytes or PEM text
	 * @return the certificate
	 */
	public static X509Certificate decodeCertificate(InputStream in) throws CertificateException {
		return (X509Certificate) CertificateFactory.getInstance(CERTIFICATE_TYPE).generateCertificate(in);
	}

	/**
	 * @param request the request
	 * @return the request as PEM text ("-----BEGIN CERTIFICATE REQUEST-----")
	 */
	public static String encodeCertificateRequest(PKCS10CertificationRequest request) throws IOException {
		return writePem(request);
	}

	/**
	 * @param text the request as PEM or Base64 text
	 * @return the request
	 */
	public static PKCS10CertificationRequest decodeCertificateRequest(String text) throws IOException {
		return new PKCS10CertificationRequest(toRequestDer(text.getBytes(StandardCharsets.US_ASCII)));
	}

	/**
	 * @param data the request as DER bytes, or as PEM or Base64 text
	 * @param verify true to check the request's signature with its own public key
	 * @return the request
	 * @throws SignatureException if verify is set and the signature does not match
	 */
	public static PKCS10CertificationRequest decodeCertificateRequest(byte[] data, boolean verify)
			throws IOException, SignatureException, NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException {
		PKCS10CertificationRequest request = new PKCS10CertificationRequest(toRequestDer(data));
		if (verify && !request.verify()) {
			throw new SignatureException("The certification request's signature does not match its key");
		}
		return request;
	}

	/**
	 * @param signatureAlgorithm the signature algorithm, e.g. "SHA256withRSA"
	 * @param subject the subject name
	 * @param attributes the request attributes, or null
	 * @param keyPair the key pair: the public key goes in the request, the private key signs it
	 * @return the signed request
	 */
	public static PKCS10CertificationRequest generateCertificateRequest(String signatureAlgorithm, X509Name subject,
			ASN1Set attributes, KeyPair keyPair)
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException {
		return new PKCS10CertificationRequest(signatureAlgorithm, subject, keyPair.getPublic(), attributes,
				keyPair.getPrivate(), SecurityUtil.PROVIDER.getName());
	}

	/**
	 * Makes a certificate signed with its own key.
	 *
	 * @param subject subject and issuer name
	 * @param notBefore start of validity
	 * @param notAfter end of validity
	 * @param keyPair the certificate's key pair
	 * @param ca true for a CA certificate (basic constraints)
	 * @param extensions further extensions by OID text, or null
	 * @param signatureAlgorithm the signature algorithm, e.g. "SHA256withRSA"
	 * @return the certificate
	 * @throws CertificateParsingException if the extensions cannot be built
	 */
	public static X509Certificate createSelfSignedCertificate(X509Name subject, Date notBefore, Date notAfter,
			KeyPair keyPair, boolean ca, Map<String, ASN1Encodable> extensions, String signatureAlgorithm)
			throws CertificateEncodingException, CertificateParsingException, InvalidKeyException,
			NoSuchProviderException, SignatureException, NoSuchAlgorithmException {
		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(new BigInteger(63, SecurityUtil.SECURE_RANDOM));
		generator.setIssuerDN(subject);
		generator.setSubjectDN(subject);
		generator.setNotBefore(notBefore);
		generator.setNotAfter(notAfter);
		generator.setPublicKey(keyPair.getPublic());
		generator.setSignatureAlgorithm(signatureAlgorithm);
		generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ca));
		generator.addExtension(X509Extensions.SubjectKeyIdentifier, false,
				new SubjectKeyIdentifierStructure(keyPair.getPublic()));
		generator.addExtension(X509Extensions.AuthorityKeyIdentifier, false,
				new AuthorityKeyIdentifierStructure(keyPair.getPublic()));
		addExtensions(generator, extensions);
		return generator.generate(keyPair.getPrivate(), SecurityUtil.PROVIDER.getName(), SecurityUtil.SECURE_RANDOM);
	}

	/**
	 * Issues a certificate for a certification request.
	 *
	 * @param request the request, whose signature is checked first
	 * @param issuerCertificate the issuer's certificate
	 * @param issuerKey the issuer's private key
	 * @param validitySeconds validity from now, in seconds
	 * @param extensions further extensions by OID text, or null
	 * @param signatureAlgorithm the signature algorithm, or null for the issuer certificate's own
	 * @param serialNumber the serial number
	 * @param ca true for a CA certificate (basic constraints)
	 * @return the certificate
	 * @throws SignatureException if the request's signature does not match its key
	 */
	public static X509Certificate signCertificateRequest(PKCS10CertificationRequest request,
			X509Certificate issuerCertificate, PrivateKey issuerKey, int validitySeconds,
			Map<String, ASN1Encodable> extensions, String signatureAlgorithm, long serialNumber, boolean ca)
			throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException, SignatureException,
			CertificateEncodingException, CertificateParsingException {
		if (!request.verify()) {
			throw new SignatureException("The certification request's signature does not match its key");
		}
		PublicKey publicKey = request.getPublicKey();
		Date notBefore = new Date();

		X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
		generator.setSerialNumber(BigInteger.valueOf(serialNumber));
		generator.setIssuerDN(issuerCertificate.getSubjectX500Principal());
		generator.setSubjectDN(request.getCertificationRequestInfo().getSubject());
		generator.setNotBefore(notBefore);
		generator.setNotAfter(new Date(notBefore.getTime() + validitySeconds * 1000L));
		generator.setPublicKey(publicKey);
		generator.setSignatureAlgorithm(signatureAlgorithm != null ? signatureAlgorithm
				: issuerCertificate.getSigAlgName());
		generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(ca));
		generator.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(publicKey));
		generator.addExtension(X509Extensions.AuthorityKeyIdentifier, false,
				new AuthorityKeyIdentifierStructure(issuerCertificate));
		addExtensions(generator, extensions);
		return generator.generate(issuerKey, SecurityUtil.PROVIDER.getName(), SecurityUtil.SECURE_RANDOM);
	}

	/**
	 * @param certificate the certificate
	 * @param issuer the presumed issuer
	 * @return true if the certificate names the issuer as its issuer and carries the issuer's
	 *         signature
	 */
	public static boolean isCertificateSignedBy(X509Certificate certificate, X509Certificate issuer)
			throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
		if (!certificate.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
			return false;
		}
		try {
			certificate.verify(issuer.getPublicKey());
			return true;
		} catch (SignatureException e) {
			return false;
		} catch (InvalidKeyException e) {
			return false;
		}
	}

	/**
	 * @param certificate the certificate
	 * @param oid the extension's OID
	 * @return the extension's text value, or null if the certificate has no such extension
	 */
	public static String getStringExtension(X509Certificate certificate, String oid) throws IOException {
		ASN1Object value = getExtension(certificate, oid);
		if (value == null) {
			return null;
		}
		if (value instanceof ASN1String) {
			return ((ASN1String) value).getString();
		}
		if (value instanceof ASN1OctetString) {
			return new String(((ASN1OctetString) value).getOctets(), StandardCharsets.UTF_8);
		}
		throw new IOException("Extension " + oid + " is not a string: " + value);
	}

	/**
	 * @param certificate the certificate
	 * @param oid the extension's OID
	 * @return the extension's integer value, or null if the certificate has no such extension
	 */
	public static BigInteger getIntegerExtension(X509Certificate certificate, String oid) throws IOException {
		ASN1Object value = getExtension(certificate, oid);
		if (value == null) {
			return null;
		}
		if (value instanceof DERInteger) {
			return ((DERInteger) value).getValue();
		}
		throw new IOException("Extension " + oid + " is not an integer: " + value);
	}

	/**
	 * @param certificate the certificate
	 * @param oid the extension's OID
	 * @return the extension's boolean value; false if the certificate has no such extension
	 */
	public static boolean getBooleanExtension(X509Certificate certificate, String oid) throws IOException {
		ASN1Object value = getExtension(certificate, oid);
		if (value == null) {
			return false;
		}
		if (value instanceof DERBoolean) {
			return ((DERBoolean) value).isTrue();
		}
		throw new IOException("Extension " + oid + " is not a boolean: " + value);
	}

	/**
	 * @param name the distinguished name
	 * @return the name's parts in order, keyed by their usual symbols ("CN", "O", "E"...; see
	 *         {@link X509Name#DefaultSymbols}), or by OID text where there is no symbol. Where a
	 *         part repeats, the first value is kept.
	 */
	public static Map<String, String> X509NameToMap(X509Name name) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		Vector<?> oids = name.getOIDs();
		Vector<?> values = name.getValues();
		for (int i = 0; i < oids.size(); i++) {
			DERObjectIdentifier oid = (DERObjectIdentifier) oids.get(i);
			Object symbol = X509Name.DefaultSymbols.get(oid);
			String key = symbol != null ? symbol.toString() : oid.getId();
			if (!map.containsKey(key)) {
				map.put(key, (String) values.get(i));
			}
		}
		return map;
	}

	/**
	 * @param request the request
	 * @param oid the attribute's OID
	 * @return the first value of the request's attribute, or null if it has none
	 */
	public static ASN1Encodable getAttributeByOid(PKCS10CertificationRequest request, DERObjectIdentifier oid) {
		return getAttributeByOid(request.getCertificationRequestInfo().getAttributes(), oid);
	}

	/**
	 * @param attributes a set of attributes (may be null)
	 * @param oid the attribute's OID
	 * @return the first value of the attribute, or null if the set has none
	 */
	public static ASN1Encodable getAttributeByOid(ASN1Set attributes, DERObjectIdentifier oid) {
		if (attributes == null) {
			return null;
		}
		for (int i = 0; i < attributes.size(); i++) {
			Attribute attribute = Attribute.getInstance(attributes.getObjectAt(i));
			if (attribute.getAttrType().equals(oid)) {
				ASN1Set values = attribute.getAttrValues();
				return values.size() > 0 ? values.getObjectAt(0).getDERObject() : null;
			}
		}
		return null;
	}

	/**
	 * Reads the text an octet string carries: either a DER-encoded ASN.1 string or the text's
	 * UTF-8 bytes.
	 *
	 * @param octetString the octet string
	 * @return the text
	 * @throws IOException if the octets start as an ASN.1 string but are not a valid one
	 */
	public static String toString(DEROctetString octetString) throws IOException {
		byte[] octets = octetString.getOctets();
		if (octets.length > 0 && isStringTag(octets[0] & 0xff)) {
			ASN1InputStream in = new ASN1InputStream(octets);
			try {
				DERObject value = in.readObject();
				if (value instanceof ASN1String && in.available() == 0) {
					return ((ASN1String) value).getString();
				}
			} finally {
				in.close();
			}
			throw new IOException("Octet string does not hold one ASN.1 string");
		}
		return new String(octets, StandardCharsets.UTF_8);
	}

	private static boolean isStringTag(int tag) {
		return tag == DERTags.UTF8_STRING || tag == DERTags.PRINTABLE_STRING || tag == DERTags.IA5_STRING
				|| tag == DERTags.T61_STRING || tag == DERTags.VISIBLE_STRING || tag == DERTags.BMP_STRING
				|| tag == DERTags.UNIVERSAL_STRING || tag == DERTags.NUMERIC_STRING;
	}

	private static ASN1Object getExtension(X509Certificate certificate, String oid) throws IOException {
		byte[] value = certificate.getExtensionValue(oid);
		return value != null ? X509ExtensionUtil.fromExtensionValue(value) : null;
	}

	private static void addExtensions(X509V3CertificateGenerator generator, Map<String, ASN1Encodable> extensions) {
		if (extensions != null) {
			for (Map.Entry<String, ASN1Encodable> extension : extensions.entrySet()) {
				generator.addExtension(extension.getKey(), false, extension.getValue());
			}
		}
	}

	private static String writePem(Object object) throws IOException {
		StringWriter text = new StringWriter();
		PEMWriter writer = new PEMWriter(text, SecurityUtil.PROVIDER.getName());
		writer.writeObject(object);
		writer.close();
		return text.toString();
	}

	/**
	 * @return DER bytes unchanged, PEM text unchanged, bare Base64 text decoded to DER
	 */
	private static byte[] toDerOrPem(byte[] data) {
		if (data.length > 0 && (data[0] & 0xff) == DER_SEQUENCE) {
			return data;
		}
		String text = new String(data, StandardCharsets.US_ASCII);
		return text.indexOf(PEM_MARKER) >= 0 ? data : Base64.getMimeDecoder().decode(text.trim());
	}

	/**
	 * @return DER bytes unchanged, PEM or bare Base64 text decoded to DER
	 */
	private static byte[] toRequestDer(byte[] data) throws IOException {
		if (data.length > 0 && (data[0] & 0xff) == DER_SEQUENCE) {
			return data;
		}
		String text = new String(data, StandardCharsets.US_ASCII);
		if (text.indexOf(PEM_MARKER) >= 0) {
			PEMReader reader = new PEMReader(new StringReader(text), null, SecurityUtil.PROVIDER.getName());
			try {
				Object pemObject = reader.readObject();
				if (pemObject instanceof PKCS10CertificationRequest) {
					return ((PKCS10CertificationRequest) pemObject).getEncoded();
				}
				throw new IOException("The text holds no certification request");
			} finally {
				reader.close();
			}
		}
		return Base64.getMimeDecoder().decode(text.trim());
	}
}
