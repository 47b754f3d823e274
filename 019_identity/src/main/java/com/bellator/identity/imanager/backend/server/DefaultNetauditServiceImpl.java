/*
 * Takes in audit data files from gateways over SOAP, either within the request or in the
 * background. Both paths run the same three steps in order: authenticate, then receive, which
 * writes the attachment as a .part file, then process, which checks and reads it, gives it its
 * final name and updates the gateway. The background path runs only process on the executor and
 * records the outcome in asyncStatuses, which getAsyncNetauditStatus reads and clears.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.security.SecurityUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.AuditRecord;
import com.bellator.identity.common.data.Gateway;
import com.bellator.identity.common.data.NetauditDescriptor;
import com.bellator.identity.common.data.NetauditStatusV2;
import com.bellator.identity.imanager.backend.dao.data.GatewayDao;
import com.bellator.identity.imanager.backend.service.NetauditService;
import com.bellator.identity.imanager.backend.util.CidConstants;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.activation.DataHandler;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.codehaus.xfire.transport.http.XFireServletController;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Web service implementation of the netaudit service. A file is taken in when its sender proves to
 * be the gateway whose system ID it names and the file's digest checks out. It is then kept in the
 * queue directory under the gateway's system ID, and the gateway's last audit record time is
 * moved on to the newest record in it.
 */
@WebService(endpointInterface = "com.bellator.identity.imanager.backend.service.NetauditService",
        serviceName = "NetauditService", portName = "NetauditService")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL,
        parameterStyle = SOAPBinding.ParameterStyle.BARE)
public class DefaultNetauditServiceImpl extends LoggingObject implements NetauditService {

    /**
     * Values written to a background status when process ends; a status that is still running
     * holds NetauditStatusV2.PROCESSING, set when it is created.
     */
    private static final int SUCCESS_STATUS = 2;
    private static final int FAILED_STATUS = 3;

    private GatewayDao<Gateway> gatewayDao;
    private PlatformTransactionManager transactionManager;
    private ExecutorService executorService;
    private String queueDirectory;
    private String digestAlgorithm;
    /**
     * Together with sidPadCharacter, this rebuilds the text the gateway signed. With 6 digits and
     * '0', system ID 42 becomes 000042, and an ID that already has 6 or more digits is left as it
     * is.
     */
    private int maximumSidDigits;
    private char sidPadCharacter;

    /**
     * Statuses of the files taken in the background, by ID. A finished status is dropped once it
     * has been read.
     */
    private final Map<String, NetauditStatusV2> asyncStatuses =
            new ConcurrentHashMap<String, NetauditStatusV2>();

    /**
     * Runs the three steps in the request thread; a ServiceException from any step stops the later
     * steps and goes to the caller unchanged.
     */
    @Override
    public void processSingleNetaudit(NetauditDescriptor descriptor, DataHandler data)
            throws ServiceException {
        Gateway gateway = authenticate(descriptor);
        File received = receive(descriptor, data);
        process(gateway, descriptor, received);
    }

