package com.bellator.identity.common.backend.server;

import com.bellator.common.util.ExceptionUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.backend.service.ActivationCommandService;
import com.bellator.identity.common.backend.service.ActivationService;
import com.bellator.identity.common.data.ApplianceConfiguration;
import com.bellator.identity.common.data.CollectorRegistrationResponse;
import com.bellator.identity.common.data.FileUpdateJob;

import java.lang.reflect.Proxy;
import java.net.ConnectException;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.codehaus.xfire.client.Client;
import org.codehaus.xfire.client.XFireProxy;
import org.codehaus.xfire.service.Service;
import org.springframework.beans.factory.InitializingBean;

@WebService(
        endpointInterface = "com.bellator.identity.common.backend.service.ActivationService",
        serviceName = "ActivationService",
        portName = "ActivationService"
)
@SOAPBinding(
        style = SOAPBinding.Style.DOCUMENT, 
        use = SOAPBinding.Use.LITERAL, 
        parameterStyle = SOAPBinding.ParameterStyle.BARE
)
public class ActivationServiceImpl extends FilesystemServiceImpl implements ActivationService, InitializingBean {

    private static final String ADDRESS_TOKEN = "ADDRESS_TO_REPLACE";
    
    protected String activationEndpointTemplate;
    
    /**
     * Built once in afterPropertiesSet and reused for every proxy created in activateV5.
     */
    protected Service activationCommandServiceModel;
    
    private SystemConfigurationDao systemConfigurationDao;

    @Override
    public void afterPropertiesSet() throws Exception {
        // Parent initialisation runs before the command service model is built.
        super.afterPropertiesSet();
        
        activationCommandServiceModel = getXfireUtil().createJaxbService(ActivationCommandService.class);
    }

    @Override
    public void activate(FileUpdateJob updateJob) throws ServiceException {
        // The version is discarded, so activate(job) behaves as activateV5(job, null, null) with
        // no result.
        activateV2(updateJob);
    }

    @Override
    public String activateV2(FileUpdateJob updateJob) throws ServiceException {
        return activateV3(updateJob, null);
    }

    /* (non-Javadoc)
     * @see com.bellator.identity.common.backend.service.ActivationService#activateV3(com.bellator.identity.common.data.FileUpdateJob, java.lang.String)
     */
    @Override
    public String activateV3(FileUpdateJob updateJob, String hubIpOrName) throws ServiceException {
        // A null database name makes finishActivation skip the database setting.
        return activateV4(updateJob, hubIpOrName, null);
    }

    /* (non-Javadoc)
     * @see com.bellator.identity.common.backend.service.ActivationService#activateV4(com.bellator.identity.common.data.FileUpdateJob, java.lang.String, java.lang.String)
     */
    @Override
    public String activateV4(FileUpdateJob updateJob, String hubIpOrName,
            String dbIpOrName) throws ServiceException {
        // Only the version is kept from the V5 response; the collector flags are dropped.
        return activateV5(updateJob, hubIpOrName, dbIpOrName).getVersion();
    }

    @Override
    public CollectorRegistrationResponse activateV5(FileUpdateJob updateJob, String hubIpOrName,
            String dbIpOrName) throws ServiceException {
        //First, write the job
        writeFile(updateJob);
        
        // Then issue a finishActivation to local port        
        Client client = null;
        CollectorRegistrationResponse resp = new CollectorRegistrationResponse();
        ApplianceConfiguration appConfig = null;
        
        // Errors from writeFile above escape unchanged; only failures from here on are logged and
        // wrapped.
        try {
            // Read before the remote call, though its flags are copied into the response only
            // after finishActivation succeeds.
            appConfig = getSystemConfigurationDao().getApplianceConfiguration();
            
            //Get the end point URL template
            String templateEndpointUri = new String(activationEndpointTemplate);
            if (templateEndpointUri == null) {
                throw new ServiceException(1001, new NullPointerException("templateEndpointUri"));
            }
            if (!templateEndpointUri.contains(ADDRESS_TOKEN)) {
                throw new ServiceException(1001, new NullPointerException("templateEndpointUri does not contain " + templateEndpointUri));
            }
            
            if (isDebugEnabled()) {
                debug("Template URI to contact for command: " + templateEndpointUri);
            }                
            
            String privEndpointUri = templateEndpointUri.replace(
                    ADDRESS_TOKEN, 
                    "127.0.0.1"
            );                
                
            if (isDebugEnabled()) {
                debug("Actual URI to contact for command: " + privEndpointUri);
            }

            // Do the JAX-WS to Xfire conversion to make the object (we need)
            ActivationCommandService service = (ActivationCommandService) proxyFactory.create(
                    activationCommandServiceModel,
                    privEndpointUri
            );
            // The client is taken from the proxy's invocation handler so default client properties
            // can be applied and it can be closed in finally.
            client = ((XFireProxy) Proxy.getInvocationHandler(service)).getClient();        
            getXfireUtil().addDefaultClientProperties(client);

            // Blocking call; the response fields are filled only if it returns without an
            // exception.
            service.finishActivation(hubIpOrName, dbIpOrName);
            
            resp.setVersion(getSystemConfigurationDao().getVersion());
            resp.setCollectCidData(appConfig.isCidCollector());
            resp.setCollectNetData(appConfig.isNetworkCollector());
            
            return resp;
        } catch (Exception e) {
            error("An error occured while finishing activation", e);
            // A ConnectException root cause gives code 1007 and any other gives 1004; the
            // ServiceExceptions thrown above for a bad template are also caught and rewrapped
            // here.
            Throwable rootException = ExceptionUtil.getRootCause(e);
            if (rootException instanceof ConnectException) {
                throw new ServiceException(1007, e);
            } else {
                throw new ServiceException(1004, e);
            }
        } finally {
            // client is still null when the failure came before the proxy existed, so nothing is
            // closed then.
            if (client != null) {
                getXfireUtil().closeClient(client);
            }
        }                
    }

    public String getActivationEndpointTemplate() {
        return activationEndpointTemplate;
    }

    public void setActivationEndpointTemplate(String activationEndpointTemplate) {
        // Whitespace is stripped on set, so the token check and replace in activateV5 work on the
        // trimmed template.
        this.activationEndpointTemplate = StringUtil.trimHead(activationEndpointTemplate).trim();
    }

    public SystemConfigurationDao getSystemConfigurationDao() {
        return systemConfigurationDao;
    }

    public void setSystemConfigurationDao(
            SystemConfigurationDao systemConfigurationDao) {
        this.systemConfigurationDao = systemConfigurationDao;
    }

}
