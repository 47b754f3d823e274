package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.DomainAdapter;

import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/** Represents a set of DomainControllers. */
@XmlJavaTypeAdapter(value = DomainAdapter.class)
public interface Domain extends SoftDeletableDataObject, Dirty {
    /** Adds the specified controller.
     * @param controller Controller to add
     */
    void addController(DomainController controller);

    /**
     * Gets the controllers.
     *
     * @return the controllers
     */
    List<DomainController> getControllers();

    /**
     * Gets the default domain.
     *
     * @return the default domain
     */
    String getDefaultDomain();

    /**
     * Gets the interval.
     *
     * @return the interval
     */
    int getInterval();

    /**
     * Gets the last import date.
     *
     * @return the last import date
     */
    Date getLastImportDate();

    /**
     * Gets the last import status.
     *
     * @return the last import status
     */
    String getLastImportStatus();

    /**
     * Gets the name.
     *
     * @return the name
     */
    String getName();

    /**
     * Gets the start date.
     *
     * @return the start date
     */
    Date getStartDate();

    /**
     * Checks if is schedule active.
     *
     * @return true, if is schedule active
     */
    boolean isScheduleActive();

    /** Removes the specified controller.
     * @param controller Controller to remove
     */
    void removeController(DomainController controller);

    /**
     * Sets the controllers.
     *
     * @param controllers the controllers to set
     */
    void setControllers(List<DomainController> controllers);

    /**
     * Sets the default domain.
     *
     * @param defaultDomain the default domain to set
     */
    void setDefaultDomain(String defaultDomain);

    /**
     * Sets the interval.
     *
     * @param interval the interval to set
     */
    void setInterval(int interval);

    /**
     * Sets the last import date.
     *
     * @param lastImportDate the last import date to set
     */
    void setLastImportDate(Date lastImportDate);

    /**
     * Sets the last import status.
     *
     * @param lastImportStatus the last import status to set
     */
    void setLastImportStatus(String lastImportStatus);

    /**
     * Sets the name.
     *
     * @param name the name to set
     */
    void setName(String name);

    /**
     * Sets the schedule active.
     *
     * @param scheduleActive the schedule active to set
     */
    void setScheduleActive(boolean scheduleActive);

    /**
     * Sets the start date.
     *
     * @param startDate the start date to set
     */
    void setStartDate(Date startDate);

    /**
     * Gets the importScheduleJob.
     *
     * @return the importScheduleJob
     */
    StorableJob getImportScheduleJob();

    /**
     * Sets the importScheduleJob.
     *
     * @param importScheduleJob the importScheduleJob to set
     */
    void setImportScheduleJob(StorableJob importScheduleJob);

    /**
     * Gets the authEventImportJob.
     *
     * @return the authEventImportJob
     */
    StorableJob getAuthEventImportJob();

    /**
     * Sets the authEventImportJob.
     *
     * @param authEventImportJob the authEventImportJob to set
     */
    void setAuthEventImportJob(StorableJob authEventImportJob);

    /**
     * @return Members belonging to the Domain.
     */
    List<DomainMember> getMembers();

    /**
     * @param domainMembers Members belonging to the Domain.
     */
    void setMembers(List<DomainMember> domainMembers);

    /**
     * @return The Domain last authentication event import date.
     */
    Date getLastAuthEventImportDate();

    /**
     * @param lastAuthEventImportDate The Domain last authentication event import date to set.
     */
    void setLastAuthEventImportDate(Date lastAuthEventImportDate);

    /**
     * @return The Domain last authentication event import status.
     */
    String getLastAuthEventImportStatus();

    /**
     * @param lastAuthEventImportStatus The Domain last authentication event import status to set.
     */
    void setLastAuthEventImportStatus(String lastAuthEventImportStatus);

    /**
     * @return machineImportEnabled flag to indicate whether machines/nodes should be imported from this Domain.
     */
    boolean isMachineImportEnabled();

    /**
     * @param machineImportEnabled flag to indicate whether machines/nodes should be imported from this Domain.
     */
    void setMachineImportEnabled(boolean machineImportEnabled);

    /**
     * @return userImportEnabled flag to indicate whether users/people should be imported from this Domain.
     */
    boolean isUserImportEnabled();

    /**
     * @param userImportEnabled flag to indicate whether users/people should be imported from this Domain.
     */
    void setUserImportEnabled(boolean userImportEnabled);

    /**
     * @return comma-separated user names given the admin role on import; a leading '-' excludes a name.
     */
    String getAdminRoleUserNames();

    /**
     * @return comma-separated group names whose members get the admin role on import.
     */
    String getAdminRoleGroupNames();

    /**
     * @return comma-separated user names added to the dashboard user group on import.
     */
    String getDashboardRoleUserNames();

    /**
     * @return comma-separated group names whose members join the dashboard user group on import.
     */
    String getDashboardRoleGroupNames();

}
