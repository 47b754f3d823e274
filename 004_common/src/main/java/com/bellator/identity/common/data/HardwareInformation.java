/*
 * Gathers a machine's hardware description: CPU, GPU, NPU, display, disk and external device
 * lists, printer data, TPM and BIOS details, memory size, and make, model and serial number.
 * Getters marked AffectsEquals and AffectsHashCode name the values the AbstractObject base uses,
 * and getId carries neither marker. Setters keep the caller's objects and collections as given, so
 * changes the caller makes afterward show through. clone rebuilds each list it handles as a new
 * ArrayList of cloned elements and copies string values directly.
 */
package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

public class HardwareInformation extends AbstractObject implements Serializable,
        Cloneable, Identifiable<Integer> {
    private Integer id;
    private Collection<CpuInformation> cpus;
    private Collection<GpuInformation> gpus;
    private Collection<NpuInformation> npus;
    private Collection<DisplayInformation> displays;
    private Collection<ExternalDeviceInformation> externalDevices;
    private Collection<DiskInformation> disks;
    private String keyboardType;
    private String mouseType;
    private PrinterInformation printerInformation;
    private Collection<PrinterDetails> printerDetails;
    private String make;
    private String model;
    private String serialNumber;
    private TpmInformation tpmInformation;
    private BiosInformation biosInformation;
    private Integer memoryMb;

    @AffectsEquals
    @AffectsHashCode
    public Integer getMemoryMb() {
        return memoryMb;
    }

    public void setMemoryMb(Integer memoryMb) {
        this.memoryMb = memoryMb;
    }

    @AffectsEquals
    @AffectsHashCode
    public BiosInformation getBiosInformation() {
        return biosInformation;
    }

    public void setBiosInformation(BiosInformation biosInformation) {
        this.biosInformation = biosInformation;
    }

    @AffectsEquals
    @AffectsHashCode
    public TpmInformation getTpmInformation() {
        return tpmInformation;
    }

    public void setTpmInformation(TpmInformation tpmInformation) {
        this.tpmInformation = tpmInformation;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getMake() {
        return make;
    }

    public void setMake(String make) {
        this.make = make;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @AffectsEquals
    @AffectsHashCode
    public Collection<PrinterDetails> getPrinterDetails() {
        return printerDetails;
    }

    /**
     * Keeps the given collection itself rather than a copy, so a caller that adds to it afterward
     * changes what this object holds.
     */
    public void setPrinterDetails(Collection<PrinterDetails> printerDetails) {
        this.printerDetails = printerDetails;
    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    @AffectsEquals
    @AffectsHashCode
    public PrinterInformation getPrinterInformation() {
        return printerInformation;
    }

    public void setPrinterInformation(PrinterInformation printerInformation) {
        this.printerInformation = printerInformation;
    }

    @AffectsHashCode
    @AffectsEquals
    public Collection<DisplayInformation> getDisplays() {
        return displays;
    }

    public void setDisplays(Collection<DisplayInformation> displays) {
        this.displays = displays;
    }

    @AffectsHashCode
    @AffectsEquals
    public Collection<DiskInformation> getDisks() {
        return disks;
    }

    public void setDisks(Collection<DiskInformation> disks) {
        this.disks = disks;
    }

    @AffectsEquals
    @AffectsHashCode
    public Collection<ExternalDeviceInformation> getExternalDevices() {
        return externalDevices;
    }

    public void setExternalDevices(
            Collection<ExternalDeviceInformation> externalDevices) {
        this.externalDevices = externalDevices;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getKeyboardType() {
        return keyboardType;
    }

    public void setKeyboardType(String keyboardType) {
        this.keyboardType = keyboardType;
    }

    @AffectsEquals
    @AffectsHashCode
    public String getMouseType() {
        return mouseType;
    }

    public void setMouseType(String mouseType) {
        this.mouseType = mouseType;
    }

    @AffectsEquals
    @AffectsHashCode
    public Collection<CpuInformation> getCpus() {
        return cpus;
    }

    /**
     * Like the other collection setters, this one stores the caller's collection directly; clone
     * is the way to get an independent copy.
     */
    public void setCpus(Collection<CpuInformation> cpus) {
        this.cpus = cpus;
    }
    
    @AffectsEquals
    @AffectsHashCode
    public Collection<GpuInformation> getGpus() {
        return gpus;
    }

    public void setGpus(Collection<GpuInformation> gpus) {
        this.gpus = gpus;
    }

    @AffectsEquals
    @AffectsHashCode
    public Collection<NpuInformation> getNpus() {
        return npus;
    }

    public void setNpus(Collection<NpuInformation> npus) {
        this.npus = npus;
    }

    /**
     * Produces a copy whose lists are new and whose elements are clones, so editing a cloned CPU,
     * GPU or display leaves the source untouched. Each list is copied only when the source list is
     * non-null; a null list stays null in the copy.
     */
    @Override
    public HardwareInformation clone() {
        HardwareInformation hwInfo = new HardwareInformation();

        // Sizes the ArrayList to the source so adding the clones needs no resizing. For example, a
        // source holding two CpuInformation entries yields a new ArrayList of two fresh clones in
        // the same iteration order. A null entry in the source throws NullPointerException at
        // clone().
        if (getCpus() != null) {
            Collection<CpuInformation> newCpuInfo = new ArrayList<CpuInformation>(
                    getCpus().size());

            for (CpuInformation cpuInfo : getCpus()) {
                newCpuInfo.add(cpuInfo.clone());
            }

            hwInfo.setCpus(newCpuInfo);
        }
        
        if (getGpus() != null) {
            Collection<GpuInformation> newGpuInfo = new ArrayList<GpuInformation>(
                    getGpus().size());

            for (GpuInformation gpuInfo : getGpus()) {
                newGpuInfo.add(gpuInfo.clone());
            }

            hwInfo.setGpus(newGpuInfo);
        }
        
        if (getNpus() != null) {
            Collection<NpuInformation> newNpuInfo = new ArrayList<NpuInformation>(
                    getNpus().size());

            for (NpuInformation npuInfo : getNpus()) {
                newNpuInfo.add(npuInfo.clone());
            }

            hwInfo.setNpus(newNpuInfo);
        }

        // Whatever collection type the source uses, the copy is an ArrayList, so a source Set of
        // three displays becomes a list of three clones in the set's iteration order.
        if (getDisplays() != null) {
            Collection<DisplayInformation> newDispInfo = new ArrayList<DisplayInformation>(
                    getDisplays().size());

            for (DisplayInformation dispInfo : getDisplays()) {
                newDispInfo.add(dispInfo.clone());
            }

            hwInfo.setDisplays(newDispInfo);
        }

        // External devices follow the same null check and per-element clone as the lists above.
        if (getExternalDevices() != null) {
            Collection<ExternalDeviceInformation> newExtInfo = new ArrayList<ExternalDeviceInformation>(
                    getExternalDevices().size());

            for (ExternalDeviceInformation extInfo : getExternalDevices()) {
                newExtInfo.add(extInfo.clone());
            }

            hwInfo.setExternalDevices(newExtInfo);
        }
        
        // Strings are immutable, so copying the references for the keyboard and mouse types is
        // enough.
        hwInfo.setKeyboardType(getKeyboardType());
        hwInfo.setMouseType(getMouseType());
        // Clones the printer information when it is present and passes null through otherwise, so
        // the copy never shares this object.
        hwInfo.setPrinterInformation(getPrinterInformation() != null ? getPrinterInformation().clone() : null);
        // Printer details follow the same pattern as the device lists: null stays null, and
        // otherwise each entry is cloned into a new ArrayList.
        if(getPrinterDetails() != null) {
            Collection<PrinterDetails> newPrinterDetails = new ArrayList<PrinterDetails>(getPrinterDetails().size());
            for(PrinterDetails pd:getPrinterDetails()) {
                newPrinterDetails.add(pd.clone());
            }
            hwInfo.setPrinterDetails(newPrinterDetails);
        }
        // Make, model and serial number are strings and are shared as they are.
        hwInfo.setMake(getMake());
        hwInfo.setModel(getModel());
        hwInfo.setSerialNumber(getSerialNumber());
        return hwInfo;
    }

}
