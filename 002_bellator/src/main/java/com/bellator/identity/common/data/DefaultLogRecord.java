/*
 * Keeps one audit log entry as a data object that can be filled from any LogRecord, either by the
 * copy constructor or by setValues, which first lets the superclass copy its own values. Equality
 * reads time, level, type, user and message, while the hash reads all of these except the user.
 */
package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;

import java.util.Date;

import javax.xml.bind.annotation.XmlType;

/**
 * An audit log entry: when, how severe, of what kind, by which user and what happened. Equality
 * and hashing come from the getters marked AffectsEquals and AffectsHashCode.
 */
@XmlType(name = "LogRecordType")
public class DefaultLogRecord extends AbstractDataObject implements LogRecord {

    private Date time;
    /**
     * Starts at DEFAULT_LEVEL rather than 0, so a record created empty already has that level.
     */
    private int level = DEFAULT_LEVEL;
    private int type;
    private User user;
    private String message;

    public DefaultLogRecord() {
    }

    public DefaultLogRecord(LogRecord record) {
        setValues(record);
    }

    @Override
    public void setValues(DataObject obj, boolean resetOwnedObjects) {
        // The superclass copies its own values first; the fields below are taken only when obj is
        // a LogRecord, and any other DataObject leaves them as they were.
        super.setValues(obj, resetOwnedObjects);
        if (obj instanceof LogRecord) {
            LogRecord record = (LogRecord) obj;
            // The Date is copied; the user is shared with the source.
            setTime(record.getTime() != null ? new Date(record.getTime().getTime()) : null);
            setLevel(record.getLevel());
            setType(record.getType());
            setUser(record.getUser());
            setMessage(record.getMessage());
        }
    }

    @AffectsEquals
    @AffectsHashCode
    @Override
    public Date getTime() {
        return time;
    }

    @Override
    public void setTime(Date time) {
        this.time = time;
    }

    @AffectsEquals
    @AffectsHashCode
    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @AffectsEquals
    @AffectsHashCode
    @Override
    public int getType() {
        return type;
    }

    @Override
    public void setType(int type) {
        this.type = type;
    }

    /**
     * The user takes part in equals but not in the hash, so records that differ only in their user
     * share a hash code; this does not break the rule that equal records hash alike.
     */
    @AffectsEquals
    @Override
    public User getUser() {
        return user;
    }

    @Override
    public void setUser(User user) {
        this.user = user;
    }

    @AffectsEquals
    @AffectsHashCode
    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Both methods go through the annotated getters, so a new field takes part in equality or
     * hashing only once its getter carries the matching annotation.
     */
    @Override
    public boolean equals(Object obj) {
        return ObjectUtil.equalsViaAnnotations(this, obj);
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hashCodeViaAnnotations(this);
    }
}
