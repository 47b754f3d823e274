/*
 * Extends NetauditStatus with start and end times in epoch milliseconds and an exception, which
 * JAXB writes through ExceptionAdapter.
 */
package com.bellator.identity.common.data;

import com.bellator.common.jaxb.adapters.ExceptionAdapter;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name="NetauditStatusV2Type")
public class NetauditStatusV2 extends NetauditStatus {

    // processing status
    public static final int PROCESSING = 4;

    private long startTimeMs;
    /**
     * Stays 0 until setEndTimeMs is called.
     */
    private long endTimeMs;
    private Exception error;

    /**
     * Leaves startTimeMs at 0, whereas the status constructors stamp the current time.
     */
    public NetauditStatusV2() {}

    public NetauditStatusV2(int status) {
        super(status);
        startTimeMs = System.currentTimeMillis();
    }

    /**
     * Chains through the int constructor, so the start time is stamped before the filename is set.
     */
    public NetauditStatusV2(int status, String filename) {
        this(status);
        setFilename(filename);
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    public void setStartTimeMs(long startTimeMs) {
        this.startTimeMs = startTimeMs;
    }

    public long getEndTimeMs() {
        return endTimeMs;
    }

    public void setEndTimeMs(long endTimeMs) {
        this.endTimeMs = endTimeMs;
    }
    
    @XmlJavaTypeAdapter(value=ExceptionAdapter.class)
    public Exception getError() {
        return error;
    }

    public void setError(Exception error) {
        this.error = error;
    }
}
