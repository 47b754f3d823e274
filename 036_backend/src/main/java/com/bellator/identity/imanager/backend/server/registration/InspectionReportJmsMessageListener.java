/*
 * Unwraps each JMS ObjectMessage into an AbstractMessage, passes it to the inherited
 * handleMessage, then acknowledges it manually, both on success and on failure; any other message
 * type is rejected.
 */
package com.bellator.identity.imanager.backend.server.registration;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

/**
 * Bean to receive inspection-related messages over JMS.
 *
 */
public class InspectionReportJmsMessageListener extends AbstractInspectionReportMessageProcessor implements MessageListener {

    @Override
    public void onMessage(Message message) {

        if (getLog().isTraceEnabled()) {

            getLog().trace("Received message: " + message);
        }

        // Check arguments
        if (message instanceof ObjectMessage) {

            try {

                try {

                    // A JMSException from getObject is wrapped as unchecked, so the outer catch
                    // still acknowledges the message before rethrowing.
                    handleMessage((AbstractMessage)((ObjectMessage)message).getObject());

                } catch (JMSException e) {

                    throw new RuntimeException(e);
                }

            } catch (Throwable e) {

                // Acknowledge even when processing fails
                try {

                    message.acknowledge();

                } catch (JMSException ackException) {

                    throw new RuntimeException(ackException);
                }
                // The failure still reaches the caller, but the message is already acknowledged by
                // this point.
                throw e;
            }

            // Acknowledge manually
            try {

                message.acknowledge();

            } catch (JMSException e) {

                throw new RuntimeException(e);
            }

        } else {

            // Messages of other types are thrown out here without being acknowledged.
            throw new IllegalArgumentException("Invalid message type: " + message.getClass());
        }
    }
}
