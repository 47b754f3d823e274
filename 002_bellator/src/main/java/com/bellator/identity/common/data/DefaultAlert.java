/*
 * Holds one alert's date, category, type, message, report URL, source and set of conditions as a
 * JAXB-mapped bean with XML type name "AlertType". setValues, which the copy constructor calls,
 * copies another Alert field by field and gives this object its own Date and HashSet. equals and
 * hashCode delegate to ObjectUtil.equalsViaAnnotations and hashCodeViaAnnotations. Each of the
 * seven getters carries @AffectsEquals and @AffectsHashCode, and a getter for a new field would
 * follow the same pattern.
 */
package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.jaxb.adapters.UrlAdapter;
import com.bellator.common.util.ObjectUtil;

import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name = "AlertType")
public class DefaultAlert extends AbstractDataObject implements Alert {

    private Date date;

    private AlertCategory category;
    private AlertType type;
    private String message;
    private URL reportUrl;
    private String source;
    private Set<AlertCondition> conditions;

    public DefaultAlert() {
    }

    @AffectsEquals
    @AffectsHashCode
    @Override
    public Set<AlertCondition> getConditions() {
        return conditions;
    }

    public void setConditions(Set<AlertCondition> conditions) {
        this.conditions = conditions;
    }

    @AffectsEquals
    @AffectsHashCode
    @Override
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @AffectsEquals
    @AffectsHashCode
    @Override
    public AlertCategory getCategory() {
        return category;
    }

    public void setCategory(AlertCategory category) {
        this.category = category;
    }

    public DefaultAlert(Alert alert) {
        setValues(alert);
    }

    /**
     * Copies the inherited state through super.setValues first, then each Alert property. The date
     * is rebuilt from its millisecond value and the conditions go into a new HashSet, so later
     * changes to the source's Date or set leave this alert unchanged. The set's elements
     * themselves are shared. A null date or null conditions stays null rather than failing.
     */
    public void setValues(Alert alert) {
        super.setValues(alert);
        setDate(alert.getDate() != null ? new Date(alert.getDate().getTime()) : null);
        setCategory(alert.getCategory());
        setType(alert.getType());
        setMessage(alert.getMessage());
        setReportUrl(alert.getReportUrl());
        setSource(alert.getSource());
        setConditions(alert.getConditions() != null ? new HashSet<AlertCondition>(alert.getConditions()) : null);
    }

    @AffectsEquals
    @AffectsHashCode
    @Override
    public Date getDate() {
        return date;
    }

    @AffectsEquals
    @AffectsHashCode
    @Override
    public String getMessage() {
        return message;
    }

    /**
     * JAXB converts this URL through UrlAdapter when reading and writing XML.
     */
    @AffectsEquals
    @AffectsHashCode
    @XmlJavaTypeAdapter(UrlAdapter.class)
    @Override
    public URL getReportUrl() {
        return reportUrl;
    }

    @AffectsEquals
    @AffectsHashCode
    @Override
    public AlertType getType() {
        return type;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setReportUrl(URL reportUrl) {
        this.reportUrl = reportUrl;
    }

    public void setType(AlertType type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object obj) {
        return ObjectUtil.equalsViaAnnotations(this, obj);
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCodeViaAnnotations(this);
    }

}
