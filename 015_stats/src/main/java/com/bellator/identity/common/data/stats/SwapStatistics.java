package com.bellator.identity.common.data.stats;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;

import java.util.Collection;

import javax.xml.bind.annotation.XmlType;

/**
 * Swap, or virtual memory, statistics.
 */
@XmlType( name = "SwapStatisticsType" )
public class SwapStatistics extends AbstractByteTotalAveragePeakStatistics {
	private static final long serialVersionUID = -2672868041404018828L;
	private PageFaultStatistics pageFaultStatistics;
	/**
	 * A primitive boolean, so it reads false until set, unlike the object fields, which start as
	 * null.
	 */
	private boolean pageFileTemporary;
	// Metrics related to the page files
	private Collection<PageFileStatistic> pageFileStatistics;

	/**
	 * Page faults.
	 *
	 * @return pagefault statistics
	 */
	@AffectsEquals
	@AffectsHashCode
	public PageFaultStatistics getPageFaultStatistics() {
		return ( this.pageFaultStatistics );
	}

	public void setPageFaultStatistics( final PageFaultStatistics pageFaultStatistics ) {
		this.pageFaultStatistics = pageFaultStatistics;
	}

	/**
	 * Outputs page file metrics.
	 *
	 * @return the page file metrics
	 */
	public Collection<PageFileStatistic> getPageFileStatistics() {
		// Returns the stored collection itself, so changes made through it change this object.
		// Unlike the page fault getter, it has no equality or hash code marker.
		return ( this.pageFileStatistics );
	}

	public void setPageFileStatistics( final Collection<PageFileStatistic> pageFileStatistics ) {
		this.pageFileStatistics = pageFileStatistics;
	}

	/**
	 * Whether the paging file is temporary or not.
	 *
	 * @return true if the paging file is temporary
	 */
	public boolean isPageFileTemporary() {
		return ( this.pageFileTemporary );
	}

	public void setPageFileTemporary( final boolean pageFileTemporary ) {
		this.pageFileTemporary = pageFileTemporary;
	}
}
