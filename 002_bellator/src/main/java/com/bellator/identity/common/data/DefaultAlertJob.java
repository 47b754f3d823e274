/*
 * Presents an alert job's settings as typed getters and setters: recipients, sender, email switch,
 * trusted network ids, violation minimums, resource thresholds and login-delay limits. Every value
 * is stored as a String in the attribute map inherited from DefaultStorableJob. Reads parse the
 * stored text on each call and give 0, false or null when the map or key is absent. Writes create
 * the map on first use and convert values with String.valueOf or a comma join. Each getter and its
 * setter share one fixed key, so changing the key on one side breaks the pair. Both constructors
 * set the job name to "Alerts".
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ArrayUtil;
import com.bellator.common.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PolicyViolationAlertJobType")
public class DefaultAlertJob extends DefaultStorableJob implements AlertJob {

    public DefaultAlertJob() {
        setName("Alerts");
    }

    /**
     * Copies the given job through DefaultStorableJob, then replaces the copied name, so every
     * instance of this class is named "Alerts".
     */
    public DefaultAlertJob(StorableJob alertJob) {
        super(alertJob);

        setName(
            "Alerts");
    }

    @Override
    public String getFromAddress() {
        // Returns the stored text without the StringUtil check the numeric getters use, so an
        // empty string comes back as is.
        return getAttributes() != null ? (String) getAttributes().get("fromAddress") : null;
    }

    /**
     * Returns the attribute map, first creating an empty HashMap and passing it to setAttributes
     * when none exists, so the put that follows goes into that same map.
     */
    private Map getAttributesWithInit() {
        Map attributes = getAttributes();

        if (attributes == null) {
            attributes = new HashMap();
            setAttributes(attributes);
        }

        return attributes;
    }

    /**
     * The cast to String holds for every value this class writes; a missing map or key gives null.
     */
    private String getAttribute(String key) {
        return (String) (getAttributes() != null ? getAttributes().get(key) : null);
    }

    /**
     * Parses the stored text as a decimal int, e.g. "15" gives 15. It returns 0 when
     * StringUtil.defined rejects the value, so 0 stands for both unset and explicitly zero. Text
     * that is not an int throws NumberFormatException.
     */
    int getIntegerAttribute(String attributeName) {
        String value = getAttribute(attributeName);

        if (StringUtil.defined(value)) {
            return Integer.parseInt(value);
        } else {
            return 0;
        }
    }

    /**
     * Stores the int as its decimal text, e.g. 42 becomes "42", which getIntegerAttribute reads
     * back.
     */
    void setIntegerAttribute(String key, int val) {
        getAttributesWithInit().put(key, String.valueOf(val));
    }

    /**
     * Follows the same rules as getIntegerAttribute for double text: "2.5" gives 2.5, and an
     * undefined value gives 0.0.
     */
    double getDoubleAttribute(String attributeName) {
        String value = getAttribute(attributeName);

        if (StringUtil.defined(value)) {
            return Double.parseDouble(value);
        } else {
            return 0;
        }

    }

    /**
     * String.valueOf on a double writes 3 as "3.0", which Double.parseDouble reads back as 3.0.
     */
    void setDoubleAttribute(String key, double val) {
        getAttributesWithInit().put(key, String.valueOf(val));
    }

    @Override
    public int getMinimumAuthorizationViolations() {
        // Uses the key "minimumViolations", not a name matching the method;
        // setMinimumAuthorizationViolations writes the same key.
        return getIntegerAttribute("minimumViolations");
    }

    @Override
    public String[] getToAddresses() {
        // Splits on commas with no trimming, so "a,b" gives two recipients and " b" keeps its
        // space. String.split drops trailing empty entries. Returns null, not an empty array, when
        // nothing is stored.
        if (getAttributes() != null) {
            String toAddressesString = (String) getAttributes().get("toAddresses");

            if (StringUtil.defined(toAddressesString)) {
                return toAddressesString.split(",");
            }
        }

        return null;
    }

    @Override
    public int[] getTrustedNetworkIds() {
        // Parses each comma-separated piece as an int, e.g. "3,17" gives {3, 17}. A piece that is
        // not a plain int, including one with surrounding spaces, throws NumberFormatException.
        if (getAttributes() != null) {
            String trustedNetworkIds = (String) getAttributes().get("trustedNetworkIds");

            if (StringUtil.defined(trustedNetworkIds)) {
                String[] temp = trustedNetworkIds.split(",");
                int[] ids = new int[temp.length];

                for (int i = 0; i < temp.length; i++) {
                    ids[i] = Integer.parseInt(temp[i]);
                }

                return ids;
            }
        }

        return null;
    }

    @Override
    public boolean isSendEmail() {
        // Boolean.parseBoolean gives true only for "true" in any letter case; a missing key or any
        // other text gives false.
        return getAttributes() != null ? Boolean.parseBoolean((String) getAttributes().get("sendEmail")) : false;
    }

    @Override
    public void setFromAddress(
        String fromAddress) {
        // Creates the map when absent, as getAttributesWithInit does, then stores the address
        // unchanged. A null address is stored as a null value rather than removing the key.
        Map attributes = getAttributes();

        if (attributes == null) {
            attributes = new HashMap();
            setAttributes(attributes);
        }

        attributes.put(
            "fromAddress",
            fromAddress);
    }

    @Override
    public void setMinimumAuthorizationViolations(
        int minimumViolations) {
        Map attributes = getAttributes();

        if (attributes == null) {
            attributes = new HashMap();
            setAttributes(attributes);
        }

        attributes.put(
            "minimumViolations",
            String.valueOf(minimumViolations));
    }

    @Override
    public void setSendEmail(
        boolean sendEmail) {
        Map attributes = getAttributes();

        if (attributes == null) {
            attributes = new HashMap();
            setAttributes(attributes);
        }

        // Stored as "true" or "false", the text isSendEmail reads back.
        attributes.put(
            "sendEmail",
            String.valueOf(sendEmail));
    }

    @Override
    public void setToAddresses(
        String[] toAddresses) {
        Map attributes = getAttributes();

        if (attributes == null) {
            attributes = new HashMap();
            setAttributes(attributes);
        }

        // A null array removes the key, so getToAddresses returns null. Otherwise the elements are
        // joined with commas, so an element that itself contains a comma reads back as two
        // entries.
        if (toAddresses != null) {
            attributes.put(
                "toAddresses",
                ArrayUtil.join(toAddresses,
                    ","));
        } else {
            attributes.remove("toAddresses");
        }
    }

    @Override
    public void setTrustedNetworkIds(
        int[] trustedNetworkIds) {
        Map attributes = getAttributes();

        if (attributes == null) {
            attributes = new HashMap();
            setAttributes(attributes);
        }

        // A null array removes the key; otherwise the ids are joined with commas, the form
        // getTrustedNetworkIds splits and parses.
        if (trustedNetworkIds != null) {
            attributes.put(
                "trustedNetworkIds",
                ArrayUtil.join(trustedNetworkIds,
                    ","));
        } else {
            attributes.remove("trustedNetworkIds");
        }
    }

    @Override
    public int getAccumulationIntervalInMinutes() {
        return getIntegerAttribute("accumulationIntervalInMinutes");
    }

    @Override
    public void setAccumulationIntervalInMinutes(
        int accumulationInterval) {
        Map attributes = getAttributes();

        if (attributes == null) {
            attributes = new HashMap();
            setAttributes(attributes);
        }

        attributes.put(
            "accumulationIntervalInMinutes",
            String.valueOf(accumulationInterval));
    }

    @Override
    public int getMinimumServiceLevelViolations() {
        return getIntegerAttribute("minimumServiceLevelViolations");
    }

    @Override
    public void setMinimumServiceLevelViolations(
        int minimumViolations) {
        Map attributes = getAttributes();

        if (attributes == null) {
            attributes = new HashMap();
            setAttributes(attributes);
        }

        attributes.put(
            "minimumServiceLevelViolations", // $codepro.audit.disable
                                             // variableNamingConventions
            String.valueOf(minimumViolations));
    }

    @Override
    public int getMinimumIncompleteConnections() {
        return getIntegerAttribute("minimumIncompleteConnections");
    }

    @Override
    public void setMinimumIncompleteConnections(
        int minimum) {
        Map attributes = getAttributes();

        if (attributes == null) {
            attributes = new HashMap();
            setAttributes(attributes);
        }

        attributes.put(
            "minimumIncompleteConnections", // $codepro.audit.disable
                                            // variableNamingConventions
            String.valueOf(minimum));
    }

    @Override
    public int getMinimumAverageCpuPercent() {
        return getIntegerAttribute("minimumAverageCpuPercent");
    }

    @Override
    public void setMinimumAverageCpuPercent(int minimumAverageCpuPercent) {
        setIntegerAttribute("minimumAverageCpuPercent", minimumAverageCpuPercent);

    }

    @Override
    public int getMinimumAverageMemoryPercent() {
        return getIntegerAttribute("minimumAverageMemoryPercent");
    }

    @Override
    public void setMinimumAverageMemoryPercent(int minimumAverageMemoryPercent) {
        setIntegerAttribute("minimumAverageMemoryPercent", minimumAverageMemoryPercent);
    }

    @Override
    public int getMinimumAveragePageFault() {
        return getIntegerAttribute("minimumAveragePageFault");
    }

    @Override
    public void setMinimumAveragePageFault(int minimumAveragePageFault) {
        setIntegerAttribute("minimumAveragePageFault", minimumAveragePageFault);
    }

    @Override
    public int getMaximumDiskUsagePercent() {
        // Uses the key "maximumDiskUsage", without the Percent suffix of the method name; the
        // setter below writes the same key.
        return getIntegerAttribute("maximumDiskUsage");
    }

    @Override
    public void setMaximumDiskUsagePercent(int maximumDiskUsagePercent) {
        setIntegerAttribute("maximumDiskUsage", maximumDiskUsagePercent);
    }

    @Override
    public int getMinimumDiskWriteRate() {
        return getIntegerAttribute("minimumDiskWriteRate");
    }

    @Override
    public void setMinimumDiskWriteRate(int minimumDiskWriteRate) {
        setIntegerAttribute("minimumDiskWriteRate", minimumDiskWriteRate);
    }

    @Override
    public int getMinimumDiskReadRate() {
        return getIntegerAttribute("minimumDiskReadRate");
    }

    @Override
    public void setMinimumDiskReadRate(int minimumDiskReadRate) {
        setIntegerAttribute("minimumDiskReadRate", minimumDiskReadRate);
    }

    /**
     * Reads one part of the "count:threshold" text stored under "loginDelay": index 0 is the count
     * threshold and index 1 the time threshold in seconds. For example, "5:60" gives 5 for index 0
     * and 60 for index 1, and an undefined value gives 0 for either.
     */
    private int getLoginDelayComponent(int index) {
        int count = 0;
        String loginCountTimeAttribute = getAttribute("loginDelay");

        if(StringUtil.defined(loginCountTimeAttribute)) {
            count = Integer.parseInt(loginCountTimeAttribute.split("\\:")[index]);

        }
        return count;
    }

    /**
     * Both numbers share one attribute, so each write stores the pair together.
     */
    private void setLoginDelayComponents(int count, int threshold) {
        getAttributesWithInit().put("loginDelay", count + ":" + threshold);
    }

    @Override
    public int getLoginDelayCountThreshold() {
        return getLoginDelayComponent(0);
    }

    @Override
    public int getLoginDelayTimeThresholdSeconds() {
        return getLoginDelayComponent(1);
    }

    /**
     * Keeps the current count and replaces the seconds. On an unset job,
     * setLoginDelayCountThreshold(5) stores "5:0", and this call with 60 then stores "5:60".
     * Because the setters always write both parts, index 1 exists for any value they stored.
     */
    @Override
    public void setLoginDealyTimeThresholdSeconds(int thresholdSeconds) {
        setLoginDelayComponents(getLoginDelayCountThreshold(), thresholdSeconds);
    }

    @Override
    public void setLoginDelayCountThreshold(int threshold) {
        setLoginDelayComponents(threshold, getLoginDelayTimeThresholdSeconds());
    }

    @Override
    public int getMinimumAverageHostCPUPercent() {
        // Each host, machine, disk and network getter from here down reads an int under a key
        // named after its method, giving 0 when unset; the matching setters below write those keys
        // through setIntegerAttribute.
        return getIntegerAttribute("minimumAverageHostCPUPercent");
    }

    @Override
    public int getMinimumAverageHostCPUReady() {
        return getIntegerAttribute("minimumAverageHostCPUReady");
    }

    @Override
    public int getMinimumAverageHostDiskLatencyMs() {
        return getIntegerAttribute("minimumAverageHostDiskLatencyMs");
    }

    @Override
    public int getMinimumAverageHostIOPS() {
        return getIntegerAttribute("minimumAverageHostIOPS");
    }

    @Override
    public int getMinimumAverageHostMemoryPercent() {
        return getIntegerAttribute("minimumAverageHostMemoryPercent");
    }

    @Override
    public int getMinimumAverageHostSwapPercent() {
        return getIntegerAttribute("minimumAverageHostSwapPercent");
    }

    @Override
    public int getMinimumAverageMachineCpuPercent() {
        return getIntegerAttribute("minimumAverageMachineCpuPercent");
    }

    @Override
    public int getMinimumAverageMachineCpuQueueLength() {
        return getIntegerAttribute("minimumAverageMachineCpuQueueLength");
    }

    @Override
    public int getMinimumAverageMachineMemoryPercent() {
        return getIntegerAttribute("minimumAverageMachineMemoryPercent");
    }

    @Override
    public int getMinimumDiskIOPS() {
        return getIntegerAttribute("minimumDiskIOPS");
    }

    @Override
    public int getMinimumDiskQueueLength() {
        return getIntegerAttribute("minimumDiskQueueLength");
    }

    @Override
    public int getminimumNetworkLatencyMs() {
        return getIntegerAttribute("minimumNetworkLatencyMs");
    }

    @Override
    public double getMinimumUXRating() {
        // The one double-valued setting, read through getDoubleAttribute, so "4.5" gives 4.5.
        return getDoubleAttribute("minimumUXRating");
    }

    @Override
    public void setMinimumAverageHostCPUPercent(int minimumAverageHostCPUPercent) {
        setIntegerAttribute("minimumAverageHostCPUPercent", minimumAverageHostCPUPercent);
    }

    @Override
    public void setMinimumAverageHostCPUReady(int minimumAverageHostCPUReady) {
        setIntegerAttribute("minimumAverageHostCPUReady", minimumAverageHostCPUReady);
    }

    @Override
    public void setMinimumAverageHostDiskLatencyMs(int minimumAverageHostDiskLatencyMs) {
        setIntegerAttribute("minimumAverageHostDiskLatencyMs", minimumAverageHostDiskLatencyMs);
    }

    @Override
    public void setMinimumAverageHostIOPS(int minimumAverageHostIOPS) {
        setIntegerAttribute("minimumAverageHostIOPS", minimumAverageHostIOPS);
    }

    @Override
    public void setMinimumAverageHostMemoryPercent(int minimumAverageHostMemoryPercent) {
        setIntegerAttribute("minimumAverageHostMemoryPercent", minimumAverageHostMemoryPercent);
    }

    @Override
    public void setMinimumAverageHostSwapPercent(int minimumAverageHostSwapPercent) {
        setIntegerAttribute("minimumAverageHostSwapPercent", minimumAverageHostSwapPercent);
    }

    @Override
    public void setMinimumAverageMachineCpuPercent(int minimumAverageMachineCpuPercent) {
        setIntegerAttribute("minimumAverageMachineCpuPercent", minimumAverageMachineCpuPercent);
    }

    @Override
    public void setMinimumAverageMachineCpuQueueLength(int minimumAverageMachineCpuQueueLength) {
        setIntegerAttribute("minimumAverageMachineCpuQueueLength", minimumAverageMachineCpuQueueLength);
    }

    @Override
    public void setMinimumAverageMachineMemoryPercent(int minimumAverageMachineMemoryPercent) {
        setIntegerAttribute("minimumAverageMachineMemoryPercent", minimumAverageMachineMemoryPercent);
    }

    @Override
    public void setMinimumDiskIOPS(int minimumDiskIOPS) {
        setIntegerAttribute("minimumDiskIOPS", minimumDiskIOPS);
    }

    @Override
    public void setMinimumDiskQueueLength(int minimumDiskQueueLength) {
        setIntegerAttribute("minimumDiskQueueLength", minimumDiskQueueLength);
    }

    @Override
    public void setminimumNetworkLatencyMs(int minimumNetworkLatencyMs) {
        setIntegerAttribute("minimumNetworkLatencyMs", minimumNetworkLatencyMs);
    }

    @Override
    public void setMinimumUXRating(double minimumUXRating) {
        setDoubleAttribute("minimumUXRating", minimumUXRating);
    }

}
