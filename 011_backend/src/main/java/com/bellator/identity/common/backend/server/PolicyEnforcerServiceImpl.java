/*
 * Receives a policy upload as a SOAP attachment, makes sure it exists as a file on local disk that
 * any user can read, and calls processPolicyPush on a PolicyEnforcerCommandService, passing only
 * that file path. The endpoint URL is built from privEndpointTemplate by replacing
 * ADDRESS_TO_REPLACE with the loopback address, so the command service is reached on the same host
 * and reads the file by path. Errors are returned as a PolicyUpdateStatus. The finally block
 * destroys the CXF client and deletes the local copy when this class created it.
 */
package com.bellator.identity.common.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.FileUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.dao.SystemCommandDao;
import com.bellator.identity.common.backend.service.PolicyEnforcerCommandService;
import com.bellator.identity.common.backend.service.PolicyEnforcerService;
import com.bellator.identity.common.backend.util.CxfUtil;
import com.bellator.identity.common.data.DefaultStatus;
import com.bellator.identity.common.data.PolicyEnforcerDescriptor;
import com.bellator.identity.common.data.PolicyUpdateStatus;

import java.io.File;
import java.io.IOException;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.apache.cxf.endpoint.Client;

@WebService(
        endpointInterface = "com.bellator.identity.common.backend.service.PolicyEnforcerService",
        serviceName = "PolicyEnforcerService",
        portName = "PolicyEnforcerService")
@SOAPBinding(
        style = SOAPBinding.Style.DOCUMENT,
        use = SOAPBinding.Use.LITERAL,
        parameterStyle = SOAPBinding.ParameterStyle.BARE)
public class PolicyEnforcerServiceImpl extends LoggingObject implements PolicyEnforcerService{


    /**
     * Placeholder that must appear in privEndpointTemplate; performPolicyUpdate replaces each
     * occurrence.
     */
    private static final String ADDRESS_TOKEN = "ADDRESS_TO_REPLACE";

    /**
     * Stored trimmed by its setter; a value without ADDRESS_TO_REPLACE makes each update fail with
     * code 1001.
     */
    protected String privEndpointTemplate;

    private SystemCommandDao systemCommandDao;

    private String setFileReadableCommand;
    
    private CxfUtil cxfUtil;

    public CxfUtil getCxfUtil() {
        return cxfUtil;
    }

    public void setCxfUtil(CxfUtil cxfUtil) {
        this.cxfUtil = cxfUtil;
    }

    /**
     * Returns a file only when the attachment is backed by a FileDataSource, otherwise null; the
     * null case marks an attachment that exists only as a stream.
     */
    private File getAttachedFile(DataHandler handler) {
        File file = null;
        DataSource ds = handler.getDataSource();
        if(ds instanceof FileDataSource) {
            file = ((FileDataSource)handler.getDataSource()).getFile();
        }

        return file;
    }

    /**
     * Uses the attachment's own file when there is one, otherwise copies the stream into a new
     * temporary file; either way it returns an absolute path, which is what processPolicyPush
     * receives.
     */
    private String getLocalPolicyFilename(DataHandler fileHandler) throws IOException {
        File attachedFile = getAttachedFile(fileHandler);
        if(attachedFile != null) {

            if(isDebugEnabled()) {
                debug("Policy in attached file: " + attachedFile);
            }
        } else {

            // A null suffix gives the temporary file the default ".tmp" ending.
            attachedFile = File.createTempFile(this.getClass().getSimpleName()+"_LocalPolicyFile", null);

            FileUtil.writeFile(attachedFile, fileHandler.getInputStream());

            if(isDebugEnabled()) {
                debug("Policy stored in temporary file: " + attachedFile);
            }
        }

        // The second argument false grants read permission to all users, not only the owner; the
        // boolean result is not checked.
        attachedFile.setReadable(true, false);

        return attachedFile.getAbsolutePath();
    }

    @Override
    public PolicyUpdateStatus performLocalPolicyPush(PolicyEnforcerDescriptor descriptor) throws ServiceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public PolicyUpdateStatus performPolicyUpdate(DataHandler stream) throws ServiceException {

        // A null attachment is rejected before any client or file is created, so the finally
        // cleanup never sees a null stream.
        if(stream == null) {
            throw new ServiceException(1001,
                                       new NullPointerException("streams"));
        }

        PolicyUpdateStatus status = null;
        String policyFile = null;
        Client client = null;

        try {
            // A null template makes this copy throw NullPointerException, which the catch below
            // returns as a failure status.
            String templateEndpointUri = new String(this.privEndpointTemplate);
            if(templateEndpointUri == null) {
               throw new ServiceException(1001,
                                       new NullPointerException("templateEndpointUri"));
            }

            // Thrown inside the try, so this code 1001 reaches the caller as a status, not as an
            // exception.
            if(!templateEndpointUri.contains(ADDRESS_TOKEN)) {
                throw new ServiceException(1001,
                                       new NullPointerException("templateEndpointUri does not contain ADDRESS_TO_REPLACE: " + templateEndpointUri));
            }

            if(isDebugEnabled()) {
                debug("Template URI to contact for command: " + templateEndpointUri);
            }

            String privEndpointUri =  templateEndpointUri.replace(ADDRESS_TOKEN, "127.0.0.1");

            if(isDebugEnabled()) {
                debug("Actual URI to contact for command: " + privEndpointUri);
            }

            // The client is created before the attachment is copied, so a failure here leaves no
            // temporary file to delete.
            client = getCxfUtil().createClient(PolicyEnforcerCommandService.class, privEndpointUri,true);

            policyFile = getLocalPolicyFilename(stream);

            // Only the path is sent, so the file has to exist until this call returns; that is why
            // deletion waits for the finally block.
            Object[] results = client.invoke("processPolicyPush", policyFile);

            // A null or empty reply becomes status code 3 with an explanatory message instead of
            // failing on results[0].
            if(results == null || results.length == 0) {
                status = new PolicyUpdateStatus(3);
                status.setMessage("Invalid null result returned.");
            } else {
                status = (PolicyUpdateStatus) results[0];
            }

            if(isDebugEnabled()) {
                debug("Push status is: " + status);
            }

        } catch(Exception e) {
            error("An error occured while pushing policy",e);
            // Returning here still runs the finally block, so the client and the temporary file
            // are cleaned up on failure too.
            return new PolicyUpdateStatus(DefaultStatus.populateFromException(e));
        } finally {
            if(client != null ) client.destroy();

            // Calling getAttachedFile again tells whether policyFile is a temporary copy made
            // here; an attachment backed by its own file is never deleted, and policyFile is null
            // when the failure came before the copy.
            if(getAttachedFile(stream) == null && policyFile != null) {
                new File(policyFile).delete();
            }

        }

        return status;
    }

    public String getPrivEndpointTemplate() {
        return privEndpointTemplate;
    }

    public void setPrivEndpointTemplate(String privEndpointTemplate) {
        // The stored value has leading content removed by StringUtil.trimHead and surrounding
        // whitespace by trim, so the token check and replacement work on the cleaned string.
        this.privEndpointTemplate = StringUtil.trimHead(privEndpointTemplate).trim();
    }

    public SystemCommandDao getSystemCommandDao() {
        return systemCommandDao;
    }

    public void setSystemCommandDao(SystemCommandDao systemCommandDao) {
        this.systemCommandDao = systemCommandDao;
    }

    public String getSetFileReadableCommand() {
        return setFileReadableCommand;
    }

    public void setSetFileReadableCommand(String setFileReadableCommand) {
        this.setFileReadableCommand = setFileReadableCommand;
    }
}
