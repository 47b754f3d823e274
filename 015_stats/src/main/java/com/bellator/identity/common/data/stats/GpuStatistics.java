/*
 * GPU statistics on the shared GPU and NPU base, adding a nullable PCI id; XML binding names the
 * type GpuStatisticsType.
 */
package com.bellator.identity.common.data.stats;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GpuStatisticsType")
public class GpuStatistics extends AbstractGpuNpuStatistics {

    private static final long serialVersionUID = -8662449078835213788L;

    private Long pciId;

    public Long getPciId() {
        return pciId;
    }

    public void setPciId(Long pciId) {
        this.pciId = pciId;
    }

}
