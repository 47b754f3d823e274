/*
 * Collects measurements for one partition over a start and end date. These include read and write
 * throughput and I/O averages, peaks and minimums, trend data, allocated and used size, and queue
 * statistics. Four grouped total/average/peak blocks cover read and write latency, utilization and
 * response time. Unlike the other statistics beans, it extends AbstractMappableStatistics and
 * feeds that base class two parallel arrays: key names and the matching grouped statistic objects.
 * Equality, hashing and the text form come from ObjectUtil, and every public getter except the two
 * raw trend arrays is marked to take part.
 */
package com.bellator.identity.common.data.stats;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.VirtualDisk;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PartitionStatisticsType")
public class PartitionStatistics extends AbstractMappableStatistics
{

    /**
     * Keeps the serialized form compatible; changing it makes instances written earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 2458381457685714582L;
    private VirtualDisk virtualDisk;
    /**
     * Both dates are marked for equality and hashing, along with name, device, label and the
     * virtual disk, so the same figures recorded for different dates are not treated as the same
     * marked data.
     */
    private Date startDate;
    private Date endDate;
    private String name;
    private String device;
    private String label;
    private Double readAverage;
    private Double readPeak;
    private Double readMin;
    private Double writeAverage;
    private Double writePeak;
    private Double writeMin;
    private Double readIoAverage;
    private Double readIoPeak;
    private Double readIoMin;
    /**
     * The I/O trend is held in two forms per direction, a Trend object and a raw double array;
     * only the Trend getters carry the equality marks, so the arrays play no part in equals or
     * hashCode.
     */
    private Trend readIoTrends;
    private double[] readIoTrend;
    private Double writeIoAverage;
    private Double writeIoPeak;
    private Double writeIoMin;
    private Trend writeIoTrends;
    private double[] writeIoTrend;
    private Long totalSizeAllocated;
    private Double averageSizeUsed;
    private Long peakSizeUsed;
    private QueueStatistics queueStatistics;
    /**
     * These four grouped statistics are the exact set listed by getMappableValueStatistics, with
     * their names in getMappableValueKeys; adding a fifth of this kind here does not add it to
     * those lists.
     */
    private GenericTotalAveragePeakStatistics readLatency;
    private GenericTotalAveragePeakStatistics writeLatency;
    private GenericTotalAveragePeakStatistics utilizationPercent;
    private GenericTotalAveragePeakStatistics responseTimeMS;

    @AffectsEquals
    @AffectsHashCode
    public GenericTotalAveragePeakStatistics getUtilizationPercent()
    {
        return utilizationPercent;
    }

    public void setUtilizationPercent(
            GenericTotalAveragePeakStatistics utilizationPercent)
    {
        this.utilizationPercent = utilizationPercent;
    }

    @AffectsEquals
    @AffectsHashCode
    public GenericTotalAveragePeakStatistics getResponseTimeMS()
    {
        return responseTimeMS;
    }

    public void setResponseTimeMS(
            GenericTotalAveragePeakStatistics responseTimeMS)
    {
        this.responseTimeMS = responseTimeMS;
    }

    @AffectsEquals
    @AffectsHashCode
    public GenericTotalAveragePeakStatistics getReadLatency()
    {
        return readLatency;
    }

    public void setReadLatency(GenericTotalAveragePeakStatistics readLatency)
    {
        this.readLatency = readLatency;
    }

    @AffectsEquals
    @AffectsHashCode
    public GenericTotalAveragePeakStatistics getWriteLatency()
    {
        return writeLatency;
    }

