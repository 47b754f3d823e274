/*
 * Extends the shared GPU and NPU base with a PCI id, core and memory clock speeds, a color depth
 * and a real flag. setValues copies these after the base class copies its own part. clone builds
 * an empty instance and fills it through that same path.
 */
package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;

import java.util.Arrays;
import java.util.Collection;

public class GpuInformation extends AbstractGpuNpuInformation<GpuInformation> {
      private Long pciId;
    private float speedMhz;
    private float memorySpeedMhz;
    private Byte colorDepth;
    private Boolean real;

    @AffectsEquals
    @AffectsHashCode
    public Boolean getReal() {
        return real;
    }

    public void setReal(Boolean real) {
        this.real = real;
    }

    @AffectsEquals
    @AffectsHashCode
    public Byte getColorDepth() {
        return colorDepth;
    }

    public void setColorDepth(Byte colorDepth) {
        this.colorDepth = colorDepth;
    }

    public Long getPciId() {
        return pciId;
    }

    public void setPciId(Long pciId) {
        this.pciId = pciId;
    }

    /**
     * Lists "id" and both speed fields, whose getters also lack the AffectsEquals and
     * AffectsHashCode markers; the pciId getter has no markers either.
     */
    @Override
    protected Collection<String> getHashCodeExcludeFields() {
        return Arrays.asList("id", "memorySpeedMhz", "speedMhz");
    }

    public float getMemorySpeedMhz() {
        return memorySpeedMhz;
    }

    public void setMemorySpeedMhz(float memorySpeedMhz) {
        this.memorySpeedMhz = memorySpeedMhz;
    }

    public float getSpeedMhz() {
        return speedMhz;
    }

    public void setSpeedMhz(float speedMhz) {
        this.speedMhz = speedMhz;
    }

    @Override
    public GpuInformation clone() {
        GpuInformation newInfo = new GpuInformation();
        newInfo.setValues(this);
        return newInfo;
    }

    /**
     * Calls super.setValues first to copy the base fields, which this method does not assign
     * itself.
     */
    @Override
    public void setValues(GpuInformation src) {
        super.setValues(src);
        setSpeedMhz(src.getSpeedMhz());
        setMemorySpeedMhz(src.getMemorySpeedMhz());
        setPciId(src.getPciId());
        setReal(src.getReal());
        setColorDepth(src.getColorDepth());
    }
}
