/*
 * Asynchronous status subtype for software updates that adds a free-text header and an identifier
 * to what AbstractAsynchronousStatus holds. Every constructor forwards a status code to the
 * parent. The no-argument one uses 100, and one copies status, message and trace from a
 * DefaultStatus.
 */
package com.bellator.identity.common.data;

import javax.xml.bind.annotation.XmlType;

/**
 * This is a specific Status object for use by the TND Infiniti Manager.
 *
 * @see AbstractAsynchronousStatus
 */
@XmlType(name="SoftwareUpdateStatusType")
public class SoftwareUpdateStatus extends AbstractAsynchronousStatus {

// Constants

    // Status codes
    public static int ALREADY_APPLIED = 1001;

// Variables

    private String header;
    private String identifier;

// Constructors

    public SoftwareUpdateStatus() {
        // The no-argument form that JAXB binding relies on; it starts from code 100.
        super(100);
    }

    /**
     * Header and identifier are not taken from the DefaultStatus and stay null.
     */
    public SoftwareUpdateStatus(DefaultStatus status) {
        super(status.getStatus(), status.getMessage(), status.getTrace());
    }

    public SoftwareUpdateStatus(int status) {
        super(status);
    }

    public SoftwareUpdateStatus(int status, String output) {
        super(status, output);
    }

    /**
     * Only this constructor sets identifier; header is set only through setHeader.
     */
    public SoftwareUpdateStatus(int status, String output, String identifier) {
        super(status, output);
        this.identifier = identifier;
    }

// Accessors

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }
}
