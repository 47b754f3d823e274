package com.bellator.identity.common.data.stats;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;

import java.util.Collection;

import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections.CollectionUtils;

@XmlType(name = "DiskStatisticsType")
public class DiskStatistics
	implements Statistic {
	private static final long serialVersionUID = 6957767447109918542L;
	/**
	 * Unit defaults apply until a setter replaces them: kilobytes for io and storage, hundredths
	 * for ops and queue.
	 */
	private StatisticUnit ioUnit = StatisticUnit.KILOBYTES;
	private StatisticUnit storageUnit = StatisticUnit.KILOBYTES;
	private StatisticUnit opsUnit = StatisticUnit.HUNDREDTHS;
	private StatisticUnit queueUnit = StatisticUnit.HUNDREDTHS;
	/**
	 * The id carries neither annotation, so two disks that differ only in id are equal.
	 */
	private int id;
	private Collection<PartitionStatistics> partitionStatistics;
	private DiskType type;

	@AffectsEquals
	@AffectsHashCode
	/**
	 * @return the opsUnit
	 */
	public StatisticUnit getOpsUnit() {
		return opsUnit;
	}

	/**
	 * @param opsUnit the opsUnit to set
	 */
	public void setOpsUnit(StatisticUnit opsUnit) {
		this.opsUnit = opsUnit;
	}

	@AffectsEquals
	@AffectsHashCode
	/**
	 * @return the queueUnit
	 */
	public StatisticUnit getQueueUnit() {
		return queueUnit;
	}

	/**
	 * @param queueUnit the queueUnit to set
	 */
	public void setQueueUnit(StatisticUnit queueUnit) {
		this.queueUnit = queueUnit;
	}

	@AffectsEquals
	@AffectsHashCode
	/**
	 * @return the type
	 */
	public DiskType getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(DiskType type) {
		this.type = type;
	}

	/**
	 * Marked for hashing only; equals compares partitions separately, ignoring their order.
	 */
	@AffectsHashCode
	/**
	 * @return the partitionStatistics
	 */
	public Collection<PartitionStatistics> getPartitionStatistics() {
		return partitionStatistics;
	}

	/**
	 * @param partitionStatistics
	 *            the partitionStatistics to set
	 */
	public void setPartitionStatistics(Collection<PartitionStatistics> partitionStatistics) {
		this.partitionStatistics = partitionStatistics;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	@AffectsHashCode
	@AffectsEquals
	/**
	 * @return the ioUnit
	 */
	public StatisticUnit getIoUnit() {
		return ioUnit;
	}

	/**
	 * @param ioUnit
	 *            the ioUnit to set
	 */
	public void setIoUnit(StatisticUnit ioUnit) {
		this.ioUnit = ioUnit;
	}

	@AffectsHashCode
	@AffectsEquals
	/**
	 * @return the storageUnit
	 */
	public StatisticUnit getStorageUnit() {
		return storageUnit;
	}

	/**
	 * @param storageUnit
	 *            the storageUnit to set
	 */
	public void setStorageUnit(StatisticUnit storageUnit) {
		this.storageUnit = storageUnit;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares only the getters annotated with @AffectsEquals.
		boolean equals = ObjectUtil.equalsViaAnnotations(this, obj);

		if (equals) {
			// Compares partitions as multisets. For example, [a,b] against [b,a] gives an empty
			// disjunction and is equal, while [a,a] against [a] leaves [a] and is not equal. The
			// cast runs only after the annotation check has passed.
			equals &= CollectionUtils.disjunction(getPartitionStatistics(), ((DiskStatistics) obj).getPartitionStatistics()).size() == 0;
		}

		return equals;
	}

	@Override
	public int hashCode() {
		return ObjectUtil.hashCodeViaAnnotations(this);
	}
}
