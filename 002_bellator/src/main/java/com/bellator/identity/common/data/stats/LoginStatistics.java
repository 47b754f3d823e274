/*
 * Holds one login record: who logged in, from which address and machine, timing, status and error
 * text. Equality, hashing and the text form are all worked out by ObjectUtil from this instance.
 * The getters marked @AffectsEquals and @AffectsHashCode form that identity set, and every marked
 * getter carries both marks together. getDetailsMap and toMap turn the optional breakdown time and
 * idle counts into string entries. setUser keeps userId in step with the user it is given.
 */
package com.bellator.identity.common.data.stats;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.Mappable;
import com.bellator.identity.common.data.Network;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.jaxb.adapters.NetworkAdapter;
import com.bellator.identity.common.data.jaxb.adapters.UserAdapter;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name = "LoginStatisticsType")
public class LoginStatistics implements Statistic, RecurringStatistics, Mappable<String>
{

    /**
     * Keeps the serialized form compatible; changing it makes instances written earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 6595929097802900432L;
    /**
     * Transient, so Java serialization drops the User object; userId, filled in by setUser, is
     * what carries the user's identity across.
     */
    private transient User user;
    private Integer userId;
    private String name;
    private Date loginTime;
    private Date breakdownLoginTime;
    private Date logoutTime;
    private Float loginDelayMs;
    private Long breakdownLoginDelayMs;
    private boolean isAdmin;
    private boolean firstRecord;
    private Network network;
    private InetAddress remoteAddress;
    private String remoteMachineName;
    private LoginStatus status;
    private String errorString;
    private String userOsId;
    /**
     * The event list and the session statistics are stored and returned by reference, so changes
     * made through a getter's result show up in this record; neither getter carries an equality
     * mark.
     */
    private List<LoginEvent> events;
    private Collection<SessionStatistic> sessionStatistics;

    private boolean temporary;
    /**
     * Created once per instance and reused by getDetailsMap, which only adds or overwrites keys
     * and never removes them, so a value later set back to null keeps its last entry here.
     */
    private Map<String, String> detailsMap = new HashMap<String, String>();

    private Integer idleMin;
    private Integer idleMinTotal;

    public Integer getIdleMin()
    {
        return idleMin;
    }

    public void setIdleMin(Integer idleMin)
    {
        this.idleMin = idleMin;
    }

    public Integer getIdleMinTotal()
    {
        return idleMinTotal;
    }

    public void setIdleMinTotal(Integer idleMinTotal)
    {
        this.idleMinTotal = idleMinTotal;
    }

    public Collection<SessionStatistic> getSessionStatistics()
    {
        return sessionStatistics;
    }

    public void setSessionStatistics(
            Collection<SessionStatistic> sessionStatistics)
    {
        this.sessionStatistics = sessionStatistics;
    }

    public boolean isTemporary()
    {
        return temporary;
    }

    public void setTemporary(boolean temporary)
    {
        this.temporary = temporary;
    }

    public Date getBreakdownLoginTime()
    {
        return breakdownLoginTime;
    }

    public void setBreakdownLoginTime(Date breakdownLoginTime)
    {
        this.breakdownLoginTime = breakdownLoginTime;
    }

    public Long getBreakdownLoginDelayMs()
    {
        return breakdownLoginDelayMs;
    }

    public void setBreakdownLoginDelayMs(Long breakdownLoginDelayMs)
    {
        this.breakdownLoginDelayMs = breakdownLoginDelayMs;
    }

    public Integer getUserId()
    {
        return userId;
    }

