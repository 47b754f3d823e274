/*
 * Sends node report messages either to an asynchronous queue or straight to processing.
 * handleMessage stamps each message with its node's id, then queues it while async is active. If
 * queuing fails, it falls back by default to processing in the calling thread. A subclass can
 * instead have the failure rethrown as a DataAccessException.
 */
package com.bellator.identity.imanager.backend.server.registration;

import com.bellator.identity.common.data.Node;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataAccessResourceFailureException;

public abstract class AbstractAsyncInspectionReportMessageListener
      extends AbstractInspectionReportMessageListener {

    protected abstract void queueMessage(Node node, AbstractMessage message) throws Exception;
    protected abstract void processMessage(AbstractMessage message);
    protected abstract boolean isAsyncActive();

    protected boolean doProcessImmediatelyOnQueueFailure() {
        return true;
    }

    @Override
    public void handleMessage(Node node, AbstractMessage message) throws DataAccessException {
        if (message != null) {
            // Set before queuing so the node id travels with the message to whatever processes it
            // later.
            message.setNodeId(node.getId());
            if (isAsyncActive()) {
                try {
                    queueMessage(node, message);
                } catch (Exception e) {
                    getLog().error("Error queuing message", e);

                    if (!doProcessImmediatelyOnQueueFailure()) {
                        // A DataAccessException is rethrown unchanged and anything else is
                        // wrapped, so callers see only the type the signature declares.
                        throw e instanceof DataAccessException ? (DataAccessException)e :
                              new DataAccessResourceFailureException("Failed to queue report", e);
                    } else {
                        getLog().warn("Processing message immediately on failure");
                        processMessage(message);
                    }
                }
            } else {
                processMessage(message);
            }
        } else {
            // A null message is logged and dropped without throwing.
            getLog().error("Unable to process null message, no associated report");
        }
    }
}
