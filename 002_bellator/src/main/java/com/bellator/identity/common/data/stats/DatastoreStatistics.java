package com.bellator.identity.common.data.stats;

import com.bellator.identity.common.data.Datastore;

import java.util.Date;
import java.util.Set;

import javax.xml.bind.annotation.XmlType;

/**
 * Renaming the XML type name changes the generated schema. Every field is a nullable wrapper, so
 * null means the value was never set.
 */
@XmlType(name = "DatastoreStatisticsType")
public class DatastoreStatistics
	implements Statistic {
	private static final long serialVersionUID = 7483876567666787682L;

	/**
	 * The class defines no equals or hashCode, so two instances with identical values still
	 * compare as different objects.
	 */
	private Datastore datastore;
	private Date date;
	/**
	 * The set is stored and returned by reference, so callers share and can change it.
	 */
	private Set<Integer> nodeIds;
	/**
	 * Unlike DiskStatistics, no unit is recorded here, so the scale of these figures is not fixed
	 * by this class.
	 */
	private Double totalReadCount;
	private Double totalWriteCount;
	private Double totalReadIo;
	private Double totalWriteIo;
	private Double datastoreTotalSize;
	private Double datastoreUsedSize;

	/**
	 * @return the datastoreTotalSize
	 */
	public Double getDatastoreTotalSize() {
		return datastoreTotalSize;
	}

	/**
	 * @param datastoreTotalSize the datastoreTotalSize to set
	 */
	public void setDatastoreTotalSize(Double datastoreTotalSize) {
		this.datastoreTotalSize = datastoreTotalSize;
	}

	/**
	 * @return the datastoreUsedSize
	 */
	public Double getDatastoreUsedSize() {
		return datastoreUsedSize;
	}

	/**
	 * @param datastoreUsedSize the datastoreUsedSize to set
	 */
	public void setDatastoreUsedSize(Double datastoreUsedSize) {
		this.datastoreUsedSize = datastoreUsedSize;
	}

	/**
	 * @return the datastore
	 */
	public Datastore getDatastore() {
		return datastore;
	}

	/**
	 * @param datastore the datastore to set
	 */
	public void setDatastore(Datastore datastore) {
		this.datastore = datastore;
	}

	/**
	 * @return the date
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * @param date the date to set
	 */
	public void setDate(Date date) {
		this.date = date;
	}

	/**
	 * @return the nodeIds
	 */
	public Set<Integer> getNodeIds() {
		return nodeIds;
	}

	/**
	 * @param nodeIds the nodeIds to set
	 */
	public void setNodeIds(Set<Integer> nodeIds) {
		this.nodeIds = nodeIds;
	}

	/**
	 * @return the totalReadCount
	 */
	public Double getTotalReadCount() {
		return totalReadCount;
	}

	/**
	 * @param totalReadCount the totalReadCount to set
	 */
	public void setTotalReadCount(Double totalReadCount) {
		this.totalReadCount = totalReadCount;
	}

	/**
	 * @return the totalWriteCount
	 */
	public Double getTotalWriteCount() {
		return totalWriteCount;
	}

	/**
	 * @param totalWriteCount the totalWriteCount to set
	 */
	public void setTotalWriteCount(Double totalWriteCount) {
		this.totalWriteCount = totalWriteCount;
	}

	/**
	 * @return the totalReadIo
	 */
	public Double getTotalReadIo() {
		return totalReadIo;
	}

	/**
	 * @param totalReadIo the totalReadIo to set
	 */
	public void setTotalReadIo(Double totalReadIo) {
		this.totalReadIo = totalReadIo;
	}

	/**
	 * @return the totalWriteIo
	 */
	public Double getTotalWriteIo() {
		return totalWriteIo;
	}

	/**
	 * @param totalWriteIo the totalWriteIo to set
	 */
	public void setTotalWriteIo(Double totalWriteIo) {
		this.totalWriteIo = totalWriteIo;
	}
}