    public void setUserId(Integer userId)
    {
        this.userId = userId;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getRemoteMachineName()
    {
        return remoteMachineName;
    }

    public void setRemoteMachineName(String remoteMachineName)
    {
        this.remoteMachineName = remoteMachineName;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getUserOsId()
    {
        return userOsId;
    }

    public void setUserOsId(String userOsId)
    {
        this.userOsId = userOsId;
    }

    @AffectsEquals
    @AffectsHashCode
    public LoginStatus getStatus()
    {
        return status;
    }

    /**
     * The four states a login record can take; status is among the properties marked for equality
     * and hashing.
     */
    public enum LoginStatus {
        RUNNING, SUSPENDED, FAILED, TERMINATED
    }

    public void setStatus(LoginStatus status)
    {
        this.status = status;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getErrorString()
    {
        return errorString;
    }

    public void setErrorString(String errorString)
    {
        this.errorString = errorString;
    }

    @AffectsEquals
    @AffectsHashCode
    public boolean isFirstRecord()
    {
        return firstRecord;
    }

    public void setFirstRecord(boolean firstRecord)
    {
        this.firstRecord = firstRecord;
    }

    @AffectsEquals
    @AffectsHashCode
    public InetAddress getRemoteAddress()
    {
        return remoteAddress;
    }

    public void setRemoteAddress(InetAddress remoteAddress)
    {
        this.remoteAddress = remoteAddress;
    }

    @AffectsEquals
    @AffectsHashCode
    public boolean isAdmin()
    {
        return isAdmin;
    }

    public void setAdmin(boolean isAdmin)
    {
        this.isAdmin = isAdmin;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @AffectsEquals
    @AffectsHashCode
    public Date getLoginTime()
    {
        return loginTime;
    }

    public void setLoginTime(Date loginTime)
    {
        this.loginTime = loginTime;
    }

    @AffectsEquals
    @AffectsHashCode
    public Date getLogoutTime()
    {
        return logoutTime;
    }

    public void setLogoutTime(Date logoutTime)
    {
        this.logoutTime = logoutTime;
    }

    @AffectsEquals
    @AffectsHashCode
    public Float getLoginDelayMs()
    {
        return loginDelayMs;
    }

    public void setLoginDelayMs(Float loginDelayMs)
    {
        this.loginDelayMs = loginDelayMs;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Delegated to ObjectUtil; among this class's getters, userId, events, session statistics,
        // temporary, the idle counts and the breakdown values carry no @AffectsEquals mark, unlike
        // the other properties.
        return ObjectUtil.equalsViaAnnotations(this, obj);
    }

    @Override
    public int hashCode()
    {
        // Uses the same annotation route as equals, and the marks sit in pairs on the same
        // getters; give any new @AffectsHashCode getter a matching @AffectsEquals so the equals
        // and hashCode contract holds.
        return ObjectUtil.hashCodeViaAnnotations(this);
    }

    @Override
    public String toString()
    {
        // Starts null and is replaced either by ObjectUtil's rendering or, on a reflective
        // failure, by that exception's localized message, which may itself be null; neither
        // checked exception reaches the caller.
        String strValue = null;
        try
        {
            strValue = ObjectUtil.toString(this);
        }
        catch (InvocationTargetException e)
        {
            strValue = e.getLocalizedMessage();
        }
        catch (IllegalAccessException e)
        {
            strValue = e.getLocalizedMessage();
        }
        return strValue;
    }

    /**
     * When JAXB marshals this record, the User goes through UserAdapter rather than being written
     * as a plain bean, and the Network below goes through NetworkAdapter in the same way.
     */
    @AffectsEquals
    @AffectsHashCode
    @XmlJavaTypeAdapter(UserAdapter.class)
    public User getUser()
    {
        return user;
    }

    public void setUser(User user)
    {
        this.user = user;
        // A null user leaves userId as it was, so clearing the user does not clear the id.
        if (user != null)
        {
            setUserId(user.getId());
        }
    }

    @AffectsEquals
    @AffectsHashCode
    @XmlJavaTypeAdapter(NetworkAdapter.class)
    public Network getNetwork()
    {
        return network;
    }

    public void setNetwork(Network network)
    {
        this.network = network;
    }

    public List<LoginEvent> getEvents()
    {
        return events;
    }

    public void setEvents(List<LoginEvent> events)
    {
        this.events = events;
    }

    public Map<String, String> toMap()
    {
        // First refreshes the details through getDetailsMap, then copies them into a new HashMap,
        // so a caller editing the result leaves detailsMap untouched; getDetailsMap itself hands
        // out the live map.
        return new HashMap<String, String>(getDetailsMap());
    }

    public Map<String, String> getDetailsMap()
    {
        // Each optional value is written only when it is set. For example, a breakdownLoginTime
        // 1500 ms after the epoch with idleMin 5 yields "breakdownLoginTimeEpochMs" mapped to
        // "1500" and "idleMin" mapped to "5". A null idleMinTotal adds no key.
        if (getBreakdownLoginTime() != null)
        {
            detailsMap.put("breakdownLoginTimeEpochMs",
                    Long.toString(getBreakdownLoginTime().getTime()));
        }
        if (getIdleMin() != null)
        {
            detailsMap.put("idleMin", Integer.toString(getIdleMin()));
        }
        if (getIdleMinTotal() != null)
        {
            detailsMap.put("idleMinTotal",
                    Integer.toString(getIdleMinTotal()));
        }
        return detailsMap;
    }

    public void setDetailsMap(Map<String, String> detailsMap)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    public void populateFromMap(Map<String, String> map)
    {
        throw new UnsupportedOperationException("Not implemented");
    }
}
