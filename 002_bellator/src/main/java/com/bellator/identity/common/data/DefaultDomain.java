/*
 * Holds one domain's import settings and state: name, default domain, schedule flag, start date
 * and interval, last import dates and statuses, the two scheduled jobs, the user and machine
 * import switches, role name strings and the domain's controllers. setValues copies a Domain's
 * fields into this object, and the copy constructor calls it. equals and hashCode work over one
 * matching set of scalar fields. The controller list feeds two outputs: the JAXB form, through an
 * adapter, and the audit text, where each controller's audit message is joined into one value
 * after the domain's own fields.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.jaxb.adapters.DomainControllerAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB writes this class under the schema type name DomainType, and XmlTransient on getMembers
 * keeps members out of that form.
 */
@XmlType(name = "DomainType")
public class DefaultDomain extends AbstractSoftDeletableDataObject implements
		Domain {

	/**
	 * getAuditMessageKey returns the first key when scheduleActive is true and the second
	 * otherwise.
	 */
	private static final String DOMAIN_IMPORT_SCHEDULED_AUDIT_KEY = "DefaultDomain.ImportScheduled.Audit.Message";
	private static final String DOMAIN_NO_IMPORT_SCHEDULED_AUDIT_KEY = "DefaultDomain.NoImportScheduled.Audit.Message";

	/**
	 * These fields back getLastImportDate and getLastAuthEventImportDate, so the getter names
	 * differ from the field names.
	 */
	private Date lastImportTime;
	private Date lastAuthImportTime;
	private Date startTime;

	/**
	 * Stays null until addController, setControllers or setValues assigns it, so callers must
	 * allow for null. getControllers hands out this same list, not a copy.
	 */
	private List<DomainController> controllers;
	private List<DomainMember> members;

	private String defaultDomain;
	private String lastImportStatus;
	private String lastAuthImportStatus;
	private String name;
	private boolean scheduleActive;

	private int interval;
	private int dirtyStatusId;
	private StorableJob importScheduleJob;
	private StorableJob authEventImportJob;

	private boolean machineImportEnabled;

	private boolean userImportEnabled;

	private String adminRoleUserNames;
	private String adminRoleGroupNames;
	private String dashboardRoleUserNames;
	private String dashboardRoleGroupNames;

	public boolean isUserImportEnabled() {
		return userImportEnabled;
	}

	public void setUserImportEnabled(boolean userImportEnabled) {
		this.userImportEnabled = userImportEnabled;
	}

	public boolean isMachineImportEnabled() {
		return machineImportEnabled;
	}

	public void setMachineImportEnabled(boolean machineImportEnabled) {
		this.machineImportEnabled = machineImportEnabled;
	}

	@Override
	public StorableJob getAuthEventImportJob() {
		return authEventImportJob;
	}

	@Override
	public void setAuthEventImportJob(StorableJob authEventImportJob) {
		this.authEventImportJob = authEventImportJob;
	}

	public DefaultDomain() {
	}

	public DefaultDomain(Domain domain) {
		setValues(domain);
	}

	@Override
	public void addController(DomainController controller) {

		// The list is created on the first add, so a domain built with the no-argument constructor
		// starts with null, not an empty list.
		if (controllers == null) {
			controllers = new ArrayList<DomainController>();
		}

		controllers.add(controller);

	}

	/**
	 * Any Domain implementation can compare equal, not only this class, as long as super.equals
	 * also agrees. Controllers, members and the four role name strings take no part in the
	 * comparison.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!(obj instanceof Domain)) {
			return false;
		} else {
			Domain other = (Domain) obj;
			// Strings go through StringUtil.equals, dates and jobs through ObjectUtil.equals, and
			// int and boolean fields through ==. A field added here must also be added to
			// hashCode, or equal domains could get different hash codes.
			return super.equals(obj)
					&& StringUtil.equals(getName(), other.getName())
					&& StringUtil.equals(getDefaultDomain(), other
							.getDefaultDomain())
					&& isScheduleActive() == other.isScheduleActive()
					&& ObjectUtil.equals(getStartDate(), other.getStartDate())
					&& getInterval() == other.getInterval()
					&& ObjectUtil.equals(getLastImportDate(), other
							.getLastImportDate())
					&& ObjectUtil.equals(getLastAuthEventImportDate(), other
							.getLastAuthEventImportDate())
					&& ObjectUtil.equals(getImportScheduleJob(), other
							.getImportScheduleJob())
					&& ObjectUtil.equals(getAuthEventImportJob(), other
							.getAuthEventImportJob())
					&& StringUtil.equals(getLastImportStatus(), other
							.getLastImportStatus())
					&& StringUtil.equals(getLastAuthEventImportStatus(), other
									.getLastAuthEventImportStatus())
					&& getDirtyStatusId() == other.getDirtyStatusId()
					&& isUserImportEnabled() == other.isUserImportEnabled()
					&& isMachineImportEnabled() == other
							.isMachineImportEnabled();
		}
	}

	/**
	 * @return the controllers
	 */
	@XmlElementWrapper(name = "domaincontrollers")
	@XmlElement(name = "domaincontroller")
	@XmlJavaTypeAdapter(DomainControllerAdapter.class)
	public List<DomainController> getControllers() {
		// Returns the live field, or null if no list was ever set. JAXB writes it inside a
		// domaincontrollers wrapper, one domaincontroller element per entry, converted by
		// DomainControllerAdapter.
		return controllers;
	}

	@Override
	public String getDefaultDomain() {
		return defaultDomain;
	}

	@Override
	public int getInterval() {
		return interval;
	}

	@Override
	public Date getLastImportDate() {
		return lastImportTime;
	}

	@Override
	public String getLastImportStatus() {
		return lastImportStatus;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Date getStartDate() {
		return startTime;
	}

	@Override
	public int hashCode() {
		// XORs the super hash with each field's hash, using 0 for nulls and false, the int fields
		// as they are, and a fixed constant for each true import switch. For example, with every
		// object field null, scheduleActive true, interval 5, dirtyStatusId 0 and both switches
		// false, the result is super.hashCode() ^ 1 ^ 5.
		return super.hashCode()
				^ (getName() != null ? getName().hashCode() : 0)
				^ (getDefaultDomain() != null ? getDefaultDomain().hashCode()
						: 0)
				^ (isScheduleActive() ? 1 : 0)
				^ (getStartDate() != null ? getStartDate().hashCode() : 0)
				^ getInterval()
				^ (getLastImportDate() != null ? getLastImportDate().hashCode()
						: 0)
				^ (getLastAuthEventImportDate() != null ? getLastAuthEventImportDate()
						.hashCode()
						: 0)
				^ (getImportScheduleJob() != null ? getImportScheduleJob()
						.hashCode() : 0)
				^ (getAuthEventImportJob() != null ? getAuthEventImportJob()
						.hashCode() : 0)
				^ (getLastImportStatus() != null ? getLastImportStatus()
						.hashCode() : 0)
				^ (getLastAuthEventImportStatus() != null ? getLastAuthEventImportStatus()
						.hashCode()
						: 0)
				^ getDirtyStatusId()
				^ (isUserImportEnabled() ? 8282732 : 0)
				^ (isMachineImportEnabled() ? 2929442 : 0);
	}

	@Override
	public boolean isScheduleActive() {
		return scheduleActive;
	}

	@Override
	public void removeController(DomainController controller) {

		// With a null list there is nothing to remove. Otherwise List.remove drops the first entry
		// the argument equals; when the argument is a DefaultDomainController its reflective
		// equals is used, so a field-for-field copy also matches.
		if (controllers != null) {
			controllers.remove(controller);
		}
	}

	/**
	 * @param controllers
	 *            the controllers to set
	 */
	public void setControllers(List<DomainController> controllers) {
		this.controllers = controllers;
	}

	@Override
	public void setDefaultDomain(String defaultDomain) {
		this.defaultDomain = defaultDomain;
	}

	@Override
	public void setInterval(int interval) {
		this.interval = interval;
	}

	@Override
	public void setLastImportDate(Date lastImportTime) {
		this.lastImportTime = lastImportTime;
	}

	@Override
	public void setLastImportStatus(String lastImportStatus) {
		this.lastImportStatus = lastImportStatus;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setScheduleActive(boolean scheduleActive) {
		this.scheduleActive = scheduleActive;
	}

	@Override
	public void setStartDate(Date startTime) {
		this.startTime = startTime;
	}

	/**
	 * @return the members
	 */
	@XmlTransient
	public List<DomainMember> getMembers() {
		// XmlTransient keeps this list out of the JAXB form, and setValues, equals and hashCode
		// here do not read it.
		return members;
	}

	/**
	 * @param members
	 *            the members to set
	 */
	public void setMembers(List<DomainMember> members) {
		this.members = members;
	}

	@Override
	public void setValues(DataObject obj, boolean resetOwnedObjects) {
		// Base-class values are copied first. The Domain fields follow only when the source is a
		// Domain, so any other DataObject leaves them as they were.
		super.setValues(obj, resetOwnedObjects);

		if (obj instanceof Domain) {
			setName(((Domain) obj).getName());
			setDefaultDomain(((Domain) obj).getDefaultDomain());

			// The existing list is cleared and refilled in place, not replaced, so a list passed
			// in earlier through setControllers is emptied and refilled too. The entries added are
			// the source's own controller objects, not copies.
			if (getControllers() != null) {
				getControllers().clear();
			} else {
				setControllers(new ArrayList<DomainController>());
			}
			if (((Domain) obj).getControllers() != null) {
				getControllers().addAll(((Domain) obj).getControllers());
			}

			setScheduleActive(((Domain) obj).isScheduleActive());
			setStartDate(((Domain) obj).getStartDate());
			setInterval(((Domain) obj).getInterval());
			setImportScheduleJob(((Domain) obj).getImportScheduleJob());
			setLastImportDate(((Domain) obj).getLastImportDate());
			setLastImportStatus(((Domain) obj).getLastImportStatus());
			setDirtyStatusId(((Domain) obj).getDirtyStatusId());
			setUserImportEnabled(((Domain) obj).isUserImportEnabled());
			setMachineImportEnabled(((Domain) obj).isMachineImportEnabled());

		}
	}

	@Override
	public int getDirtyStatusId() {
		return dirtyStatusId;
	}

	@Override
	public void setDirtyStatusId(int dirtyStatusId) {
		this.dirtyStatusId = dirtyStatusId;
	}

	private String getControllerAuditMessage() {

		// Joins each controller's audit message, putting the separator only between entries. For
		// example, two controllers with messages A and B give A, then the separator, then B.
		StringBuffer strbf = new StringBuffer();
		if (getControllers() != null && getControllers().size() > 0) {
			String dcSeparator = Strings.MULTIVALUE_SEPARATOR_AUDIT_VALUE;
			for (DomainController dc : getControllers()) {
				if (strbf.length() > 0) {
					strbf.append(dcSeparator);
				}
				strbf.append(dc.getAuditMessage());
			}
		} else {
			// A null or empty controller list still yields the empty multivalue constant, so the
			// last audit value is filled even when there are no controllers.
			strbf.append(Strings.EMPTY_MULTIVALUE_SEPARATOR_VALUE);
		}

		return strbf.toString();
	}

	@Override
	protected Object[] getAuditMessageValues() {
		// Returns five values in fixed positions, ending with the joined controller text;
		// inserting or reordering entries shifts every later position.
		return new Object[] { getName(), getDefaultDomain(), getStartDate(),
				getInterval(), getControllerAuditMessage() };
	}

	@Override
	public String getAuditMessageKey() {
		// Uses the no-import key by default and switches to the scheduled key only when
		// scheduleActive is true, so the wording follows the flag as it stands at the time of the
		// call.
		String auditPropKey = DOMAIN_NO_IMPORT_SCHEDULED_AUDIT_KEY;
		if (isScheduleActive()) {
			auditPropKey = DOMAIN_IMPORT_SCHEDULED_AUDIT_KEY;
		}

		return auditPropKey;
	}

	@Override
	public StorableJob getImportScheduleJob() {
		return importScheduleJob;
	}

	@Override
	public void setImportScheduleJob(StorableJob importScheduleJob) {
		this.importScheduleJob = importScheduleJob;
	}

	@Override
	public String getLastAuthEventImportStatus() {
		return lastAuthImportStatus;
	}

	@Override
	public void setLastAuthEventImportStatus(String lastAuthImportStatus) {
		this.lastAuthImportStatus = lastAuthImportStatus;
	}

	@Override
	public Date getLastAuthEventImportDate() {
		return lastAuthImportTime;
	}

	@Override
	public void setLastAuthEventImportDate(Date lastAuthImportTime) {
		this.lastAuthImportTime = lastAuthImportTime;
	}

	@Override
	public String getAdminRoleUserNames() {
		return adminRoleUserNames;
	}

	public void setAdminRoleUserNames(String adminRoleUserNames) {
		this.adminRoleUserNames = adminRoleUserNames;
	}

	@Override
	public String getAdminRoleGroupNames() {
		return adminRoleGroupNames;
	}

	public void setAdminRoleGroupNames(String adminRoleGroupNames) {
		this.adminRoleGroupNames = adminRoleGroupNames;
	}

	@Override
	public String getDashboardRoleUserNames() {
		return dashboardRoleUserNames;
	}

	public void setDashboardRoleUserNames(String dashboardRoleUserNames) {
		this.dashboardRoleUserNames = dashboardRoleUserNames;
	}

	@Override
	public String getDashboardRoleGroupNames() {
		return dashboardRoleGroupNames;
	}

	public void setDashboardRoleGroupNames(String dashboardRoleGroupNames) {
		this.dashboardRoleGroupNames = dashboardRoleGroupNames;
	}

}
