package com.bellator.identity.common.data;

import java.net.URL;
import java.util.Date;
import java.util.Set;

public interface Alert extends DataObject {
    /**
     * Return the time at which the alert was generated.
     *
     * @return The alert generation time.
     */
    Date getDate();

    /**
     * Set the time at which the alert was generated
     *
     * @param alertDate The time the alert was generated
     */
    void setDate(Date alertDate);

    /**
     * Type and category are set separately, so nothing here keeps them consistent with
     * AlertType.getCategory.
     */
    AlertType getType();

    void setCategory(AlertCategory category);

    AlertCategory getCategory();

    void setType(AlertType type);

    String getMessage();

    void setMessage(String message);

    URL getReportUrl();

    void setReportUrl(URL reportUrl);

    String getSource();

    void setSource(String source);

    Set<AlertCondition> getConditions();

    void setConditions(Set<AlertCondition> conditions);
}
