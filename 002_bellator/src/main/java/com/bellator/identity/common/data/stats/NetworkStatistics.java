/*
 * Carries measurements for one network interface. These cover link speed, send and receive totals
 * and averages, and average, peak and minimum rates in each direction. It also holds trend data,
 * the share of bandwidth used, and IP and MAC addresses, with unit labels kept beside the numbers.
 * It is a plain bean with no derived values. Equality, hashing and the text form are handed to
 * ObjectUtil, and getName is the only getter marked to take part in equality and hashing.
 */
package com.bellator.identity.common.data.stats;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;

import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.util.Set;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "NetworkStatisticsType")
public class NetworkStatistics implements Statistic
{

    /**
     * Keeps the serialized form compatible; changing it makes instances written earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 7143652635065100366L;
    private String name;
    /**
     * Unit labels for the speed, total and per-second rate figures; the numeric fields below hold
     * bare numbers, so these are needed to read them correctly.
     */
    private StatisticUnit speedUnit;
    private StatisticUnit totalUnit;
    private StatisticUnit ratePerSecondUnit;
    private Integer speed;
    private Long sendTotal;
    private Long receiveTotal;
    private Double sendAverage;
    private Double receiveAverage;
    private Double averageSendRate;
    private Double peakSendRate;
    private Double minSendRate;
    /**
     * Each direction keeps its trend in two forms, a Trend object and a raw double array, each
     * with its own setter; nothing in this class keeps the two in agreement.
     */
    private Trend sendTrends;
    private double[] sendTrend;
    private Double averageReceiveRate;
    private Double peakReceiveRate;
    private Double minReceiveRate;
    private Trend receiveTrends;
    private double[] receiveTrend;
    private Float percentOfBandwidth;
    /**
     * Stored as given and returned as the same Set, so changes made through the getter's result
     * change this statistic.
     */
    private Set<InetAddress> ipAddresses;
    private String macAddress;

    public Float getPercentOfBandwidth()
    {
        return percentOfBandwidth;
    }

    public void setPercentOfBandwidth(Float percentOfBandwidth)
    {
        this.percentOfBandwidth = percentOfBandwidth;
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

    public StatisticUnit getSpeedUnit()
    {
        return speedUnit;
    }

    public void setSpeedUnit(StatisticUnit speedUnit)
    {
        this.speedUnit = speedUnit;
    }

    public StatisticUnit getTotalUnit()
    {
        return totalUnit;
    }

    public void setTotalUnit(StatisticUnit totalUnit)
    {
        this.totalUnit = totalUnit;
    }

    public StatisticUnit getRatePerSecondUnit()
    {
        return ratePerSecondUnit;
    }

    public void setRatePerSecondUnit(StatisticUnit ratePerSecondUnit)
    {
        this.ratePerSecondUnit = ratePerSecondUnit;
    }

    public Integer getSpeed()
    {
        return speed;
    }

    public void setSpeed(Integer speed)
    {
        this.speed = speed;
    }

    public Long getSendTotal()
    {
        return sendTotal;
    }

    public void setSendTotal(Long sendTotal)
    {
        this.sendTotal = sendTotal;
    }

    public Long getReceiveTotal()
    {
        return receiveTotal;
    }

    public void setReceiveTotal(Long receiveTotal)
    {
        this.receiveTotal = receiveTotal;
    }

    public Double getSendAverage()
    {
        return sendAverage;
    }

    public void setSendAverage(Double sendAverage)
    {
        this.sendAverage = sendAverage;
    }

    public Double getReceiveAverage()
    {
        return receiveAverage;
    }

    public void setReceiveAverage(Double receiveAverage)
    {
        this.receiveAverage = receiveAverage;
    }

    public Double getAverageSendRate()
    {
        return averageSendRate;
    }

    public void setAverageSendRate(Double averageSendRate)
    {
        this.averageSendRate = averageSendRate;
    }

    public Double getPeakSendRate()
    {
        return peakSendRate;
    }

    public void setPeakSendRate(Double peakSendRate)
    {
        this.peakSendRate = peakSendRate;
    }

    public Double getMinSendRate()
    {
        return minSendRate;
    }

    public void setMinSendRate(Double minSendRate)
    {
        this.minSendRate = minSendRate;
    }

    public Trend getSendTrends()
    {
        return sendTrends;
    }

    public void setSendTrends(Trend sendTrends)
    {
        this.sendTrends = sendTrends;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it alters this statistic; the
     * receive trend array below behaves the same way.
     */
    public double[] getSendTrend()
    {
        return sendTrend;
    }

    public void setSendTrend(double[] sendTrend)
    {
        this.sendTrend = sendTrend;
    }

    public Double getAverageReceiveRate()
    {
        return averageReceiveRate;
    }

    public void setAverageReceiveRate(Double averageReceiveRate)
    {
        this.averageReceiveRate = averageReceiveRate;
    }

    public Double getPeakReceiveRate()
    {
        return peakReceiveRate;
    }

    public void setPeakReceiveRate(Double peakReceiveRate)
    {
        this.peakReceiveRate = peakReceiveRate;
    }

    public Double getMinReceiveRate()
    {
        return minReceiveRate;
    }

    public void setMinReceiveRate(Double minReceiveRate)
    {
        this.minReceiveRate = minReceiveRate;
    }

    public Trend getReceiveTrends()
    {
        return receiveTrends;
    }

    public void setReceiveTrends(Trend receiveTrends)
    {
        this.receiveTrends = receiveTrends;
    }

    public double[] getReceiveTrend()
    {
        return receiveTrend;
    }

    public void setReceiveTrend(double[] receiveTrend)
    {
        this.receiveTrend = receiveTrend;
    }

    @Override
    public int hashCode()
    {
        // Hash and equality both come from ObjectUtil; the name is the only property carrying the
        // marks here, so traffic figures, units, trends and addresses sit outside both.
        return ObjectUtil.hashCodeViaAnnotations(this);
    }

    @Override
    public boolean equals(Object obj)
    {
        return ObjectUtil.equalsViaAnnotations(this, obj);
    }

    public Set<InetAddress> getIpAddresses()
    {
        return ipAddresses;
    }

    public void setIpAddresses(Set<InetAddress> ipAddresses)
    {
        this.ipAddresses = ipAddresses;
    }

    @Override
    public String toString()
    {
        // Falls back to the reflective exception's localized message, which may be null, instead
        // of letting a checked exception escape.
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

    public String getMacAddress()
    {
        return macAddress;
    }

    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }
}
