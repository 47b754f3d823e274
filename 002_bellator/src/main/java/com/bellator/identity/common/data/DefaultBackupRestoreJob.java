/*
 * Holds the settings of one scheduled backup or restore job and can be marshalled with JAXB as
 * BackupRestoreJobType. It stores the command, local path, Quartz trigger schedule, status,
 * timestamps, version and free-form attributes, and inherits remote-copy details from
 * AbstractRemoteCopyable. setValues copies another job's state into this one, and both the copy
 * constructor and clone rely on it. Update listeners are held weakly and are notified only when a
 * caller invokes fireDataObjectUpdateEvent; no setter fires it.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.jaxb.adapters.TriggerAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.quartz.Trigger;
import org.quartz.spi.MutableTrigger;

@XmlType(name = "BackupRestoreJobType")
public class DefaultBackupRestoreJob extends AbstractRemoteCopyable
		implements
			BackupRestoreJob {

	private static final long serialVersionUID = -12828611687609497L;
	/**
	 * Used as a weak set: listeners are the keys and the values are always null, so a listener
	 * that nothing else references can be garbage-collected and silently stop receiving events.
	 */
	private transient Map listeners = new WeakHashMap();

	private Date creationTime;
	private Date updateTime;
	private Integer version;
	private Date deleteTime;
	private Date lastExecutionTime;

	private Map attributes;
	private String command;
	private String lastStatus;
	private String name;
	/**
	 * Marshalled through TriggerAdapter, which is declared on getSchedule.
	 */
	private Trigger schedule;

	private boolean isActive;
	private boolean isRestore;
	private boolean systemObject;

	private int id;

	private String localPath;

	private transient Map transientValues;

	/**
	 * A job built this way is a backup job, because the restore flag starts out false.
	 */
	public DefaultBackupRestoreJob() {
		this(false);
	}

	public DefaultBackupRestoreJob(boolean restore) {
		setRestore(restore);
	}

	/**
	 * Takes every value from setValues; a null argument fails the instanceof check there, so the
	 * new object keeps its default values.
	 */
	public DefaultBackupRestoreJob(BackupRestoreJob setting) {
		setValues(setting);
	}

	@Override
	public Date getDeleteTime() {
		return deleteTime;
	}

	@Override
	public void setDeleteTime(Date deleteTime) {
		this.deleteTime = deleteTime;
	}

	@Override
	public String getAuditMessage() {
		return null;
	}

	@Override
	public Object clone() {
		return new DefaultBackupRestoreJob(this);
	}

	/**
	 * o must be non-null. Any object of another class sorts after this one and gets 1; objects of
	 * the same class are ordered by comparing their toString output.
	 */
	public int compareTo(Object o) {
		if (getClass() != o.getClass())
			return 1;
		else
			return toString().compareTo(o.toString());
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof BackupRestoreJob)) {
			return false;
		}
		return super.equals(o)
				&& this.isRestore == ((BackupRestoreJob) o).isRestore()
				&& ObjectUtil.equals(getSchedule(),
						((BackupRestoreJob) o).getSchedule())
				&& ObjectUtil.equals(getLastExecutionTime(),
						((BackupRestoreJob) o).getLastExecutionTime())
				&& ObjectUtil.equals(getVersion(),
						((BackupRestoreJob) o).getVersion());
	}

	@Override
	public Map getAttributes() {
		return attributes;
	}

	@Override
	public boolean hasAttribute(Object key) {
		return attributes != null && attributes.containsKey(key);
	}

	@Override
	public String getCommand() {
		return command;
	}

	@Override
	public Date getCreationTime() {
		return creationTime;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getLastStatus() {
		return lastStatus;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	@XmlJavaTypeAdapter(TriggerAdapter.class)
	public Trigger getSchedule() {
		return schedule;
	}

	@Override
	public Date getUpdateTime() {
		return updateTime;
	}

	@Override
	public int hashCode() {
		return super.hashCode() ^ (this.isRestore ? 252335 : 0)
				^ (getSchedule() != null ? getSchedule().hashCode() : 0)
				^ (getLastExecutionTime() != null ? getLastExecutionTime()
						.hashCode() : 0)
				^ (getVersion() != null ? getVersion().hashCode() : 0);
	}

	@Override
	public boolean isActive() {
		return isActive;
	}

	@Override
	public boolean isLocal() {
		return getRemoteCopyMethod() == null;
	}

	@Override
	public boolean isRestore() {
		return isRestore;
	}

	@Override
	public boolean isSystemObject() {
		return systemObject;
	}

	@Override
	public void setActive(boolean active) {
		this.isActive = active;
	}

	@Override
	public void setAttributes(Map attributes) {
		this.attributes = attributes;
	}

	@Override
	public void setCommand(String command) {
		this.command = command;
	}

	public void setCreationTime(Date creationTime) {
		this.creationTime = creationTime;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public void setLastStatus(String lastStatus) {
		this.lastStatus = lastStatus;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void setRestore(boolean restore) {
		isRestore = restore;
	}

	@Override
	public void setSchedule(Trigger schedule) {
		this.schedule = schedule;
	}

	public void setSystemObject(boolean systemObject) {
		this.systemObject = systemObject;
	}

	@Override
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	@Override
	public void setUsesCron(boolean cron) {
	}

	public void setValues(DataObject object) {
		setValues(object, false);
	}

	/**
	 * A non-BackupRestoreJob argument, null included, returns before any field changes. Otherwise
	 * the id, remote-copy details, schedule, restore flag, command, times, status, local path,
	 * version and attributes are overwritten, including with nulls from the source.
	 */
	public void setValues(DataObject object, boolean overrideObjects) {

		if (!(object instanceof BackupRestoreJob))
			return; // invalid object

		BackupRestoreJob setting = (BackupRestoreJob) object;

		setId(setting.getId());
		// Inherit Remote Copyable details
		setRemoteHost(setting.getRemoteHost());
		setRemoteUser(setting.getRemoteUser());
		setRemotePassword(setting.getRemotePassword());
		setRemotePath(setting.getRemotePath());
		setRemoteCopyMethod(setting.getRemoteCopyMethod());

		// overriden properties
		setSchedule(setting.getSchedule() != null ? (Trigger) ((MutableTrigger) setting
				.getSchedule()).clone() : null);

		// main details
		setRestore(setting.isRestore());
		setCommand(setting.getCommand());
		setUpdateTime(setting.getUpdateTime());
		setCreationTime(setting.getCreationTime());
		setLastStatus(setting.getLastStatus());
		setLocalPath(setting.getLocalPath());
		setVersion(setting.getVersion());
		// A new Date is made so that later changes to the source's Date object do not show up in
		// this job.
		setLastExecutionTime(setting.getLastExecutionTime() != null ? new Date(
				setting.getLastExecutionTime().getTime()) : null);
		// TODO Need to actually clone the items?
		setAttributes(setting.getAttributes() != null ? new HashMap(setting
				.getAttributes()) : null);

	}

	public void setLocalValues(DataObject remote, boolean overrideObjects) {
		setValues(remote);
	}

	@Override
	public boolean getUsesCron() {
		return false;
	}

	public void addDataObjectUpdateListener(DataObjectUpdateListener listener) {
		synchronized (listeners) {
			listeners.put(listener, null);
		}
	}

	public void removeDataObjectUpdateListener(DataObjectUpdateListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * One event object is shared by all listeners, and they are called on the caller's thread
	 * while the listener map is locked.
	 */
	public void fireDataObjectUpdateEvent() {
		DataObjectUpdateEvent event = new DataObjectUpdateEvent(this);
		synchronized (listeners) {
			Iterator li = listeners.keySet().iterator();
			// A listener must not add or remove listeners on this job during its callback, because
			// the key set is being iterated at that moment and the change would break the
			// iteration.
			while (li.hasNext()) {
				((DataObjectUpdateListener) li.next()).dataObjectUpdated(event);
			}
		}
	}

	@XmlTransient
	public Map getTransientValues() {
		// Once created, the same map is returned each time until setTransientValues replaces it. A
		// null passed to that setter makes the next call here create a new empty map.
		if (transientValues == null) {
			transientValues = new HashMap();
		}
		return transientValues;
	}

	public void setTransientValues(Map values) {
		transientValues = values;
	}

	public String toString(boolean simple) {
		// We just ignore the simple flag and return all details
		return toString();
	}

	@Override
	public String getLocalPath() {
		return localPath;
	}

	@Override
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	@Override
	public Date getLastExecutionTime() {
		return lastExecutionTime;
	}

	@Override
	public void setLastExecutionTime(Date lastExecutionTime) {
		this.lastExecutionTime = lastExecutionTime;
	}

	@Override
	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

}
