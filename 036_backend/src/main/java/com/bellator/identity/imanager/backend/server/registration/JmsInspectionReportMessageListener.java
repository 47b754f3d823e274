/*
 * Forwards inspection report messages to a JMS destination. handleMessage first lets the inherited
 * populateMessage work on the message. Only when that returns a node does it send the original
 * message object as a JMS ObjectMessage through the configured JmsTemplate. A private helper maps
 * how old a report is to a JMS priority value from 1 to 9.
 */
package com.bellator.identity.imanager.backend.server.registration;

import com.bellator.identity.common.data.Node;
import com.bellator.identity.common.data.stats.SummaryReport;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.springframework.dao.DataAccessException;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.core.MessageCreator;

public class JmsInspectionReportMessageListener extends AbstractInspectionReportMessageListener {
    
    private JmsTemplate inspectionReportProducer;

    public JmsTemplate getInspectionReportProducer() {
        return inspectionReportProducer;
    }

    public void setInspectionReportProducer(JmsTemplate inspectionReportProducer) {
        this.inspectionReportProducer = inspectionReportProducer;
    }
    
    /**
     * Age runs from the report's end date to the current clock. Between one and six hours the
     * default of 5 stays, so a report that ended three hours ago gets 5. An end date in the future
     * gives a negative age and so priority 9.
     */
    private int getMessagePriority(SummaryReport report) {
        int priority = 5;
        
        long ageMs = System.currentTimeMillis() - report.getEndDate().getTime();
        
        // within one hour: high priority, six hours or older: low priority
        if (ageMs <= 3600000L) {
            priority = 9;
        } else if (ageMs >= 21600000L) {
            priority = 1;
        }
        
        if (getLog().isTraceEnabled()) {
            getLog().trace("Priority for message between " + report.getStartDate() + " and " + report.getEndDate() + 
                    " is " + priority);
        }
        
        return priority;
    }
    
    @Override
    public void handleMessage(Node node, final AbstractMessage message) throws DataAccessException {
        
        final Node reportNode = populateMessage(message);
        
        // When populateMessage returns null, nothing is sent and the message is dropped without an
        // error.
        if (reportNode != null) {
            getInspectionReportProducer().send(new MessageCreator() {
                
                @Override
                public Message createMessage(Session session) throws JMSException {
                    // The whole AbstractMessage captured from handleMessage becomes the object
                    // body, not the populated node.
                    ObjectMessage objectMessage = session.createObjectMessage(message);
                    
                    if (getLog().isTraceEnabled()) {
                        getLog().trace("Sending report message: " + objectMessage);
                    }
                    return objectMessage;
                }
            });
        }
    }    
}