    public void setWriteLatency(GenericTotalAveragePeakStatistics writeLatency)
    {
        this.writeLatency = writeLatency;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getReadMin()
    {
        return readMin;
    }

    public void setReadMin(Double readMin)
    {
        this.readMin = readMin;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getWriteMin()
    {
        return writeMin;
    }

    public void setWriteMin(Double writeMin)
    {
        this.writeMin = writeMin;
    }

    @AffectsEquals
    @AffectsHashCode
    public QueueStatistics getQueueStatistics()
    {
        return queueStatistics;
    }

    public void setQueueStatistics(QueueStatistics queueStatistics)
    {
        this.queueStatistics = queueStatistics;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getReadAverage()
    {
        return readAverage;
    }

    public void setReadAverage(Double readAverage)
    {
        this.readAverage = readAverage;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getReadPeak()
    {
        return readPeak;
    }

    public void setReadPeak(Double readPeak)
    {
        this.readPeak = readPeak;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getWriteAverage()
    {
        return writeAverage;
    }

    public void setWriteAverage(Double writeAverage)
    {
        this.writeAverage = writeAverage;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getWritePeak()
    {
        return writePeak;
    }

    public void setWritePeak(Double writePeak)
    {
        this.writePeak = writePeak;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getReadIoAverage()
    {
        return readIoAverage;
    }

    public void setReadIoAverage(Double readIoAverage)
    {
        this.readIoAverage = readIoAverage;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getReadIoPeak()
    {
        return readIoPeak;
    }

    public void setReadIoPeak(Double readIoPeak)
    {
        this.readIoPeak = readIoPeak;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getWriteIoAverage()
    {
        return writeIoAverage;
    }

    public void setWriteIoAverage(Double writeIoAverage)
    {
        this.writeIoAverage = writeIoAverage;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getWriteIoPeak()
    {
        return writeIoPeak;
    }

    public void setWriteIoPeak(Double writeIoPeak)
    {
        this.writeIoPeak = writeIoPeak;
    }

    @AffectsEquals
    @AffectsHashCode
    public Long getTotalSizeAllocated()
    {
        return totalSizeAllocated;
    }

    public void setTotalSizeAllocated(Long totalSizeAllocated)
    {
        this.totalSizeAllocated = totalSizeAllocated;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getAverageSizeUsed()
    {
        return averageSizeUsed;
    }

    public void setAverageSizeUsed(Double averageSizeUsed)
    {
        this.averageSizeUsed = averageSizeUsed;
    }

    @AffectsEquals
    @AffectsHashCode
    public Long getPeakSizeUsed()
    {
        return peakSizeUsed;
    }

    public void setPeakSizeUsed(Long peakSizeUsed)
    {
        this.peakSizeUsed = peakSizeUsed;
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
    public String getDevice()
    {
        return device;
    }

    public void setDevice(String device)
    {
        this.device = device;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Delegated to ObjectUtil; the marks cover nested objects such as virtualDisk,
        // queueStatistics and the four grouped blocks as well as the plain numbers and dates.
        return ObjectUtil.equalsViaAnnotations(this, obj);
    }

    @Override
    public int hashCode()
    {
        // Uses the same annotation route as equals; keep @AffectsHashCode paired with
        // @AffectsEquals on any new getter so the equals and hashCode contract holds.
        return ObjectUtil.hashCodeViaAnnotations(this);
    }

    @Override
    public String toString()
    {
        // Falls back to the reflective exception's localized message, which may be null, rather
        // than throwing to the caller.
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

    @AffectsEquals
    @AffectsHashCode
    public VirtualDisk getVirtualDisk()
    {
        return virtualDisk;
    }

    public void setVirtualDisk(VirtualDisk virtualDisk)
    {
        this.virtualDisk = virtualDisk;
    }

    @AffectsEquals
    @AffectsHashCode
    public Date getStartDate()
    {
        return startDate;
    }

    public void setStartDate(Date startDate)
    {
        this.startDate = startDate;
    }

    @AffectsEquals
    @AffectsHashCode
    public Date getEndDate()
    {
        return endDate;
    }

    public void setEndDate(Date endDate)
    {
        this.endDate = endDate;
    }

    @AffectsEquals
    @AffectsHashCode
    public Trend getReadIoTrends()
    {
        return readIoTrends;
    }

    public void setReadIoTrends(Trend readIoTrends)
    {
        this.readIoTrends = readIoTrends;
    }

    public double[] getReadIoTrend()
    {
        return readIoTrend;
    }

    public void setReadIoTrend(double[] readIoTrend)
    {
        this.readIoTrend = readIoTrend;
    }

    @AffectsEquals
    @AffectsHashCode
    public Trend getWriteIoTrends()
    {
        return writeIoTrends;
    }

    public void setWriteIoTrends(Trend writeIoTrends)
    {
        this.writeIoTrends = writeIoTrends;
    }

    public double[] getWriteIoTrend()
    {
        return writeIoTrend;
    }

    public void setWriteIoTrend(double[] writeIoTrend)
    {
        this.writeIoTrend = writeIoTrend;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getReadIoMin()
    {
        return readIoMin;
    }

    public void setReadIoMin(Double readIoMin)
    {
        this.readIoMin = readIoMin;
    }

    @AffectsEquals
    @AffectsHashCode
    public Double getWriteIoMin()
    {
        return writeIoMin;
    }

    public void setWriteIoMin(Double writeIoMin)
    {
        this.writeIoMin = writeIoMin;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        // Kept protected and passed straight to the superclass. Object.clone throws
        // CloneNotSupportedException unless the class implements Cloneable. When it does copy, it
        // copies field references only, so dates, arrays and nested statistics would be shared
        // with the original.
        return super.clone();
    }

    protected String[] getMappableValueKeys()
    {
        // Keys come in a fixed order, and key i names element i of getMappableValueStatistics. For
        // example, index 2, "utilizationPercent", pairs with getUtilizationPercent().
        return new String[] { "readLatency", "writeLatency",
                "utilizationPercent", "responseTimeMS" };
    }

    protected AbstractTotalAveragePeakStatistics[] getMappableValueStatistics()
    {
        // Built fresh on each call from the current getters, so an unset block appears as a null
        // element at its index rather than shortening the array; keep its order matched to the key
        // array when editing either one.
        return new AbstractTotalAveragePeakStatistics[] { getReadLatency(),
                getWriteLatency(), getUtilizationPercent(),
                getResponseTimeMS() };
    }
}
