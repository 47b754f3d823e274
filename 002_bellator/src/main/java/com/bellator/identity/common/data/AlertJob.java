/*
 * A stored job that carries alert thresholds and delivery settings, mapped to XML through
 * AlertJobAdapter. It names string keys for each setting and declares a getter and setter pair for
 * each threshold, covering policy, machine, datastore and host metrics, plus email and network
 * targets. The key strings do not always spell the property names, so a maintainer mapping keys to
 * properties has to go by each constant rather than by any naming rule.
 */
package com.bellator.identity.common.data;

import com.bellator.identity.common.data.jaxb.adapters.AlertJobAdapter;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB sees the adapter on the interface and marshals any AlertJob through it, not the interface
 * itself.
 */
@XmlJavaTypeAdapter(AlertJobAdapter.class)
public interface AlertJob extends StorableJob
{
  /**
   * The job name, set apart from the setting keys below.
   */
  String ALERT_JOB_NAME = "Alerts";
  /**
   * Keys for delivery and scheduling settings, matching accumulationIntervalInMinutes,
   * fromAddress, toAddresses, trustedNetworkIds and sendEmail.
   */
  String ACCUMULATION_INTERVAL_IN_MINUTES_KEY = "accumulationIntervalInMinutes";
  String FROM_ADDRESS_KEY = "fromAddress";
  String TO_ADDRESSES_KEY = "toAddresses";
  String TRUSTED_NETWORK_IDS_KEY = "trustedNetworkIds";
  String SEND_EMAIL_KEY = "sendEmail";

  /**
   * Has no getter or setter pair in this interface.
   */
  String LAST_RUN_TIME_KEY = "lastRunTime";
  /**
   * The key "minimumViolations" pairs with getMinimumAuthorizationViolations, so the key and the
   * property name differ.
   */
  String POLICY_ALERTS_AUTHORIZATION_KEY = "minimumViolations";
  String POLICY_ALERTS_SERVICE_LEVEL_KEY = "minimumServiceLevelViolations";
  String POLICY_ALERTS_INCOMPLETE_KEY = "minimumIncompleteConnections";
  /**
   * Pairs with getminimumNetworkLatencyMs, whose name starts with a lower-case m after get.
   */
  String POLICY_ALERTS_LATENCY_KEY ="minimumNetworkLatencyMs";

  String MACHINE_ALERTS_AVERAGE_CPU_KEY = "minimumAverageCpuPercent";
  String MACHINE_ALERTS_AVERAGE_MEMORY_KEY = "minimumAverageMemoryPercent";
  String MACHINE_ALERTS_AVERAGE_PAGE_FAULT_KEY = "minimumAveragePageFault";
  /**
   * Unlike the minimum keys around it, this one is a maximum, and its property is
   * getMaximumDiskUsagePercent.
   */
  String MACHINE_ALERTS_DISK_USAGE_KEY = "maximumDiskUsage";
  /**
   * One key, but two threshold pairs below: a login delay count and a time in seconds.
   */
  String MACHINE_ALERTS_LOGIN_DELAY_KEY = "loginDelay";
  /**
   * The only threshold that is a double; all the others are ints.
   */
  String MACHINE_ALERTS_VDI_UX_KEY = "minimumUXRating";

  /**
   * Machine-wide thresholds, set apart from the average CPU and memory keys above.
   */
  String MACHINE_ALERTS_MACHINE_CPU_USAGE_KEY = "minimumAverageMachineCpuPercent";
  String MACHINE_ALERTS_MACHINE_CPU_QUEUE_LENGTH_KEY = "minimumAverageMachineCpuQueueLength";
  String MACHINE_ALERTS_MACHINE_MEMORY_USAGE_KEY = "minimumAverageMachineMemoryPercent";


  // Datastore alerts
  String DATASTORE_ALERTS_DISK_WRITE_KEY = "minimumDiskWriteRate";
  /**
   * Each datastore key pairs with a getter of the same name: getMinimumDiskWriteRate,
   * getMinimumDiskReadRate, getMinimumDiskIOPS and getMinimumDiskQueueLength.
   */
  String DATASTORE_ALERTS_DISK_READ_KEY = "minimumDiskReadRate";
  String DATASTORE_ALERTS_DISK_IOPS_KEY = "minimumDiskIOPS";
  String DATASTORE_ALERTS_DISK_QUEUE_KEY = "minimumDiskQueueLength";

