/*
 * Turns a bean's properties into a string map and back using Commons BeanUtils reflection. toMap
 * covers only fields declared by the runtime class and reads each one through its getter. It skips
 * null values, writes dates as DateUtil's XSD date-time text and addresses as host address text,
 * and lowercases keys unless doLowerCaseFieldNames is overridden. populateFromMap reverses the
 * conversion by property type. toMap logs and skips a failing field, while populateFromMap throws.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.DateUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

public abstract class AbstractStringMappable extends AbstractObject implements Mappable<String> {

    /**
     * Subclasses can override this method in order to control whether field
     * names are converted to lower-case by {@link #toMap()}.
     *
     * @return <code>true</code> if field names should be lowercased, false
     *         otherwise
     */
    protected boolean doLowerCaseFieldNames() {
        return true;
    }

    @Override
    public Map<String, String> toMap() {
        String strFieldValue;
        Object fieldValue;
        final Map<String, String> map = new HashMap<>();
        final Field[] fields = this.getClass().getDeclaredFields();
        for (final Field field : fields) {
            if (field.getDeclaringClass() == getClass()) {
                try {
                    // Reads through the public getter, so a field with no matching getter raises
                    // NoSuchMethodException and is logged and left out of the map.
                    fieldValue = PropertyUtils.getSimpleProperty(this, field.getName());
                    if (fieldValue != null) {
                        if (fieldValue instanceof Date) {
                            strFieldValue = DateUtil.toXsdDateTimeType((Date) fieldValue);
                        } else if (fieldValue instanceof InetAddress) {
                            strFieldValue = ((InetAddress) fieldValue).getHostAddress();
                        } else {
                            strFieldValue = fieldValue.toString();
                        }

                        // With the default, a field named ipAddress is stored under the key
                        // ipaddress.
                        map.put(doLowerCaseFieldNames() ? field.getName().toLowerCase() : field.getName(), strFieldValue);
                    }
                } catch (final IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                    getLog().warn("Failed to process field: " + field, e);
                }
            }
        }

        return map;
    }

    @Override
    public void populateFromMap(Map<String, String> map) {
        Class propType;
        Object propValue;

        if (doLowerCaseFieldNames()) {
            // Property lookup is by exact name, so a lowercased key such as ipaddress only matches
            // a property whose name is already all lowercase.
            getLog().warn("Field names are lowercased on map creation, there be danger ahead...");
        }

        if (map != null) {
            propType = null;
            propValue = null;
            // A failure on one key stops the loop, leaving the properties from earlier keys
            // already set.
            for (String field : map.keySet()) {
                try {
                    propValue = map.get(field);
                    propType = PropertyUtils.getPropertyType(this, field);

                    // Dates and addresses are converted explicitly
                    if (Date.class.isAssignableFrom(propType)) {
                        propValue = DateUtil.parseXsdDateTimeType((String) propValue);
                        PropertyUtils.setProperty(this, field, propValue);
                    } else if (InetAddress.class.isAssignableFrom(propType)) {
                        // A literal IP address, as toMap writes it, is parsed without a lookup; a
                        // host name triggers name resolution and may throw UnknownHostException.
                        propValue = InetAddress.getByName((String) propValue);
                        PropertyUtils.setProperty(this, field, propValue);
                    } else {
                        // Everything else goes through BeanUtils conversion
                        BeanUtils.setProperty(this, field, propValue);
                    }
                } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException | UnknownHostException e) {
                    throw new RuntimeException("Failed to populate object from map", e);
                }
            }
        }
    }
}
