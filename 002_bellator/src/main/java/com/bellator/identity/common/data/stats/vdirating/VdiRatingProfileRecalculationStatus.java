package com.bellator.identity.common.data.stats.vdirating;

import com.bellator.identity.common.data.AbstractAsynchronousStatus;

import java.util.Date;

/**
 * Reports asynchronous status for jobs related to forcing recalculation of ratings
 */
public class VdiRatingProfileRecalculationStatus extends AbstractAsynchronousStatus {
    /**
     * Fixed so that serialized statuses stay readable after the class changes. The referenced
     * VdiRatingProfile is serialized along with the status.
     */
    private static final long serialVersionUID = 23492384234l;

    private String profileName;
    /**
     * Both dates are stored by reference as given. Changing the caller's Date later also changes
     * the value this status reports.
     */
    private Date reportStartTime;
    private Date reportEndTime;

    /**
     * Starts at 0 and changes only through the setter. Progress reporters set the running total
     * here rather than adding to it.
     */
    private int numberReportsRecalculated;

    /**
     * Holds the profile instance passed in, not a copy. Call clone() first if later edits must not
     * show here.
     */
    private VdiRatingProfile recalculatedProfile;

    /**
     * @return the profileName
     */
    public String getProfileName() {
        return profileName;
    }

    /**
     * @param profileName the profileName to set
     */
    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    /**
     * @return the reportStartTime
     */
    public Date getReportStartTime() {
        return reportStartTime;
    }

    /**
     * @param reportStartTime the reportStartTime to set
     */
    public void setReportStartTime(Date reportStartTime) {
        this.reportStartTime = reportStartTime;
    }

    /**
     * @return the reportEndTime
     */
    public Date getReportEndTime() {
        return reportEndTime;
    }

    /**
     * @param reportEndTime the reportEndTime to set
     */
    public void setReportEndTime(Date reportEndTime) {
        this.reportEndTime = reportEndTime;
    }

    /**
     * @return the numberReportsRecalculated
     */
    public int getNumberReportsRecalculated() {
        return numberReportsRecalculated;
    }

    /**
     * @param numberReportsRecalculated the numberReportsRecalculated to set
     */
    public void setNumberReportsRecalculated(int numberReportsRecalculated) {
        this.numberReportsRecalculated = numberReportsRecalculated;
    }

    /**
     * @return the recalculatedProfile
     */
    public VdiRatingProfile getRecalculatedProfile() {
        return recalculatedProfile;
    }

    /**
     * @param recalculatedProfile the recalculatedProfile to set
     */
    public void setRecalculatedProfile(VdiRatingProfile recalculatedProfile) {
        this.recalculatedProfile = recalculatedProfile;
    }
}
