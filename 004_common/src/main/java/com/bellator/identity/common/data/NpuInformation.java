package com.bellator.identity.common.data;

/**
 * NPU record. It holds only the fields shared with GPU records.
 */
public class NpuInformation extends AbstractGpuNpuInformation<NpuInformation> {

    @Override
    public NpuInformation clone() {
        NpuInformation newInfo = new NpuInformation();
        newInfo.setValues(this);
        return newInfo;
    }
}
