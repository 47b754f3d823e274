package com.bellator.identity.common.data;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * This class represents an instance of an application on a remote node.
 */
public class DesktopApplicationInstance implements Serializable, Cloneable, Copyable<DesktopApplicationInstance> {
    /** Serial Version UID. */
    private static final long serialVersionUID = -3667950146666765503L;

    /** Node the application is installed on. */
    private Node node;

    /** Node identifier. */
    private Integer nodeId;

    /** Application being installed. */
    private DesktopApplication desktopApplication;

    /** Application identifier. */
    private Integer desktopApplicationId;

    /** Date application was installed. */
    private Date installDate;

    /** Size. */
    private Integer size;

    /** Number of Services this application requires. */
    private Short numberServicesRequired;

    /** Number of Services app provides. */
    private Short numberServicesProvided;

    /** Number of Drivers app provides. */
    private Short numberDriversProvided;

    /** Minor version details (if any) that make this application instance unique. */
    private String minorVersionDetails;

    /** Paths to processes associated with this application. */
    private Collection<String> processPaths;

    /** Date this application instance was last seen. */
    private Date lastSeenTime;

    /** Source of the data. */
    private Short source;

    /** Architecture. */
    private String architecture;

    /** The architecture of this application instance.
     *
     * @return The architecture of this application instance
     */
    @AffectsEquals @AffectsHashCode
    public String getArchitecture() {
        return architecture;
    }

    /** Set the architecture used by this application instance.
     *
     * @param architecture The architecture
     */
    public void setArchitecture(final String architecture) {
        this.architecture = architecture;
    }

    /** @return Node identifier */
    public Integer getNodeId() {
        return nodeId;
    }

    /** @param val Node identifier */
    public void setNodeId(final Integer val) {
        this.nodeId = val;
    }

    /** @return Application identifier */
    public Integer getDesktopApplicationId() {
        return desktopApplicationId;
    }

    /** @param val Application identifier */
    public void setDesktopApplicationId(final Integer val) {
        this.desktopApplicationId = val;
    }

    /** Get application instance source.
     *
     * @return Source
     */
    @AffectsEquals @AffectsHashCode
    public Short getSource() {
        return source;
    }

    /** Set application instance source.
     *
     * @param source The source
     */
    public void setSource(final Short source) {
        this.source = source;
    }

    /** @return Date application was last seen */
    @AffectsEquals @AffectsHashCode
    public Date getLastSeenTime() {
        return lastSeenTime;
    }

    /** @param lastSeen Date application was last seen */
    public void setLastSeenTime(final Date lastSeen) {
        this.lastSeenTime = lastSeen;
    }

    /** Paths to processes associated with this application.
     *
     * @return the processPaths
     */
    @AffectsEquals @AffectsHashCode
    public Collection<String> getProcessPaths() {
        return processPaths;
    }

    /** Set paths to processes associated with this application.
     *
     * @param val Collection of String process paths
     */
    public void setProcessPaths(final Collection<String> val) {
        this.processPaths = val;
    }

    /** @return Node the application is installed on */
    @AffectsEquals @AffectsHashCode
    public Node getNode() {
        return node;
    }

    /** @param node Node the application is installed on */
    public void setNode(final Node node) {
        this.node = node;
        // nodeId follows the node, and a null node clears it. A later setNodeId() call can make
        // them disagree.
        setNodeId((node != null ? node.getId() : null));
    }

    /** @return Application being installed */
    @AffectsEquals @AffectsHashCode
    public DesktopApplication getDesktopApplication() {
        return desktopApplication;
    }

    /** @param desktopApplication Application being installed */
    public void setDesktopApplication(final DesktopApplication desktopApplication) {
        this.desktopApplication = desktopApplication;
        // The id is cast to Integer. A null application clears desktopApplicationId.
        setDesktopApplicationId((desktopApplication != null ? (Integer) desktopApplication.getId() : null));
    }

    /** @return Date application was installed */
    @AffectsEquals @AffectsHashCode
    public Date getInstallDate() {
        return installDate;
    }

    /** @param installDate Date application was installed */
    public void setInstallDate(final Date installDate) {
        this.installDate = installDate;
    }

    /** @return the size of the application.
     */
    @AffectsEquals @AffectsHashCode
    public Integer getSize() {
        return size;
    }

    /** Set the application size.
     *
     * @param val Size of application
     */
    public void setSize(final Integer val) {
        this.size = val;
    }

    /** @return Number of Services this application requires */
    @AffectsEquals @AffectsHashCode
    public Short getNumberServicesRequired() {
        return numberServicesRequired;
    }

