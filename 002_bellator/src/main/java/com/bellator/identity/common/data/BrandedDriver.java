package com.bellator.identity.common.data;

import com.bellator.common.util.StringUtil;

import java.io.File;
import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Branded version of a driver pack.
 *
 * @see Comparable
 * @see Cloneable
 * @see Serializable
 */
@XmlRootElement
@XmlType(name = "DriverPackType")
public class BrandedDriver implements Cloneable, Serializable, Comparable{
    /**
     * Package name of the driver pack.
     */
    private String packageName;

    /**
     * Driver pack name.
     */
    private String displayName;

    /**
     * Driver pack version.
     */
    private String version;

    /**
     * Filename of the branded driver.
     */
    private String filename;

    /**
     * Branded driver file.
     */
    private File brandedFile;

    /**
     * Display order of the driver.
     */
    private int order;

    /**
     * Detached signature file.
     */
    private File signatureFile;

    /**
     * Default constructor
     */
    public BrandedDriver() {
    }

    /**
     * Gets the value of the package name.
     *
     * @return the value of packageName
     */
    public String getPackageName() {
        return packageName;
    }

    /**
     * Sets the value of the package name.
     *
     * @param packageName value to assign to PackageName
     */
    public void setPackageName(String packageName){
        this.packageName = packageName;
    }

    /**
     * Get the display name of the driver pack.
     *
     * @return the value of displayName
     */
    public String getDisplayName(){
        return this.displayName;
    }

    /**
     * Sets the display name of the driver pack.
     *
     * @param displayName value to assign to displayName
     */
    public void setDisplayName(String displayName){
        this.displayName = displayName;
    }

    /**
     * Get the filename.
     *
     * @return the value of filename
     */
    public String getFilename(){
        return this.filename;
    }

    /**
     * Sets the value of filename
     *
     * @param filename value to assign to filename
     */
    public void setFilename(String filename){
        this.filename = filename;
    }

    /**
     * Get the display order of the driver.
     *
     * @return the value of order
     */
    public int getOrder() {
        return this.order;
    }

    /**
     * Sets the order of the drivers
     *
     * @param order value to assign to the order of drivers
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Returns the version number of the driver
     *
     * @return the versionNumber of the driver
     */
    public String getVersion(){
        return this.version;
    }

    /**
     * Sets the version number of the driver
     *
     * @param versionNumber the version number of the driver
     */
    public void setVersion(String versionNumber) {
        this.version = versionNumber;
    }

    /**
     * Returns the branded driver file.
     *
     * @return the branded file
     */
    @XmlTransient
    public File getBrandedFile(){
        return this.brandedFile;
    }

    /**
     * Sets the branded driver file.
     *
     * @param brandedFile the branded file
     */
    public void setBrandedFile(File brandedFile){
        this.brandedFile = brandedFile;
    }

    /**
     * Returns the detached signature file.
     *
     * @return the signature file
     */
    @XmlTransient
    public File getSignatureFile(){
        return this.signatureFile;
    }

    /**
     * Sets the detached signature file.
     *
     * @param signatureFile the signature file
     */
    public void setSignatureFile(File signatureFile){
        this.signatureFile = signatureFile;
    }

    /**
     * Overrides the java.lang.Object equals method
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // A null argument or any other type returns false here.
        if (!(obj instanceof BrandedDriver)) {
            return false;
        }
        BrandedDriver other = (BrandedDriver) obj;
        // Equality uses only package name, display name, version and filename. Order and both File
        // fields are ignored, so drivers differing only in those count as equal.
        return StringUtil.equals(getPackageName(), other.getPackageName())
                && StringUtil.equals(getDisplayName(), other.getDisplayName())
                && StringUtil.equals(getVersion(),
                other.getVersion())
                && StringUtil.equals(getFilename(),
                other.getFilename())
                ;
    }

    /**
     * Overrides the java.lang.Object hashCode method
     */
    @Override
    public int hashCode() {
        // The hash covers the same four fields as equals, with null counting as 0, so equal
        // drivers always hash alike.
        return (getPackageName() != null ? getPackageName().hashCode() : 0)
                ^ (getDisplayName() != null ? getDisplayName().hashCode() : 0)
                ^ (getVersion() != null ? getVersion().hashCode() : 0)
                ^ (getFilename() != null ? getFilename().hashCode() : 0);
    }

    /**
     * Ordering uses only the display order, so two drivers with the same order compare as 0 even
     * when equals is false. Anything that is not a BrandedDriver, null included, returns 1.
     */
    @Override
    public int compareTo(Object obj){
        if(!(obj instanceof BrandedDriver))
            return 1;
        // Boxed comparison avoids subtraction overflow. For example, orders 2 and 5 give a
        // negative result, so this driver sorts first.
        return ((Integer) this.getOrder()).compareTo(((BrandedDriver) obj).getOrder());
    }
}
