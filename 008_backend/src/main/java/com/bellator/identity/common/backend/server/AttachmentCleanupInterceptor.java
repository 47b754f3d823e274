/*
 * Wraps a service method invocation so that, once it has returned or thrown, the resources of the
 * current XFire incoming message are released. The message's Stax2 XML stream reader is closed
 * completely. Every attachment backed by a file through AttachmentDataSource has that file
 * deleted. The message is taken from the invoker's thread context, and nothing is done when there
 * is no context or no incoming message.
 */
package com.bellator.identity.common.backend.server;

import com.bellator.common.logging.LoggingObject;

import java.io.File;
import java.util.Iterator;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.codehaus.stax2.XMLStreamReader2;
import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.attachments.Attachment;
import org.codehaus.xfire.attachments.AttachmentDataSource;
import org.codehaus.xfire.service.invoker.AbstractInvoker;

public class AttachmentCleanupInterceptor
        extends LoggingObject
        implements MethodInterceptor {

    /**
     * The result or exception of proceed() passes through unchanged; the cleanup in finally runs
     * in both cases.
     */
    public Object invoke(MethodInvocation invocation) throws Throwable {
        try {
            return invocation.proceed();
        } finally {
            MessageContext context = AbstractInvoker.getContext();
            if (context != null && context.getInMessage() != null) {
                // closeCompletely, unlike close, also closes the underlying input source.
                if (context.getInMessage().getXMLStreamReader() instanceof XMLStreamReader2) {
                    ((XMLStreamReader2) context.getInMessage().getXMLStreamReader()).closeCompletely();
                }
                if (context.getInMessage().getAttachments() != null) {
                    Iterator i = context.getInMessage().getAttachments().getParts();
                    while (i.hasNext()) {
                        Attachment att = (Attachment) i.next();
                        if (att.getDataHandler() != null && att.getDataHandler().getDataSource() instanceof AttachmentDataSource) {
                            File attFile = ((AttachmentDataSource) att.getDataHandler().getDataSource()).getFile();
                            if (attFile != null) {
                                attFile.delete();
                            }
                        }
                    }
                }
            }
        }
    }
}