    /** @param numberServicesRequired Number of Services this application requires */
    public void setNumberServicesRequired(final Short numberServicesRequired) {
        this.numberServicesRequired = numberServicesRequired;
    }

    /** @return Number of Services app provides */
    @AffectsEquals @AffectsHashCode
    public Short getNumberServicesProvided() {
        return numberServicesProvided;
    }

    /** @param numberServicesProvided Number of Services app provides */
    public void setNumberServicesProvided(final Short numberServicesProvided) {
        this.numberServicesProvided = numberServicesProvided;
    }

    /** @return Number of Drivers app provides */
    @AffectsEquals @AffectsHashCode
    public Short getNumberDriversProvided() {
        return numberDriversProvided;
    }

    /** @param numberDriversProvided Number of Drivers app provides */
    public void setNumberDriversProvided(final Short numberDriversProvided) {
        this.numberDriversProvided = numberDriversProvided;
    }

    /** @return hash code */
    @Override
    public int hashCode() {
        // The hash is built from the getters marked @AffectsHashCode. nodeId and
        // desktopApplicationId are not marked, so only node and desktopApplication count. Changing
        // a marked field while the object sits in a hash set loses it there.
        return ObjectUtil.hashCodeViaAnnotations(this);
    }

    /** @param obj object to compare
     * @return true if equal
     */
    @Override
    public boolean equals(final Object obj) {
        // Compares the getters marked @AffectsEquals. Keep each getter's two annotations paired so
        // equal objects hash alike.
        return ObjectUtil.equalsViaAnnotations(this, obj);
    }

    /** Provide a string representation of this object.
     *
     * @return Values of this object
     */
    @Override
    public String toString() {
        // Never throws. A failure returns the exception message, which may be null.
        try {
            return ObjectUtil.toString(this);
        } catch (Exception e) {
            return e.getLocalizedMessage();
        }
    }

    /**
     * Create a "deep clone" of this object.
     * @return A new object that's data matches this one.
     */
    @Override
    protected DesktopApplicationInstance clone() {
        // Builds a fresh instance and copies into it rather than calling super.clone(), so mutable
        // members are new objects.
        DesktopApplicationInstance newAppInstance = new DesktopApplicationInstance();
        copy(this, newAppInstance);

        return newAppInstance;
    }

    /**
     * Sets all of the object values.
     * @param src The original object.
     * @param dest The object to set values on.
     */
    @Override
    public void copy(DesktopApplicationInstance src, DesktopApplicationInstance dest) {

        // Node and application are rebuilt as DefaultNode and DefaultDesktopApplication whatever
        // the source type, and their setters also fill in the ids. A null source value leaves
        // dest's field unchanged.
        if (src.getNode() != null) {
            dest.setNode(new DefaultNode(src.getNode()));
        }

        if (src.getDesktopApplication() != null) {
            dest.setDesktopApplication(new DefaultDesktopApplication(src.getDesktopApplication()));
        }

        if (src.getInstallDate() != null) {
            // Date is mutable, so a new instance keeps the two objects independent.
            dest.setInstallDate(new Date(src.getInstallDate().getTime()));
        }

        // Short, Integer and String are immutable and can be shared.
        dest.setNumberDriversProvided(src.getNumberDriversProvided());
        dest.setNumberServicesProvided(src.getNumberServicesProvided());
        dest.setNumberServicesRequired(src.getNumberServicesRequired());
        dest.setMinorVersionDetails(src.getMinorVersionDetails());
        dest.setSize(src.getSize());

        // A new ArrayList keeps the lists independent, while the strings are shared. A null source
        // leaves dest's paths unchanged.
        if (src.getProcessPaths() != null) {
            dest.setProcessPaths(new ArrayList<String>(src.getProcessPaths()));
        }

        // Unlike the fields above, a null lastSeenTime is copied as null and clears dest's value.
        dest.setLastSeenTime(src.getLastSeenTime() != null ? new Date(src.getLastSeenTime().getTime()) : null);
        dest.setSource(src.getSource());
        dest.setArchitecture(src.getArchitecture());
    }

    /** @return Minor version details (if any) that make this application instance unique. */
    @AffectsEquals @AffectsHashCode
    public String getMinorVersionDetails() {
        return minorVersionDetails;
    }

    /** @param minorVersionDetails Minor version details (if any) that make this application instance unique */
    public void setMinorVersionDetails(final String minorVersionDetails) {
        this.minorVersionDetails = minorVersionDetails;
    }
}
