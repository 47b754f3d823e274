/*
 * Activates the appliance at startup when the activation marker or a non-empty certificate file is
 * missing, or when a force file exists. It first checks EC2 instance metadata and makes a dry-run
 * Marketplace metering call to choose AWS or evaluation terms. Then, in one transaction, it puts a
 * self-signed activation certificate with custom extensions on the portal, creates keys of missing
 * types, sets a default password policy and, off AWS, schedules a policy push. State files on disk
 * record the outcome, and the next startup reads them to decide whether to skip activation.
 */
package com.bellator.identity.imanager.backend.startup;

import com.amazonaws.services.marketplacemetering.AWSMarketplaceMetering;
import com.amazonaws.services.marketplacemetering.AWSMarketplaceMeteringClientBuilder;
import com.amazonaws.services.marketplacemetering.model.MeterUsageRequest;
import com.amazonaws.util.EC2MetadataUtils;
import com.bellator.common.logging.LoggingObject;
import com.bellator.common.security.CertUtil;
import com.bellator.common.security.KeyUtil;
import com.bellator.common.util.FileUtil;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.backend.startup.StartupAction;
import com.bellator.identity.common.data.ApplianceConfiguration;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.IdentityKeyUtil;
import com.bellator.identity.common.data.Key;
import com.bellator.identity.common.data.KeyType;
import com.bellator.identity.common.data.LicensedProducts;
import com.bellator.identity.common.data.PolicyUpdateDescriptor;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.dao.data.KeyDao;
import com.bellator.identity.imanager.backend.dao.data.LicenseDao;
import com.bellator.identity.imanager.backend.dao.data.PasswordPolicy;
import com.bellator.identity.imanager.backend.dao.data.PasswordPolicyDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.service.PolicyUpdateService;
import com.bellator.identity.imanager.backend.util.ActivationCertificateUtil;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.x509.X509Name;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class ActivationStartupAction extends LoggingObject implements StartupAction {
	private PlatformTransactionManager transactionManager;
	private GatewayDao<Gateway> gatewayDao;
	private PortalDao portalDao;
	/**
	 * Marker file; when it exists together with a non-empty certificate file, the appliance counts
	 * as already activated.
	 */
	private String activationStateFilename;
	/**
	 * While this file exists, activation runs again even on an activated appliance; it is deleted
	 * after a successful activation.
	 */
	private String forceActivationFilename;
	private String profileUnityLicenseFilename;
	/**
	 * Limits written into the certificate extensions when not on AWS; the AWS path writes 20
	 * gateways and 0 for desktops and users instead.
	 */
	private final int maxNumberOfGateways = 1;
	private final int maxNumberOfDesktops = 5;
	private final int maxNumberOfUsers = 5;
	private final boolean customReportsEnabled = true;
	private final boolean additionalDirectoriesAllowed = true;
	private final boolean enforceDesktopLimit = true;
	private final boolean enforceUserLimit = true;
	/**
	 * Validity in days of an evaluation certificate; AWS certificates get 3650 days instead.
	 */
	private final int certificateAgeDays = 15;
	/**
	 * Written as a decimal string into the certificate and parsed back as the portal's realm id,
	 * so an activated portal ends up with realm 1023.
	 */
	private final int defaultRealm = 1023;
	private String activationCertificateFilename;
	private KeyDao keyDao;
	private ActivationCertificateUtil activationCertificateUtil;
	private DataObjectFactory dataObjectFactory;
	private LicenseDao certLicenseDao;
	private LicenseDao xmlLicenseDao;
	/**
	 * Created only after a successful activation.
	 */
	private String brandNowStateFilename;
	/**
	 * Combined by LicensedProducts.getVectorValue into the single integer stored under extension
	 * .13.21.
	 */
	private final LicensedProducts[] licensedProducts = new LicensedProducts[] {
			LicensedProducts.STRATUSPHERE_ASSESSMENT,
			LicensedProducts.STRATUSPHERE_DIAGNOSTICS };
	private PasswordPolicyDao passwordPolicyDao;
	private String defaultPolicyName;
	private String defaultPolicyFileMustExists;
	/**
	 * Touched on every startup, whether or not activation is needed.
	 */
	private String consoleStatFilename;
	private PolicyUpdateService policyUpdateService;
	private ScheduledExecutorService scheduledExecutorService;
	private SystemConfigurationDao systemConfigurationDao;

	public SystemConfigurationDao getSystemConfigurationDao() {
		return systemConfigurationDao;
	}

	public void setSystemConfigurationDao(
			SystemConfigurationDao systemConfigurationDao) {
		this.systemConfigurationDao = systemConfigurationDao;
	}

	public ScheduledExecutorService getScheduledExecutorService() {
		return scheduledExecutorService;
	}

	public void setScheduledExecutorService(
			ScheduledExecutorService scheduledExecutorService) {
		this.scheduledExecutorService = scheduledExecutorService;
	}

	public PolicyUpdateService getPolicyUpdateService() {
		return policyUpdateService;
	}

	public void setPolicyUpdateService(
			PolicyUpdateService policyUpdateService) {
		this.policyUpdateService = policyUpdateService;
	}

	public String getConsoleStatFilename() {
		return consoleStatFilename;
	}

	public void setConsoleStatFilename(String consoleStatFilename) {
		this.consoleStatFilename = consoleStatFilename;
	}

	public PasswordPolicyDao getPasswordPolicyDao() {
		return passwordPolicyDao;
	}

	public void setPasswordPolicyDao(PasswordPolicyDao passwordPolicyDao) {
		this.passwordPolicyDao = passwordPolicyDao;
	}

	public String getDefaultPolicyName() {
		return defaultPolicyName;
	}

	public void setDefaultPolicyName(String defaultPolicyName) {
		this.defaultPolicyName = defaultPolicyName;
	}

	public String getDefaultPolicyFileMustExists() {
		return defaultPolicyFileMustExists;
	}

	public void setDefaultPolicyFileMustExists(
			String defaultPolicyFileMustExists) {
		this.defaultPolicyFileMustExists = defaultPolicyFileMustExists;
	}

	public String getProfileUnityLicenseFilename() {
		return profileUnityLicenseFilename;
	}

	public void setProfileUnityLicenseFilename(String profileUnityLicenseFilename) {
		this.profileUnityLicenseFilename = profileUnityLicenseFilename;
	}

	public LicenseDao getCertLicenseDao() {
		return certLicenseDao;
	}

	public void setCertLicenseDao(LicenseDao certLicenseDao) {
		this.certLicenseDao = certLicenseDao;
	}

	public LicenseDao getXmlLicenseDao() {
		return xmlLicenseDao;
	}

	public void setXmlLicenseDao(LicenseDao xmlLicenseDao) {
		this.xmlLicenseDao = xmlLicenseDao;
	}

	public String getBrandNowStateFilename() {
		return brandNowStateFilename;
	}

	public void setBrandNowStateFilename(String brandNowStateFilename) {
		this.brandNowStateFilename = brandNowStateFilename;
	}

	public DataObjectFactory getDataObjectFactory() {
		return dataObjectFactory;
	}

	public void setDataObjectFactory(DataObjectFactory dataObjectFactory) {
		this.dataObjectFactory = dataObjectFactory;
	}

	public ActivationCertificateUtil getActivationCertificateUtil() {
		return activationCertificateUtil;
	}

	public void setActivationCertificateUtil(
			ActivationCertificateUtil activationCertificateUtil) {
		this.activationCertificateUtil = activationCertificateUtil;
	}

	public String getForceActivationFilename() {
		return forceActivationFilename;
	}

	public void setForceActivationFilename(String forceActivationFilename) {
		this.forceActivationFilename = forceActivationFilename;
	}

	public KeyDao getKeyDao() {
		return keyDao;
	}

	public void setKeyDao(KeyDao keyDao) {
		this.keyDao = keyDao;
	}

	public PlatformTransactionManager getTransactionManager() {
		return transactionManager;
	}

	public void setTransactionManager(
			PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
	}

	public GatewayDao<Gateway> getGatewayDao() {
		return gatewayDao;
	}

	public void setGatewayDao(GatewayDao<Gateway> gatewayDao) {
		this.gatewayDao = gatewayDao;
	}

	public PortalDao getPortalDao() {
		return portalDao;
	}

	public void setPortalDao(PortalDao portalDao) {
		this.portalDao = portalDao;
	}

	public String getActivationStateFilename() {
		return activationStateFilename;
	}

	public void setActivationStateFilename(String activationStateFilename) {
		this.activationStateFilename = activationStateFilename;
	}

	public String getActivationCertificateFilename() {
		return activationCertificateFilename;
	}

	public void setActivationCertificateFilename(
			String activationCertificateFilename) {
		this.activationCertificateFilename = activationCertificateFilename;
	}

	@Override
	public void onStartup() throws Exception {
		// File.length() returns 0 for a missing file, so a missing certificate file counts as not
		// activated even when the marker exists.
		final File activationFile = new File(getActivationStateFilename());
		final boolean isActivated = activationFile.exists()
				&& new File(getActivationCertificateFilename()).length() > 0;
		final boolean forceActivate = new File(getForceActivationFilename())
				.exists();
		// Example: marker present, certificate non-empty and no force file gives false, and
		// startup does nothing beyond the touch below.
		final boolean wantActivation = !isActivated || forceActivate;
		FileUtils.touch(new File(getConsoleStatFilename()));
		// A final mutable holder, so the anonymous transaction callback can read the AWS probe
		// result that is set in the try block below.
		final AtomicBoolean isAws = new AtomicBoolean();

		if (wantActivation) {
			try {
				final String instanceId = EC2MetadataUtils.getInstanceId();
				final Collection<String> productCodes = EC2MetadataUtils
						.getProductCodes();

				// When the instance id is empty or there are no product codes, no call is made and
				// isAws stays false without reaching the catch.
				if (StringUtils.isNotEmpty(instanceId) && productCodes != null
						&& !productCodes.isEmpty()) {
					final MeterUsageRequest usageRequest = new MeterUsageRequest();
					usageRequest.setTimestamp(new Date());
					usageRequest.setUsageDimension("UsersPerHour");
					// Only the first product code is metered, and the dry run with quantity 0
					// checks access without recording usage.
					usageRequest.setProductCode(productCodes.iterator().next());
					usageRequest.setUsageQuantity(0);
					usageRequest.setDryRun(true);

					final AWSMarketplaceMetering metering = AWSMarketplaceMeteringClientBuilder
							.defaultClient();

					// this will throw if the metering service is not available
					metering.meterUsage(usageRequest);
					warn("Dry-run metering successful, marking AWS license");
					isAws.set(true);
				}
			} catch (final Exception e) {
				// A failure of the metadata lookup or the dry run lands here. Activation is
				// abandoned when the appliance configuration is missing or marked metered;
				// otherwise it continues as a non-AWS evaluation.
				final ApplianceConfiguration applianceConfig = getSystemConfigurationDao()
						.getApplianceConfiguration();

				if (applianceConfig == null || applianceConfig.isMetered()) {
					error("Appliance is configured for metering but metering service not available, not activating");
					return;
				}

				warn("Failed to determine AWS metering status, assuming not AWS",
						e);
			}

			info("Appliance needs activation.  Attempting activation now.  AWS: {}",
					new Object[] { isAws });

			// Errors inside the callback are caught and logged by doInTransactionWithoutResult
			// rather than passed out of onStartup.
			final TransactionTemplate tt = new TransactionTemplate(
					getTransactionManager());

			tt.execute(new TransactionCallbackWithoutResult() {
				// Maps each extension OID to its encoded value; several values depend on isAws,
				// and .13.26 is added only on AWS. Example off AWS: .13.13=1, .13.19=5, .13.24=5,
				// .13.22=TRUE; on AWS: 20, 0, 0, FALSE.
				private final Map<String, ASN1Encodable> createCertificateExtensions() {
					final Map<String, ASN1Encodable> extensions = new HashMap<String, ASN1Encodable>(
							1);

					// Stored as a string, which is why initPortal reads it back with
					// getStringExtension and Integer.parseInt.
					extensions
							.put("1.3.6.1.4.1.18956.13.3",
									new DERIA5String(Integer
											.toString(defaultRealm)));
					extensions.put(
							"1.3.6.1.4.1.18956.13.13",
							new DERInteger(isAws.get() ? 20 : maxNumberOfGateways));
					extensions
							.put("1.3.6.1.4.1.18956.13.19",
									new DERInteger(isAws.get() ? 0 : maxNumberOfDesktops));
					extensions.put(
							"1.3.6.1.4.1.18956.13.24",
							new DERInteger(isAws.get() ? 0 : maxNumberOfUsers));
					extensions.put(
							"1.3.6.1.4.1.18956.13.15",
							ASN1Boolean.TRUE);
					extensions
							.put("1.3.6.1.4.1.18956.13.16",
									ASN1Boolean.TRUE);
					extensions.put(
							"1.3.6.1.4.1.18956.13.20",
							ASN1Boolean.TRUE);
					extensions.put(
							"1.3.6.1.4.1.18956.13.25",
							ASN1Boolean.TRUE);
					extensions.put(
							"1.3.6.1.4.1.18956.13.22",
							isAws.get() ? ASN1Boolean.FALSE : ASN1Boolean.TRUE);
					extensions.put(
							"1.3.6.1.4.1.18956.13.21",
							new DERInteger(LicensedProducts
									.getVectorValue(licensedProducts)));

					if (isAws.get()) {
						extensions
								.put("1.3.6.1.4.1.18956.13.26",
										ASN1Boolean.TRUE);
					}

					return extensions;
				}

				// Does nothing when activationSuccess is false, so a null portal from a failed
				// lookup is never dereferenced.
				private void updateStateFiles(final Portal portal,
						final boolean activationSuccess) throws IOException {
					if (activationSuccess) {
						// createNewFile leaves an existing marker untouched; together with the
						// certificate file written next, it makes the next startup's isActivated
						// true.
						new File(getActivationStateFilename()).createNewFile();
						FileUtil.writeFile(
								new File(getActivationCertificateFilename()),
								getActivationCertificateUtil()
										.getCertificateForDriver(portal)
										.getBytes());
						// Removing the force file stops the next startup from activating again.
						if (forceActivate) {
							new File(getForceActivationFilename()).delete();
						}
						new File(getBrandNowStateFilename()).createNewFile();
					}
				}

				// Must run before initKeys, because it sets the realm id from which the GLOBAL key
				// is generated.
				private void initPortal(final Portal portal,
						final Gateway gateway, final boolean isAws)
						throws NoSuchAlgorithmException,
						CertificateEncodingException, SignatureException,
						NoSuchProviderException, InvalidKeyException,
						CertificateParsingException, IOException {
					// An existing certificate without the force flag only rewrites the state files
					// from it, then throws so the caller skips keys and policy. The caller then
					// logs a failure and passes false to its own updateStateFiles call, which does
					// nothing.
					if (portal.getActivationCertificate() != null
							&& !forceActivate) {
						// already activated: just write the state files for
						// the existing certificate
						updateStateFiles(portal, true);
						throw new IllegalStateException(
								"Center already activated");
					}

					final KeyPair keyPair = KeyUtil.generateKeyPair("RSA",
							2048);
					final X509Certificate cert;

					// self signed during activation
					portal.setActivationKey(keyPair.getPrivate());

					final Date startDate = new Date();
					// 10 years for AWS
					final Date endDate = new Date(startDate.getTime()
							+ (isAws ? 3650 : certificateAgeDays) * 24L * 60 * 60 * 1000);

					// Example: a gateway named gw1 off AWS yields CN=gw1,O=Evaluation License.
					final X509Name dn = new X509Name("CN=" + gateway.getName()
							+ ",O=" + (isAws ? "AWS Marketplace" : "Evaluation")
							+ " License");

					cert = CertUtil.createSelfSignedCertificate(dn, startDate,
							endDate, keyPair, true,
							createCertificateExtensions(), "SHA256withRSA");

					// Reads back the realm written by createCertificateExtensions, so the realm id
					// becomes defaultRealm, 1023.
					portal.setRealmId(Integer.parseInt(CertUtil
							.getStringExtension(
									cert,
									"1.3.6.1.4.1.18956.13.3")));
					portal.setActivationCertificate(cert);
					if (isAws) {
						// Starts the billing time at activation for AWS portals.
						portal.setLastAwsBillingTime(System.currentTimeMillis());
					}

					// Passes the portal's certificate, as obtained through
					// ActivationCertificateUtil, to the certificate license DAO.
					getCertLicenseDao().updateLicense(
							getActivationCertificateUtil().getCertificate(
									portal), false, false);
				}

				// Linear scan over all keys that stops at the first match; an empty key list gives
				// false. Each call reloads every key.
				private boolean doesKeyTypeExist(final KeyType type) {
					boolean keyTypeExists = false;

					final List<Key> keys = keyDao.getAll();
					for (int i = 0; i < keys.size(); i++) {
						if (keys.get(i).getType() == type) {
							keyTypeExists = true;
							break;
						}
					}

					return keyTypeExists;
				}

				private void initKeys(final Portal portal)
						throws NoSuchAlgorithmException,
						InvalidKeySpecException, InvalidKeyException {
					Key key = null;

					// VERSION1 is checked on its own, but a GLOBAL key is created only alongside a
					// new MASTER key, when no MASTER key exists yet.
					if (!doesKeyTypeExist(KeyType.VERSION1)) {
						key = getDataObjectFactory().createKey();
						key.setType(KeyType.VERSION1);
						key.setValue(IdentityKeyUtil
								.generateLegacyKeyValue());
						keyDao.save(key);
					}

					if (!doesKeyTypeExist(KeyType.MASTER)) {
						key = getDataObjectFactory().createKey();
						key.setType(KeyType.MASTER);
						key.setValue(IdentityKeyUtil
								.generateMasterKeyValue());
						keyDao.save(key);

						key = getDataObjectFactory().createKey();
						key.setType(KeyType.GLOBAL);
						key.setValue(IdentityKeyUtil
								.generateGlobalKeyValue(
										portal.getRealmId()));
						keyDao.save(key);
					}
				}

				// A null policy name makes this a no-op; any failure is logged as a warning and
				// never stops activation.
				private void setDefaultPasswordPolicy() {
					try {
						if (getDefaultPolicyName() != null) {
							final PasswordPolicy policy = getPasswordPolicyDao()
									.getByName(getDefaultPolicyName());
							if (policy != null) {
								boolean setDefault = true;
								// When a check file path is configured, the named policy becomes
								// the system default only if that file exists.
								if (getDefaultPolicyFileMustExists() != null) {
									final File file = new File(
											getDefaultPolicyFileMustExists());
									if (isDebugEnabled()) {
										debug("Policy check file "
												+ getDefaultPolicyFileMustExists()
												+ " exists: " + file.exists());
									}
									if (!file.exists()) {
										setDefault = false;
									}
								}
								if (setDefault) {
									if (isDebugEnabled()) {
										debug("Setting default policy to named policy: "
												+ getDefaultPolicyName());
									}
									getPasswordPolicyDao().setSystemDefault(
											policy);
								}
							} else {
								warn("Policy not found with name: "
										+ getDefaultPolicyName());
							}
						}
					} catch (final Exception e) {
						warn("Failed to set default password policy", e);
					}
				}

				// Runs once, one minute later, on the shared executor and outside this
				// transaction; failures are only logged.
				private void initPolicy(final Portal portal, final Gateway gw) {
					getScheduledExecutorService().schedule(
							new Runnable() {
								@Override
								public void run() {
									try {
										final PolicyUpdateDescriptor policyUpdateDescriptor = new PolicyUpdateDescriptor();
										policyUpdateDescriptor.setTrustedNetwork(gw
												.getTrustedNetwork());
										// Health checks are requested only when the portal has a
										// default health check configuration and that
										// configuration is enabled.
										policyUpdateDescriptor
												.setCheckHealth(portal
														.getDefaultSystemHealthCheckConfiguration() != null
														&& portal
																.getDefaultSystemHealthCheckConfiguration()
																.isEnabled());
										getPolicyUpdateService().pushPolicy(
												policyUpdateDescriptor);
									} catch (final Exception e) {
										warn("Failed to push default policy to hub",
												e);
									}
								}
							}, (long) 1, TimeUnit.MINUTES);
				}

				@Override
				protected void doInTransactionWithoutResult(
						final TransactionStatus arg0) {
					Portal portal = null;
					// Starts true because this callback runs only when activation is wanted; any
					// failure clears it, so the finally block writes no state files.
					boolean writeCert = wantActivation;

					try {
						Gateway gateway = gatewayDao.getSystemGateway();

						// A missing portal aborts before any certificate or key work;
						// updateStateFiles then receives null with false.
						portal = portalDao.getPortal();
						if (portal == null) {
							throw new IllegalStateException(
									"No center object found in database");
						}

						initPortal(portal, gateway, isAws.get());
						initKeys(portal);
						setDefaultPasswordPolicy();

						// The default policy push is scheduled only for non-AWS activations.
						if (!isAws.get()) {
							initPolicy(portal, gateway);
						}
					} catch (final Exception e) {
						error("Failed to activate center", e);
						writeCert = false;
					} finally {
						// Runs whether or not activation failed; an I/O error while writing the
						// files is logged, and the success message still depends only on
						// writeCert.
						try {
							updateStateFiles(portal, writeCert);
						} catch (final IOException e) {
							error("Error writing activation state", e);
						}
						if (writeCert) {
							info("Activation successful");
						}
					}
				}
			});
		}
	}
}
