/*
 * Statistics record that ties a toast id to a timestamp and a free-text feedback string; all three
 * are nullable and set independently.
 */
package com.bellator.identity.common.data.stats;

import java.util.Date;

public class DexToastStatistics extends AbstractStatistics {

    private Integer toastId;
    /**
     * The Date is stored and returned as the same mutable instance.
     */
    private Date toastTime;
    private String feedback;

    public DexToastStatistics() {
    }

    public Integer getToastId() {
        return toastId;
    }

    public void setToastId(Integer toastId) {
        this.toastId = toastId;
    }

    public Date getToastTime() {
        return this.toastTime;
    }

    public void setToastTime(Date toastTime) {
        this.toastTime = toastTime;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }
}