  /**
   * Per-host thresholds; the latency key is in milliseconds, as its name says.
   */
  String HOST_ALERTS_AVERAGE_CPU_KEY = "minimumAverageHostCPUPercent";
  String HOST_ALERTS_AVERAGE_CPU_READY_KEY = "minimumAverageHostCPUReady";
  String HOST_ALERTS_AVERAGE_MEMORY_KEY = "minimumAverageHostMemoryPercent";
  String HOST_ALERTS_AVERAGE_SWAP_KEY = "minimumAverageHostSwapPercent";
  String HOST_ALERTS_AVERAGE_DISK_IOPS_KEY = "minimumAverageHostIOPS";
  String HOST_ALERTS_AVERAGE_DISK_LATENCY_KEY = "minimumAverageHostDiskLatencyMs";

  /**
   * Primitive ints, so an unset threshold cannot be null and reads as whatever the implementation
   * defaults to.
   */
  int getAccumulationIntervalInMinutes();
  void setAccumulationIntervalInMinutes(int accumulationIntervalInMinutes);

  /**
   * An array of ints, matching TRUSTED_NETWORK_IDS_KEY.
   */
  int[] getTrustedNetworkIds();
  void setTrustedNetworkIds(int[] trustedNetworkIds);

  int getMinimumAuthorizationViolations();
  void setMinimumAuthorizationViolations(int minimumAuthorizationViolations);

  /**
   * Matches SEND_EMAIL_KEY; the from and to addresses below go with it.
   */
  boolean isSendEmail();
  void setSendEmail(boolean sendEmail);

  String getFromAddress();
  void setFromAddress(String fromAddress);

  /**
   * Several recipients held as an array, not one delimited string.
   */
  String[] getToAddresses();
  void setToAddresses(String[] toAddresses);

  int getMinimumServiceLevelViolations();
  void setMinimumServiceLevelViolations(int minimumServiceLevelViolations);

  int getMinimumIncompleteConnections();
  void setMinimumIncompleteConnections(int minimumIncompleteConnections);

  int getMinimumAverageCpuPercent();
  void setMinimumAverageCpuPercent(int minimumAverageCpuPercent);

  int getMinimumAverageMemoryPercent();
  void setMinimumAverageMemoryPercent(int minimumAverageMemoryPercent);

  int getMinimumAveragePageFault();
  void setMinimumAveragePageFault(int minimumAveragePageFault);

  int getMaximumDiskUsagePercent();
  void setMaximumDiskUsagePercent(int maximumDiskUsagePercent);

  int getMinimumDiskWriteRate();
  void setMinimumDiskWriteRate(int minimumDiskWriteRate);

  int getMinimumDiskReadRate();
  void setMinimumDiskReadRate(int minimumDiskReadRate);

  /**
   * The count and seconds thresholds both come under MACHINE_ALERTS_LOGIN_DELAY_KEY.
   */
  int getLoginDelayCountThreshold();
  void setLoginDelayCountThreshold(int loginDelayCountThreshold);

  int getLoginDelayTimeThresholdSeconds();
  void setLoginDealyTimeThresholdSeconds(int loginDelayTimeThresholdSeconds);

  int getminimumNetworkLatencyMs();
  void setminimumNetworkLatencyMs(int minimumNetworkLatencyMs);


  /**
   * A double, so fractional ratings can be set.
   */
  double getMinimumUXRating();
  void setMinimumUXRating(double minimumUXRating);


  int getMinimumAverageMachineCpuPercent();
  void setMinimumAverageMachineCpuPercent(int minimumAverageMachineCpuPercent);

  int getMinimumAverageMachineCpuQueueLength();
  void setMinimumAverageMachineCpuQueueLength(int minimumAverageMachineCpuQueueLength);

  int getMinimumAverageMachineMemoryPercent();
  void setMinimumAverageMachineMemoryPercent(int minimumAverageMachineMemoryPercent);

  // Datastore alerts
  int getMinimumDiskIOPS();
  /**
   * Pairs with DATASTORE_ALERTS_DISK_IOPS_KEY.
   */
  void setMinimumDiskIOPS(int minimumIOPSCount);

  int getMinimumDiskQueueLength();
  void setMinimumDiskQueueLength(int minimumQueueLength);

  /**
   * Host thresholds, in the same order as the HOST_ALERTS keys above.
   */
  int getMinimumAverageHostCPUPercent();
  void setMinimumAverageHostCPUPercent(int minimumAverageHostCPUPercent);
  
  int getMinimumAverageHostCPUReady();
  void setMinimumAverageHostCPUReady(int minimumAverageHostCPUReady);

  int getMinimumAverageHostMemoryPercent();
  void setMinimumAverageHostMemoryPercent(int minimumAverageHostMemoryPercent);

  int getMinimumAverageHostSwapPercent();
  void setMinimumAverageHostSwapPercent(int minimumAverageHostSwapPercent);

  int getMinimumAverageHostIOPS();
  void setMinimumAverageHostIOPS(int minimumAverageHostIOPS);

  int getMinimumAverageHostDiskLatencyMs();
  void setMinimumAverageHostDiskLatencyMs(int minimumAverageHostDiskLatencyMs);


}