    @Override
    public String processSingleNetauditAsync(final NetauditDescriptor descriptor, DataHandler data)
            throws ServiceException {
        // The caller's credentials and the attachment belong to the request, so both are taken
        // before the request returns.
        final Gateway gateway = authenticate(descriptor);
        final File received = receive(descriptor, data);

        final String id = UUID.randomUUID().toString();
        final NetauditStatusV2 status =
                new NetauditStatusV2(NetauditStatusV2.PROCESSING, descriptor.getFilename());
        // The status is stored before the task is submitted, so a poll made as soon as this method
        // returns finds PROCESSING rather than null.
        asyncStatuses.put(id, status);

        getExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception is caught, not just ServiceException, because the discarded
                    // Future would otherwise swallow it; the exception and its message go into the
                    // status.
                    process(gateway, descriptor, received);
                    status.setStatus(SUCCESS_STATUS);
                } catch (Exception e) {
                    error("Error processing audit file " + descriptor.getFilename(), e);
                    status.setStatus(FAILED_STATUS);
                    status.setMessage(e.getMessage());
                    status.setError(e);
                } finally {
                    // Set in finally for success and failure alike; getAsyncNetauditStatus treats
                    // an end time above zero as finished.
                    status.setEndTimeMs(System.currentTimeMillis());
                }
            }
        });

        if (isDebugEnabled()) {
            debug("Processing " + descriptor.getFilename() + " in the background as " + id);
        }
        return id;
    }

    /**
     * Answers null for an unknown ID. A running status stays in the map and can be polled again,
     * but a finished one is removed on the first read that sees its end time, so a later poll gets
     * null.
     */
    @Override
    public NetauditStatusV2 getAsyncNetauditStatus(String id) throws ServiceException {
        // A null ID gets 1001, the same code as a missing descriptor, filename or attachment.
        if (id == null) {
            throw new ServiceException(1001);
        }
        NetauditStatusV2 status = asyncStatuses.get(id);
        if (status != null && status.getEndTimeMs() > 0) {
            asyncStatuses.remove(id);
        }
        return status;
    }

    /**
     * Checks the HTTP Basic credentials of the current request: the user name is the system ID
     * named by the descriptor, the password the Base64 signature of that ID, padded to
     * maximumSidDigits with sidPadCharacter, made with the gateway's private key.
     * 
     * @return the gateway that sent the request
     */
    private Gateway authenticate(NetauditDescriptor descriptor) throws ServiceException {
        // The filename is required before the credentials are read, because receive and process
        // build file names from it.
        if (descriptor == null || descriptor.getFilename() == null) {
            throw new ServiceException(1001);
        }
        final int sid = descriptor.getId();

        // The request comes from XFire's controller for the current thread; when no request is at
        // hand, the header counts as missing and the call fails with 1006.
        HttpServletRequest request = XFireServletController.getRequest();
        String authorization = request != null ? request.getHeader("Authorization") : null;
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            error("No credentials sent for audit data of system ID " + sid);
            throw new ServiceException(1006);
        }
        byte[] signature = null;
        try {
            // The header value after the scheme is Base64 of name:password, turned into text with
            // the platform's default charset, and is split at the first colon. The name must equal
            // the decimal system ID exactly, so for ID 42 a name of 042 fails; the password is
            // itself Base64 of the signature bytes.
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()));
            int colon = credentials.indexOf(':');
            if (colon >= 0 && credentials.substring(0, colon).equals(Integer.toString(sid))) {
                signature = Base64.getDecoder().decode(credentials.substring(colon + 1));
            }
        } catch (IllegalArgumentException e) {
            signature = null;
        }
        if (signature == null) {
            error("Credentials do not name system ID " + sid);
            throw new ServiceException(1006);
        }

        StringBuffer paddedSid = new StringBuffer(Integer.toString(sid));
        while (paddedSid.length() < getMaximumSidDigits()) {
            paddedSid.insert(0, getSidPadCharacter());
        }
        // The padded ID is turned into bytes with the platform's default charset; these bytes are
        // what the gateway's key must have signed.
        final byte[] signedData = paddedSid.toString().getBytes();

        Gateway gateway = new TransactionTemplate(getTransactionManager()).execute(
                new TransactionCallback<Gateway>() {
                    @Override
                    public Gateway doInTransaction(TransactionStatus txStatus) {
                        return getGatewayDao().getBySid(sid, false);
                    }
                });
        if (gateway == null) {
            error("No gateway found with system ID: " + sid);
            throw new ServiceException(2401);
        }

        // A gateway with no certificate fails like a bad signature, with 2402. The
        // ServiceException is rethrown as it is so that 2402 does not become 1004, the code kept
        // for errors raised while verifying.
        try {
            if (gateway.getIHostCertificate() == null
                    || !SecurityUtil.verifySignature(signedData, signature,
                            gateway.getIHostCertificate().getPublicKey(),
                            CidConstants.getSignatureAlgorithm())) {
                error("Signature failed for gateway: " + gateway.getName());
                throw new ServiceException(2402);
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            error("Error checking signature for gateway: " + gateway.getName(), e);
            throw new ServiceException(1004);
        }
        return gateway;
    }

    /**
     * Copies the attachment into the gateway's folder of the queue directory, under a name that
     * marks it as not yet checked.
     */
    private File receive(NetauditDescriptor descriptor, DataHandler data) throws ServiceException {
        // A missing attachment gets 1001. The folder uses the descriptor's ID, which authenticate
        // has already matched to the caller, so ID 42 and file audit.dat land in
        // queueDirectory/42/audit.dat.part.
        if (data == null) {
            throw new ServiceException(1001);
        }
        File gatewayDirectory = new File(getQueueDirectory(), Integer.toString(descriptor.getId()));
        // only the name's last part is used, so a name cannot lead out of the gateway's folder
        File received = new File(gatewayDirectory, new File(descriptor.getFilename()).getName() + ".part");
        InputStream in = null;
        try {
            // forceMkdir creates missing parent folders and fails if a plain file already holds
            // the folder's name; the copy replaces any earlier .part file of the same name.
            FileUtils.forceMkdir(gatewayDirectory);
            in = data.getInputStream();
            FileUtils.copyInputStreamToFile(in, received);
        } catch (IOException e) {
            error("Failed to receive audit file " + descriptor.getFilename(), e);
            throw new ServiceException(1004, e);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return received;
    }

    /**
     * Checks the file's digest, reads its records, keeps it under its own name and records the
     * newest record's time on the gateway. A file that fails the check is deleted (2203).
     */
    private void process(final Gateway gateway, final NetauditDescriptor descriptor, File received)
            throws ServiceException {
        Date newest = null;
        int count = 0;
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(received));
            // The digest is checked on the same buffered stream that the header and records are
            // then read from.
            if (!AuditRecord.isValidStream(in, getDigestAlgorithm())) {
                warn("Checksum check failed for audit file " + descriptor.getFilename()
                        + " from gateway " + gateway.getName());
                throw new ServiceException(2203);
            }
            AuditRecord.Header header = new AuditRecord.Header(in);
            int recordSize = AuditRecord.getAuditRecordSize(header.getVersion());
            // Reads whole records only while enough bytes remain. With a record size of 40 and 100
            // bytes left after the header, two records are read and the last 20 bytes are ignored.
            while (in.available() >= recordSize) {
                AuditRecord record = new AuditRecord(header.getVersion(), in);
                count++;
                // Records without a time still count; only a strictly later time replaces newest,
                // which stays null when no record carries a time.
                if (record.getTime() != null && (newest == null || record.getTime().after(newest))) {
                    newest = record.getTime();
                }
            }
        } catch (ServiceException e) {
            FileUtils.deleteQuietly(received);
            throw e;
        } catch (Exception e) {
            FileUtils.deleteQuietly(received);
            error("Failed to read audit file " + descriptor.getFilename(), e);
            throw new ServiceException(2203, e);
        } finally {
            IOUtils.closeQuietly(in);
        }

        // The final name drops the .part suffix. An older file with that name is deleted first, so
        // a repeated upload replaces it and the rename does not meet an existing target.
        File kept = new File(received.getParentFile(), new File(descriptor.getFilename()).getName());
        FileUtils.deleteQuietly(kept);
        if (!received.renameTo(kept)) {
            FileUtils.deleteQuietly(received);
            error("Failed to keep audit file " + kept);
            throw new ServiceException(1004);
        }

        if (isDebugEnabled()) {
            debug("Took in " + count + " audit records from gateway " + gateway.getName()
                    + " in " + kept + ", newest: " + newest);
        }

        // The update runs in a second transaction and reloads the gateway, so it compares against
        // the time stored at that moment. The time only moves forward: a stored 10:05 and a newest
        // of 10:00 leave it at 10:05. A gateway that no longer exists is skipped.
        if (newest != null) {
            final Date newestTime = newest;
            new TransactionTemplate(getTransactionManager()).execute(
                    new TransactionCallback<Object>() {
                        @Override
                        public Object doInTransaction(TransactionStatus txStatus) {
                            Gateway current = getGatewayDao().getBySid(descriptor.getId(), false);
                            if (current != null && (current.getLastAuditRecordTime() == null
                                    || newestTime.after(current.getLastAuditRecordTime()))) {
                                current.setLastAuditRecordTime(newestTime);
                                getGatewayDao().save(current);
                            }
                            return null;
                        }
                    });
        }
    }

    /**
     * None of the collaborators or settings is checked for null, so each must be set before the
     * first request; the executor is used only by the background path.
     */
    public GatewayDao<Gateway> getGatewayDao() {
        return gatewayDao;
    }

    public void setGatewayDao(GatewayDao<Gateway> gatewayDao) {
        this.gatewayDao = gatewayDao;
    }

    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public String getQueueDirectory() {
        return queueDirectory;
    }

    public void setQueueDirectory(String queueDirectory) {
        this.queueDirectory = queueDirectory;
    }

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setDigestAlgorithm(String digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public int getMaximumSidDigits() {
        return maximumSidDigits;
    }

    public void setMaximumSidDigits(int maximumSidDigits) {
        this.maximumSidDigits = maximumSidDigits;
    }

    public char getSidPadCharacter() {
        return sidPadCharacter;
    }

    public void setSidPadCharacter(char sidPadCharacter) {
        this.sidPadCharacter = sidPadCharacter;
    }
}
