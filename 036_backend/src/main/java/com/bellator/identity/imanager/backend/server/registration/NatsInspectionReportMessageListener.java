/*
 * Processes inspection reports through NATS Streaming in two stages. queueMessage Java-serializes
 * a message and publishes it to the raw topic. A durable subscription on that topic deserializes
 * each delivery and hands it to processMessage, which populates it and publishes a JSON rendering
 * to the processed topic. The connection and subscription fields are set up in initNats and
 * cleared in destroy, both under natsInitMonitor. A lost connection or failed connect leads to a
 * new initNats attempt ten seconds later on the inherited scheduler. init must run before
 * queueing, because queueMessage and processMessage throw IllegalStateException while no
 * connection exists.
 */
package com.bellator.identity.imanager.backend.server.registration;

import com.google.common.util.concurrent.Monitor;
import com.bellator.identity.common.data.Node;

import io.nats.streaming.ConnectionLostHandler;
import io.nats.streaming.Message;
import io.nats.streaming.MessageHandler;
import io.nats.streaming.NatsStreaming;
import io.nats.streaming.Options;
import io.nats.streaming.StreamingConnection;
import io.nats.streaming.Subscription;
import io.nats.streaming.SubscriptionOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.IOUtils;

public class NatsInspectionReportMessageListener extends AbstractJsonAsyncInspectionReportMessageListener {

    /**
     * initNats and destroy each hold this for their whole body, so connecting and subscribing
     * cannot interleave with teardown.
     */
    private Monitor natsInitMonitor = new Monitor();
    /**
     * Null until a connect succeeds and again after destroy. queueMessage, processMessage and
     * isAsyncActive read it without entering the monitor.
     */
    private StreamingConnection nats;
    private String natsClusterName;
    private String rawReportsTopicName;
    private String processedReportsTopicName;
    /**
     * The raw-topic subscription. isAsyncActive requires it to be non-null along with the
     * connection.
     */
    private Subscription rawReportsSub;
    
    public String getRawReportsTopicName() {
        return rawReportsTopicName;
    }

    public void setRawReportsTopicName(String rawReportsTopicName) {
        this.rawReportsTopicName = rawReportsTopicName;
    }

    public String getProcessedReportsTopicName() {
        return processedReportsTopicName;
    }

    public void setProcessedReportsTopicName(String processedReportsTopicName) {
        this.processedReportsTopicName = processedReportsTopicName;
    }

    public String getNatsClusterName() {
        return natsClusterName;
    }

    public void setNatsClusterName(String natsClusterName) {
        this.natsClusterName = natsClusterName;
    }

    /**
     * Each call schedules exactly one later initNats rather than retrying inline. A connection
     * that keeps failing is therefore retried every 10 seconds without blocking the caller.
     */
    private void scheduleNatsReconnect() {
        if (getLog().isWarnEnabled()) {
            getLog().warn("Scheduling NATS reconnect");
        }
        getPriorityScheduledExecutorService().schedule(new Runnable() {
            
            @Override
            public void run() {
                initNats();
            }
        }, 10, TimeUnit.SECONDS);
    }
    
