/*
 * Declares a log entry with a time, a numeric level and type, a user and a message, converted for
 * XML by LogRecordAdapter.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.LogRecordAdapter;

import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlJavaTypeAdapter(value=LogRecordAdapter.class)
public interface LogRecord extends DataObject {

    public static final int FATAL_LEVEL = 0;
    public static final int WARN_LEVEL = 1;
    /**
     * Level numbers skip 2, so they do not form a contiguous range from FATAL_LEVEL to INFO_LEVEL.
     */
    public static final int INFO_LEVEL = 3;

    public static final int DEFAULT_LEVEL = INFO_LEVEL;

    /**
     * Type codes run from 0 to 4 without gaps.
     */
    public static final int SYSTEM_TYPE = 0;
    public static final int USER_TYPE = 1;
    public static final int POLICY_TYPE = 2;
    public static final int LOGIN_TYPE = 3;
    public static final int IDRIVER_TYPE = 4;

    public Date getTime();
    public void setTime(Date time);

    public int getLevel();
    public void setLevel(int level);

    public int getType();
    public void setType(int type);

    public User getUser();
    public void setUser(User user);

    public String getMessage();
    public void setMessage(String message);
}
