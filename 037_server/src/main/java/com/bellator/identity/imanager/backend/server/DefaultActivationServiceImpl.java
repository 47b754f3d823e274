/*
 * activate picks the gateway's address from its collector interface, fills it into the configured
 * endpoint template, opens an XFire client and calls activateV5 with the local certificate file
 * and the two addresses. When asked, the version and collection flags in the answer are copied
 * onto the gateway and saved through the gateway DAO. Every setting arrives through a setter and
 * must be in place before activate runs. Setup problems end in code 1001 before any call; call
 * failures end in 1004 or 1007 unless the gateway answers with its own ServiceException.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.ExceptionUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.util.XFireUtil;
import com.bellator.identity.common.data.CollectorRegistrationResponse;
import com.bellator.identity.common.data.DefaultGateway;
import com.bellator.identity.common.data.FileUpdateJob;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.Interface;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.service.ActivationService;

import java.lang.reflect.Proxy;
import java.net.ConnectException;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;

import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.client.XFireProxy;
import org.codehaus.xfire.client.XFireProxyFactory;

/**
 * Activates a gateway through the gateway's ActivationService: the manager's activation
 * certificate is written on the gateway, and the gateway is pointed at this manager as its hub
 * and at the database address.
 */
public class DefaultActivationServiceImpl extends LoggingObject implements ActivationService {

    /**
     * The placeholder that activate swaps for the gateway's address; a template without it is
     * refused with 1001.
     */
    private static final String ADDRESS_TOKEN = "ADDRESS_TO_REPLACE";

    private XFireUtil xfireUtil;
    private GatewayDao<Gateway> gatewayDao;
    /**
     * The gateway's ActivationService; ADDRESS_TO_REPLACE stands for the gateway's address.
     */
    private String gatewayEndpointTemplate;
    /**
     * The manager's activation certificate, sent to the gateway.
     */
    private String activationCertificateFilename;
    /**
     * Where the gateway keeps the manager's activation certificate.
     */
    private String gatewayActivationCertificateFilename;
    /**
     * The address at which the gateways reach this manager.
     */
    private String hubAddress;
    /**
     * The address of the database that the gateways use.
     */
    private String databaseAddress;

