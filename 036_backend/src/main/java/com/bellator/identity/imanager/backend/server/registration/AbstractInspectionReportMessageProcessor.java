/*
 * Handles one report message inside a transaction: it loads the node by the id stored in the
 * message, then dispatches on the message type. It keeps running totals of messages, failures and
 * processing time, plus the time of the first message. If debug logging is on when the executor is
 * set, it schedules a task that logs the average time and overall rate every 30 seconds.
 */
package com.bellator.identity.imanager.backend.server.registration;

import com.bellator.common.util.concurrent.PriorityScheduledExecutorService;
import com.bellator.identity.common.data.Node;
import com.bellator.identity.imanager.backend.dao.data.NodeDao;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public abstract class AbstractInspectionReportMessageProcessor {

    private SummaryReportDao summaryReportDao;
    private NodeDao<Node> nodeDao;
    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private PriorityScheduledExecutorService priorityScheduledExecutorService;

    /**
     * Held as doubles so averages and rates divide without integer truncation; updated in
     * handleMessage and read by the scheduled debug task.
     */
    private double totalMessagesProcessed;
    private double messagesFailedToProcess;
    private double totalMessagingProcessingTimeMs;

    /**
     * Stays 0 until the first message; handleMessage sets it once.
     */
    private long processingStartTimeMs;

    private PlatformTransactionManager transactionManager;

    protected AbstractInspectionReportMessageProcessor() {
    }

    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    public void setTransactionManager(final PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public PriorityScheduledExecutorService getPriorityScheduledExecutorService() {
        return priorityScheduledExecutorService;
    }

    /**
     * The debug level is checked only here, and each call with a non-null executor schedules
     * another reporting task.
     */
    public void setPriorityScheduledExecutorService(PriorityScheduledExecutorService priorityScheduledExecutorService) {
        this.priorityScheduledExecutorService = priorityScheduledExecutorService;

        if (this.priorityScheduledExecutorService != null && getLog().isDebugEnabled()) {
            scheduleProcessorDebug();
        }
    }

    /**
     * Runs every 30 s after a 30 s delay and stays silent until a message is counted. Example: 10
     * messages taking 500 ms in total average 50 ms; over 5 elapsed seconds that is 2 msg/s.
     * Elapsed time is truncated to whole seconds by the long division.
     */
    private void scheduleProcessorDebug() {
        getPriorityScheduledExecutorService().scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (totalMessagesProcessed > 0) {
                    getLog().debug("Total messages handled: " +
                        totalMessagesProcessed + ", failed count: " +
                        messagesFailedToProcess + ", avg time to process: " +
                        (totalMessagingProcessingTimeMs / totalMessagesProcessed) + " ms" +
                        ", overall rate: " + (totalMessagesProcessed /
                        ((System.currentTimeMillis() - processingStartTimeMs) / 1000)) +
                        " msg/s");
                }
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    protected Logger getLog() {
        return log;
    }

    public NodeDao<Node> getNodeDao() {
        return nodeDao;
    }

    public void setNodeDao(NodeDao<Node> nodeDao) {
        this.nodeDao = nodeDao;
    }

    public SummaryReportDao getSummaryReportDao() {
        return summaryReportDao;
    }

    public void setSummaryReportDao(SummaryReportDao summaryReportDao) {
        this.summaryReportDao = summaryReportDao;
    }

    private void handleInspectionReportMessage( final Node node,
                                                final InspectionReportMessage reportMessage ) {
        throw new UnsupportedOperationException("Legacy method should not be called!");

    }

    private void handleApplicationInventoryMessage( final Node node,
                                                    final ApplicationInventoryMessage message ) {

        if (getLog().isTraceEnabled()) {
            getLog().trace("Saving application inventory for node " + node.getName());
        }

    }

    protected void handleMessage(final AbstractMessage message) {

        // Synchronized so that concurrent first calls set the start time only once.
        synchronized (this) {
            if (processingStartTimeMs == 0){
                processingStartTimeMs = System.currentTimeMillis();
            }
        }

        final long startTimeMs = System.currentTimeMillis();

        try {
            // PROPAGATION_REQUIRED joins a transaction already open on this thread or starts one;
            // a RuntimeException from the callback makes TransactionTemplate roll it back.
            final TransactionTemplate tt = new TransactionTemplate(getTransactionManager(),
                new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRED));
            tt.execute(new TransactionCallbackWithoutResult() {
                @Override
                protected void doInTransactionWithoutResult(TransactionStatus status) {
                    final Node node = getNodeDao().getById(message.getNodeId());
                    // For any other message type, the node is loaded and nothing more is done.
                    if (message instanceof InspectionReportMessage) {
                        handleInspectionReportMessage(node, (InspectionReportMessage) message);
                    } else if (message instanceof ApplicationInventoryMessage) {
                        handleApplicationInventoryMessage(node, (ApplicationInventoryMessage) message);
                    }
                }
            });
        } catch (final RuntimeException e) {
            // The failure is counted and the original exception rethrown to the caller.
            messagesFailedToProcess++;
            throw e;
        } finally {
            // Counts every message, failed or not, so the failed count is a subset of the total;
            // the time includes transaction overhead.
            totalMessagesProcessed++;
            totalMessagingProcessingTimeMs += (System.currentTimeMillis() - startTimeMs);
        }
    }
}
