/*
 * Serializable, cloneable value bean that describes one software package by name, install status,
 * install date and version. The copy constructor backs clone. Equals and hashCode both cover all
 * four fields and agree: null fields compare equal through the util helpers and hash as zero.
 * Ordering uses the toString text rather than comparing field by field.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.common.util.StringUtil;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlType;

/**
 * This is the definition for a software package.
 */
@XmlType(name="SoftwarePackageType")
public class SoftwarePackage implements Cloneable, Serializable, Comparable {

// Constants

    public static final int INSTALLED_STATUS     = 1;
    public static final int NOT_INSTALLED_STATUS = 2;

// Variables

    private String packageName;
    /**
     * New packages start as not installed. setStatus accepts any int without checking it against
     * the two constants.
     */
    private int    status = NOT_INSTALLED_STATUS;
    private Date   dateInstalled;
    private String version;

// Constructors

    public SoftwarePackage() {
    }

    /**
     * Copies field by field. The Date is the same reference, so a clone shares a mutable install
     * date with its original.
     */
    public SoftwarePackage(SoftwarePackage p) {

        setPackageName( p.getPackageName() );
        setStatus( p.getStatus() );
        setDateInstalled( p.getDateInstalled() );
        setVersion( p.getVersion() );
    }

// Accessors

    public Date getDateInstalled() {
        return dateInstalled;
    }

    public void setDateInstalled(Date dateInstalled) {
        this.dateInstalled = dateInstalled;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

/*************************************************************************************************
 * Methods Overridden from Object Class
 ************************************************************************************************/
    public Object clone() {
        return new SoftwarePackage( this );
    }

    public boolean equals(Object obj) {

        if (this == obj)
            return true;

        // instanceof also admits subclasses and rejects null.
        if (!(obj instanceof SoftwarePackage))
            return false;

        SoftwarePackage p = (SoftwarePackage) obj;

        return StringUtil.equals( getPackageName(), p.getPackageName() ) &&
               ObjectUtil.equals( getDateInstalled(), p.getDateInstalled() ) &&
               StringUtil.equals( getVersion(), p.getVersion() ) &&
               getStatus() == p.getStatus();
    }

    public int hashCode() {
            // XOR of the four parts. For example, a package with only status 1 set and every other
            // field null hashes to 1. Two parts with equal hashes cancel each other to zero.
            return (getPackageName() != null ? getPackageName().hashCode() : 0) ^
                   (getDateInstalled() != null ? getDateInstalled().hashCode() : 0) ^
                   (getVersion() != null ? getVersion().hashCode() : 0) ^
                   getStatus();
    }

    /**
     * Any object that is not a SoftwarePackage, null included, makes this return 1. Otherwise the
     * order is lexicographic on toString, so with other fields equal, status 10 sorts before
     * status 2 and a null name compares as the text null.
     */
    public int compareTo(Object obj) {
        if (!(obj instanceof SoftwarePackage))
            return 1;

        return toString().compareTo( obj.toString() );
    }

    public String toString() {

        // The date prints through Date.toString, which depends on the default time zone, so that
        // text also drives the compareTo order.
        return "Package Name: " + getPackageName() +
                ", Install Date: " + getDateInstalled() +
                ", Version: " + getVersion() +
                ", Status: " + getStatus();
    }
}
