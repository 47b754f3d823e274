package com.bellator.identity.common.data;

import com.bellator.common.annotations.Versioned;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/**
 * This class represents an ICMP type and code.
 *
 */
@XmlType(name="IcmpTypeCodeType")
@Versioned
public class IcmpTypeCode implements ApplicationAttribute, Serializable {
    /**
     * Held as short so the whole unsigned 0-255 range fits without going negative.
     */
    private short type;
    private short code;
    
    /**
     * Ensures the value is between 0 and 255.
     */
    private void validateTypeCode(short typeCode) {
        // 0xFF is 255, the largest value an 8-bit ICMP field can hold.
        if (typeCode < 0 || typeCode > 0xFF) {
            throw new IllegalArgumentException("ICMP type/code must be between 0 and 255.");
        }
    }
    
    /**
     * Returns the icmp type.
     * @return icmp type, 0-255.
     */
    public short getType() {
	return type;
    }

    /**
     * Sets the icmp type.
     * @param type the type, 0 <= type <= 255.
     */
    public void setType(short type) {
	validateTypeCode(type);
	this.type = type;
    }


    /**
     * Returns the icmp code.
     * @return icmp code, 0-255.
     */
    public short getCode() {
	return code;
    }

    /**
     * Sets the icmp code.
     * @param code the code.
     */
    public void setCode(short code) {
	validateTypeCode(type);
	this.code = code;
    }
	
    /**
     * Used by session queries, such as matching statistics
     * for example. Something like this must be specified. 
     * the query string must be something that an end
     * device can search given the traffic IP packet.
     */
    public String getQueryString() {
        // Formats as type:code. For example, type 3 and code 1 give "3:1".
        return type + ":" + code;
    }
        
    /*
     * Application component is only applicable if
     * the application's protocol id is ICMP (1).
     */
    public boolean isApplicable(Application app) {
        // Protocol id 1 is ICMP. An application with no protocol never matches.
        return app.getProtocol() != null && app.getProtocol().getId() == 1;
    }

    
    public String toString() {
	return "IcmpTypeCode: type = " + new Short(type).intValue() + ", code = " + new Short(code).intValue();
    }

    /**
     * Returns a hash code for this object.
     */
    public int hashCode() {
	// Objects equal by type and code get the same hash. For example, type 3 and code 1 mix 3 ^ 1 =
	// 2 into the class hash.
	return getClass().hashCode() ^ (int)type ^ (int)code;
    }

    /**
     * Compares this with another object to see if all attributes are equal.
     */
    public boolean equals(Object o) {
	if (this == o) {
	    return true;
        }

	if (!(o instanceof IcmpTypeCode)) {
	    return false;
        }

	IcmpTypeCode range = (IcmpTypeCode)o;

	return type == range.getType() && code == range.getCode();
    }

    /**
     * Returns a clone of this object.
     */
    public Object clone() {
	// Copies through the setters, so their range checks run again on the copy.
	IcmpTypeCode icmpTypeCode = new IcmpTypeCode();
	icmpTypeCode.setType(getType());
	icmpTypeCode.setCode(getCode());
	
	return icmpTypeCode;
    }

    /**
     * A type/code never applies to an ApplicationInstance.
     */
    public boolean isApplicable(ApplicationInstance app) {
        return false;
    }
}
