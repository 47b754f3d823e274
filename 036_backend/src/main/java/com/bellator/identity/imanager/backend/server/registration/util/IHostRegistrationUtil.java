package com.bellator.identity.imanager.backend.server.registration.util;

import com.bellator.identity.common.data.CertificateRequest;
import com.bellator.identity.common.data.License;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.VmType;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.dao.data.KeyDao;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;

import java.net.InetAddress;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.springframework.dao.DataAccessException;

/**
 * Host registration functionality.
 * 
 */
public interface IHostRegistrationUtil
{
  /**
   * Create a certificate 
   */
  X509Certificate createCertificate(CertificateRequest request, Node master, Portal gateway,
          KeyDao keyDao, NodeDao nodeDao, boolean pLocal, License pLicense,
          String addr) throws DataAccessException;

  /**
   * Return a certificate request for this request
   */
  CertificateRequest decodeRequest(String encodedRequest, PrivateKey key,
          boolean updateExisting, boolean isRenewRequest)
          throws DataAccessException;

  /**
   * Invoke the audit log system as necessary.
   */
  void doAudit(String string, int pNewName) throws DataAccessException;

  /**
   * Get node for this certificate request
   */
  Node getNodeFromCertificateRequest(CertificateRequest pCR,
          Portal gateway, GatewayDao devices, NodeDao nodeDao,
          InetAddress pClientAddress, boolean pCreateIfMissing,
          boolean pUpdate, boolean pRenewal, License pLicense, boolean pLocal)
          throws DataAccessException;

  /**
   * Return the VmType for the system based on the vmInfo string that was passed in.
   */
  VmType getVmType(String vmInfo);
}
