package com.bellator.identity.common.backend.util;

import com.bellator.common.security.CertUtil;
import com.bellator.common.security.KeyUtil;
import com.bellator.common.security.SecurityUtil;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * The KeyStoreUtil class encapsulates utilities for managing key stores.
 */
public class KeyStoreUtil {

    /**
     * Main method for printing the encoded certificate, public key or private key of a key store entry.
     * @param args Key store file, key store password, alias and one of "cert", "pubkey" or "privkey".
     * @throws Exception If the key store cannot be opened or the entry cannot be read or encoded.
     */
    public static final void main (String[] args)
        throws Exception {

        // Validate the arguments.
        if (args.length != 4) {
            throw new IllegalArgumentException ("Invalid # arguments");
        }

        // Retrieve arguments.
        String keyStoreFile = args[0];
        // The same password opens the key store and, below, the private key entry, so the entry
        // must be protected by the store password.
        char[] keyStorePassword = args[1].toCharArray ();
        String keyStoreAlias = args[2];
        // Lowercased so the entry type keyword matches regardless of case.
        String keyOrCert = args[3].toLowerCase ();

        Certificate cert = null;
        PublicKey pubKey = null;
        PrivateKey privKey = null;

        // Open the key store.
        KeyStore keyStore = SecurityUtil.openKeyStore (keyStoreFile, keyStorePassword);

        // Determine if the arguments is a certificate or key.
        if (keyOrCert.equals ("cert") || keyOrCert.equals ("pubkey")) {
            // For "pubkey" the public key is taken from the alias's certificate.
            cert = keyStore.getCertificate (keyStoreAlias);
            if (keyOrCert.equals ("pubkey")) {
                pubKey = cert.getPublicKey ();
                // Clearing the certificate makes the encoding step below pick the key branch.
                cert = null;
            }

        // The key flavor.
        } else if (keyOrCert.equals ("privkey")) {
            privKey = (PrivateKey) keyStore.getKey (keyStoreAlias, keyStorePassword);

        }

        // Encode the entry.
        String result = null;
        if (cert != null) {
            // The certificate is cast to X.509, so only X.509 entries can be printed this way.
            result = CertUtil.encodeCertificate((X509Certificate) cert);
        } else {
            result = KeyUtil.encodeKey ((pubKey != null) ? pubKey : privKey);
        }

        System.out.println (result);
    }

}
