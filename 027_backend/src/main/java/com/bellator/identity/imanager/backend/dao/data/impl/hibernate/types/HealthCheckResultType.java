/*
 * Stores a HealthCheckResult as XML text, with VARCHAR passed as SQL type to AbstractUserType.
 * Disassembling serializes through an XML adapter, and assembling parses with one decoder shared
 * by all instances. Both first make sure that decoder has a DataObjectFactory from the bean
 * factory. If none is available yet, they log a warning and return null.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.hibernate.types;

import com.bellator.identity.common.backend.util.BeanFactoryHolder;
import com.bellator.identity.common.data.DataObjectFactory;
import com.bellator.identity.common.data.HealthCheckResult;
import com.bellator.identity.common.data.HealthCheckResultXmlDecoder;
import com.bellator.identity.common.data.HealthCheckResultXmlSerializableAdapter;
import com.bellator.identity.common.data.SystemHealthCheckConfiguration;

import java.io.Serializable;
import java.sql.Types;

import org.hibernate.HibernateException;

public class HealthCheckResultType extends AbstractUserType {
    /**
     * Shared by all instances; initDecoder sets its factory while it is still missing.
     */
    private static final HealthCheckResultXmlDecoder HEALTH_CONFIG_DECODER = new HealthCheckResultXmlDecoder();

    public HealthCheckResultType() {
        super(SystemHealthCheckConfiguration.class, Types.VARCHAR);
    }

    @Override
    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        HealthCheckResult healthCheckResult = null;
        if (cached != null) {
            try {
                if (initDecoder()) {
                    healthCheckResult = HEALTH_CONFIG_DECODER.decodeXml(cached.toString());
                } else {
                    getLog().warn("Decoder not initialized yet");
                }
            } catch (Exception e) {
                // Any decoding failure is rethrown wrapped, so a malformed XML value fails the
                // load instead of becoming null.
                throw new HibernateException(e);
            }
        }
        return healthCheckResult;
    }

    private boolean initDecoder() {
        // Sets the factory only when it is still missing and a bean factory exists; the result
        // tells the caller whether to convert.
        if (HEALTH_CONFIG_DECODER.getDataObjectFactory() == null && BeanFactoryHolder.getBeanFactory() != null) {
            HEALTH_CONFIG_DECODER.setDataObjectFactory((DataObjectFactory) BeanFactoryHolder.getBeanFactory().getBean("dataObjectFactory"));
        }
        return HEALTH_CONFIG_DECODER.getDataObjectFactory() != null;
    }

    @Override
    public Serializable disassemble(Object value) throws HibernateException {
        String xml = null;
        if (value != null) {
            if (initDecoder()) {
                // The same readiness check gates serialization, keeping both directions
                // consistent.
                xml = new HealthCheckResultXmlSerializableAdapter((HealthCheckResult) value).toXml();
            } else {
                getLog().warn("Decoder not initialized yet");
            }
        }
        return xml;
    }

    @Override
    public Object deepCopy(Object value) throws HibernateException {
        return value;
    }

    @Override
    public boolean isMutable() {
        return false;
    }

}