    @Override
    public void activate(DefaultGateway gateway, boolean updateGateway) throws ServiceException {
        Interface collectorInterface = gateway.getCollectorInterface();
        // Without a collector interface there is no address to reach, so activation stops with
        // 1001 before any connection is made.
        if (collectorInterface == null) {
            error("Gateway " + gateway.getName() + " has no collector interface");
            throw new ServiceException(1001);
        }
        // The IP address wins when present; otherwise the DNS name is used, so a gateway known
        // only by name is reached by name.
        String gatewayAddress = collectorInterface.getIpAddress() != null
                ? collectorInterface.getIpAddress().getHostAddress() : collectorInterface.getDnsName();

        String templateEndpointUri = getGatewayEndpointTemplate();
        if (templateEndpointUri == null || !templateEndpointUri.contains(ADDRESS_TOKEN)) {
            throw new ServiceException(1001, new NullPointerException(
                    "gatewayEndpointTemplate does not contain " + ADDRESS_TOKEN + ": " + templateEndpointUri));
        }
        String endpointUri = AbstractGatewayContactingServiceImpl.adjustUrlForGateway(gateway,
                templateEndpointUri.replace(ADDRESS_TOKEN, gatewayAddress));
        if (isDebugEnabled()) {
            debug("Activating gateway " + gateway.getName() + " at " + endpointUri);
        }

        // Stays null until the proxy exists, so the finally block closes only a client that was
        // actually obtained.
        Client client = null;
        try {
            com.bellator.identity.common.backend.service.ActivationService service =
                    (com.bellator.identity.common.backend.service.ActivationService) new XFireProxyFactory().create(
                            getXfireUtil().createJaxbService(
                                    com.bellator.identity.common.backend.service.ActivationService.class),
                            endpointUri);
            // The typed proxy hides its XFire Client; it is taken from the proxy's invocation
            // handler so default properties can be set and the client closed afterwards.
            client = ((XFireProxy) Proxy.getInvocationHandler(service)).getClient();
            getXfireUtil().addDefaultClientProperties(client);

            // The job pairs the path on the gateway with the local certificate as data;
            // FileDataSource opens the file only when its data is read, so a missing local file
            // surfaces during the call and is mapped like any other call failure.
            FileUpdateJob updateJob = new FileUpdateJob(getGatewayActivationCertificateFilename(),
                    new DataHandler(new FileDataSource(getActivationCertificateFilename())));
            CollectorRegistrationResponse response =
                    service.activateV5(updateJob, getHubAddress(), getDatabaseAddress());

            if (isDebugEnabled()) {
                debug("Gateway " + gateway.getName() + " activated, version "
                        + (response != null ? response.getVersion() : null));
            }

            // Only with updateGateway and a non-null answer: the version is replaced only when
            // StringUtil.defined accepts it, so a rejected value keeps the stored one, while both
            // collection flags are always copied before saving.
            if (updateGateway && response != null) {
                if (StringUtil.defined(response.getVersion())) {
                    gateway.setSoftwareVersion(response.getVersion());
                }
                gateway.setCollectCidData(response.isCollectCidData());
                gateway.setCollectNetworkData(response.isCollectNetData());
                getGatewayDao().save(gateway);
            }
        } catch (ServiceException e) {
            // A ServiceException from the gateway, or from the save above, is logged and rethrown
            // with its own code; this branch must precede the general one or the code would become
            // 1004.
            error("Gateway " + gateway.getName() + " refused activation", e);
            throw e;
        } catch (Exception e) {
            error("An error occured while activating gateway " + gateway.getName(), e);
            // The ConnectException may sit under wrapping exceptions, so the root cause is
            // inspected: an unreachable gateway yields 1007, any other failure 1004.
            if (ExceptionUtil.getRootCause(e) instanceof ConnectException) {
                throw new ServiceException(1007, e);
            }
            throw new ServiceException(1004, e);
        } finally {
            if (client != null) {
                getXfireUtil().closeClient(client);
            }
        }
    }

    public XFireUtil getXfireUtil() {
        return xfireUtil;
    }

    public void setXfireUtil(XFireUtil xfireUtil) {
        this.xfireUtil = xfireUtil;
    }

    public GatewayDao<Gateway> getGatewayDao() {
        return gatewayDao;
    }

    public void setGatewayDao(GatewayDao<Gateway> gatewayDao) {
        this.gatewayDao = gatewayDao;
    }

    public String getGatewayEndpointTemplate() {
        return gatewayEndpointTemplate;
    }

    public void setGatewayEndpointTemplate(String gatewayEndpointTemplate) {
        // Stored trimmed, through StringUtil.trimHead and then String.trim, so whitespace around a
        // configured value never reaches the endpoint URI.
        this.gatewayEndpointTemplate = StringUtil.trimHead(gatewayEndpointTemplate).trim();
    }

    public String getActivationCertificateFilename() {
        return activationCertificateFilename;
    }

    public void setActivationCertificateFilename(String activationCertificateFilename) {
        this.activationCertificateFilename = activationCertificateFilename;
    }

    public String getGatewayActivationCertificateFilename() {
        return gatewayActivationCertificateFilename;
    }

    public void setGatewayActivationCertificateFilename(String gatewayActivationCertificateFilename) {
        this.gatewayActivationCertificateFilename = gatewayActivationCertificateFilename;
    }

    public String getHubAddress() {
        return hubAddress;
    }

    public void setHubAddress(String hubAddress) {
        this.hubAddress = hubAddress;
    }

    public String getDatabaseAddress() {
        return databaseAddress;
    }

    public void setDatabaseAddress(String databaseAddress) {
        this.databaseAddress = databaseAddress;
    }
}
