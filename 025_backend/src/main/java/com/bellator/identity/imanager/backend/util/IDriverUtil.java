package com.bellator.identity.imanager.backend.util;

import com.bellator.common.security.SecurityUtil;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

/**
 * Simple helper methods for iDriver
 * 
 */
public class IDriverUtil {
	
	/**
	 * Separator between encrypted data and signature
	 */
	private static final String ENC_DATA_SIGNATURE_SEPARATOR = "#";

	/**
	 * Helper routine to encrypt and sign the data as per the CID helper
	 * 
	 * @return Signed and encrypted string
	 */
	public static final String generateSignedEncryptedString(byte[] data,
			         										 PublicKey encryptionKey, 
			         										 PrivateKey signatureKey) throws ParserConfigurationException, TransformerException, BadPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, SignatureException {
		
		return generateSignedEncryptedString(data, encryptionKey, signatureKey, CidConstants.getSignatureAlgorithm());
	}
	
	/**
	 * Helper routine to encrypt and sign the data as per the CID helper
	 * 
	 * @return Signed and encrypted string
	 */
	public static final String generateSignedEncryptedString(byte[] data,
			         										 PublicKey encryptionKey, 
			         										 PrivateKey signatureKey, 
			         										 String sigAlg) throws ParserConfigurationException, TransformerException, BadPaddingException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, SignatureException {
		
		byte[][] encDataAndSignature = SecurityUtil.encryptAndSign(data, 
				                                                   encryptionKey, 
				                                                   true, 
				                                                   signatureKey, 
				                                                   sigAlg, // signature algorithm
				                                                   true
				                                                   );
			    		        		        								
		return new String(encDataAndSignature[0]) + ENC_DATA_SIGNATURE_SEPARATOR + new String(encDataAndSignature[1]);
	}	

	
}
