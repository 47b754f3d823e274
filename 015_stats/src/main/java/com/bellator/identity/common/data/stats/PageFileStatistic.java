/*
 * Records one page file's settings as statistics: its location, its initial and maximum size, and
 * its management mode. All four are nullable and set independently.
 */
package com.bellator.identity.common.data.stats;

@SuppressWarnings("serial")
public class PageFileStatistic extends AbstractStatistics  {
    private String location;

    /**
     * Sizes carry no unit here, and nothing checks that initSize does not exceed maxSize.
     */
    private Float initSize;

    private Float maxSize;
    
    /**
     * Null until set; otherwise one of the four enum values.
     */
    private PageFileManagementType managementType;

    public PageFileManagementType getManagementType() {
        return this.managementType;
    }

    public void setManagementType(PageFileManagementType managementType) {
        this.managementType = managementType;
    }
    
    public String getLocation() {
        return this.location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Float getInitSize() {
        return this.initSize;
    }

    public void setInitSize(Float initSize) {
        this.initSize = initSize;
    }

    public Float getMaxSize() {
        return this.maxSize;
    }

    public void setMaxSize(Float maxSize) {
        this.maxSize = maxSize;
    }

}