    private void initNats() {
        natsInitMonitor.enter();
        try {
            try {
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Connecting to NATS");
                }
                
                // On connection loss, destroy clears both the subscription and the connection
                // before the retry is scheduled, so the next initNats starts from null fields.
                Options options = new Options.Builder().
                    connectionLostHandler(new ConnectionLostHandler() {
                        
                        @Override
                        public void connectionLost(StreamingConnection connection, Exception exception) {
                            getLog().error("NATS connection lost, attempting to reconnect", exception);
                            destroy();
                            scheduleNatsReconnect();
                        }
                    })
                    .build();               
                
                // Every instance of this class connects with the same client id, its simple class
                // name. The catch below treats an "already registered" refusal as another holder
                // of that id.
                nats = NatsStreaming.connect(getNatsClusterName(), this.getClass().getSimpleName(),
                        options);
            } catch (IOException | InterruptedException e) {
                // getLocalizedMessage can be null, hence the check. A message containing "already
                // registered" in any letter case ends connecting for this instance with no retry.
                // Any other IOException or interruption schedules a retry.
                if (e.getLocalizedMessage() != null
                        && e.getLocalizedMessage().toLowerCase().contains("already registered")) {
                    getLog().error("Failed to connect to NATS, this instance will do nothing", e);
                    return;
                } else {
                    getLog().error("Failed to connect to NATS, will retry");
                    scheduleNatsReconnect();
                }
            }
            // The subscribe step is reached after a failed connect as well, so it runs only if a
            // connection object exists.
            if (nats != null) {
                try {
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Subscribing to {}", getRawReportsTopicName());
                    }
                    rawReportsSub = nats.subscribe(getRawReportsTopicName(), new MessageHandler() {
    
                        @Override
                        public void onMessage(Message natsMessage) {
                            ObjectInputStream ois = null;
                            try {
                                ois = new ObjectInputStream(
                                        new BufferedInputStream(new ByteArrayInputStream(natsMessage.getData())));
                                // Each payload is read back as the Java-serialized AbstractMessage
                                // that queueMessage wrote. A payload that cannot be decoded is
                                // logged and dropped.
                                AbstractMessage message = (AbstractMessage) ois.readObject();
                                if (getLog().isTraceEnabled()) {
                                    getLog().trace("Message type {} received", message.getClass().getSimpleName());
                                }
                                // A RuntimeException from processMessage, such as a failed
                                // publish, is not caught here and leaves onMessage.
                                processMessage(message);
                            } catch (ClassNotFoundException | IOException e) {
                                getLog().error("Failed to decode message", e);
                            } finally {
                                IOUtils.closeQuietly(ois);
                            }
                        }
                    }, new SubscriptionOptions.Builder()
                        .maxInFlight(Math.max(1, Runtime.getRuntime().availableProcessors()/2))
                        .durableName("raw-reports-processing")
                        .build());
                } catch (IOException | InterruptedException | TimeoutException e) {
                    getLog().error("Failed to subscribe to topic " + getRawReportsTopicName(), e);
                }
            }
        } finally {
            natsInitMonitor.leave();
        }
    }

    @Override
    public void init() {
        // Parent initialization runs first, so its state is ready before the subscription can
        // start delivering messages.
        super.init();
        initNats();
    }
    
    /**
     * Unsubscribes and then closes the connection. Each step logs its own failure and nulls its
     * field in finally, so teardown finishes and a later initNats starts from null fields even
     * when a step throws. It is also called from the connection-lost handler and from finalize.
     */
    public void destroy() {
        
        natsInitMonitor.enter();
        try {
            if (rawReportsSub != null) {
                try {
                    rawReportsSub.unsubscribe();
                    rawReportsSub = null;
                } catch (IOException | RuntimeException e) {
                    getLog().error("Failed to unsubscribe from raw report topic", e);
                } finally {
                    rawReportsSub = null;
                }
            }
            if (nats != null) {
                try {
                    nats.close();
                } catch (IOException | TimeoutException | InterruptedException | RuntimeException e) {
                    getLog().error("Failed to close NATS connection", e);
                } finally {
                    nats = null;
                }
            }
        } finally {
            natsInitMonitor.leave();
        }
    }
    
    @Override
    protected void finalize() {
        destroy();
    }

    @Override
    protected void queueMessage(Node node, AbstractMessage message) throws Exception {

        // Messages go to the raw topic in Java serialization, the same format the subscription
        // handler reads back.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        if (nats != null) {
            ObjectOutputStream oos = null;
            try {
                oos = new ObjectOutputStream(
                        new BufferedOutputStream(baos));
                oos.writeObject(message);
                // Flushing and closing push the buffered bytes into baos before toByteArray is
                // read. The quiet close in finally covers the paths where writing throws first.
                oos.flush();
                oos.close();
                if (getLog().isTraceEnabled()) {
                    getLog().trace("Publishing message to topic: {}", getRawReportsTopicName());
                }
                nats.publish(getRawReportsTopicName(), baos.toByteArray());
            } catch (Exception e) {
                getLog().error("Failed to queue message", e);
                // The error is logged before it is rethrown. Checked exceptions are wrapped so
                // that callers only see a RuntimeException.
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            } finally {
                IOUtils.closeQuietly(oos);
            }
        } else {
            throw new IllegalStateException("NATS connection not available");
        }
    }

    @Override
    protected void processMessage(AbstractMessage message) {
        if (nats != null) {
            
            // populateMessage may return null. The trace fires only for a non-null node, but
            // toJson and the publish below still run with a null node.
            Node node = populateMessage(message);
            
            if (node != null && getLog().isTraceEnabled()) {
                getLog().trace("Message populated, re-queueing");
            }
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            try {
                toJson(node, message, baos);
                // The JSON output goes to the processed topic, not the raw one, so it is never
                // picked up again by this listener's own subscription.
                nats.publish(getProcessedReportsTopicName(), baos.toByteArray());
            } catch (Exception e) {
                getLog().error("Failed to re-queue message", e);
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            } finally {
                IOUtils.closeQuietly(baos);
            }            
        } else {
            throw new IllegalStateException("NATS connection not available");
        }
    }

    @Override
    protected boolean doProcessImmediatelyOnQueueFailure() {
        return false;
    }

    @Override
    protected boolean isAsyncActive() {
        // A connection whose subscribe failed counts as inactive, as does the time between a lost
        // connection and a successful reconnect.
        return nats != null && rawReportsSub != null;
    }
}
