/*
 * Holds an appliance status snapshot whose component statuses live in a map keyed by each
 * component's own name, so the set of components is open rather than fixed at ten fields. Statuses
 * enter through addComponentStatus, which the ten-argument constructor, the V1-converting
 * constructor and setComponentStatuses all route through. The named getters read the map back by
 * fixed display-name keys. The V1 constructor copies an ApplianceStatus, naming each non-null
 * component with the matching constant and turning the enum general status into text. equals and
 * hashCode cover the overall status, the component container, the flag and the three strings, and
 * the class marshals to XML as ApplianceStatusTypeV2.
 */
package com.bellator.identity.common.data;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.annotations.DiagnosticAttributes;
import com.bellator.identity.common.data.jaxb.adapters.ApplianceComponentStatusV2Adapter;

import java.io.Serializable;
import java.util.HashMap;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(name = "ApplianceStatusTypeV2")
public class DefaultApplianceStatusV2 extends LoggingObject implements ApplianceStatusV2, Serializable {
    /**
     * Fixed so that serialized forms stay readable across compatible changes to the class's fields
     * and methods.
     */
    private static final long serialVersionUID = 3073099905086426437L;

    /**
     * These texts serve as both labels and map keys. The V1 constructor stores each component
     * under one of them, and the matching getter looks it up by the same one. A status added under
     * any other name is kept and listed by getComponentStatuses, but no named getter returns it.
     */
    private static final String SYSTEM_MODULES_NAME = "System Modules";
    private static final String SYSTEM_IDENTITY_NAME = "System Identity";
    private static final String GRD_FILES_NAME = "Cert Files";
    private static final String IDENTITY_CAPTURE_NAME = "Identity Capture";
    private static final String SERVICES_NAME = "Services";
    private static final String BRIDGE_NAME = "Interfaces";
    private static final String POLICY_NAME = "Policy";
    private static final String HARD_DRIVES_NAME = "Hard Drives";
    private static final String HIGH_AVAILABILITY_NAME = "High Availability";
    private static final String SOFTWARE_UPGRADE_NAME = "Software Upgrade";
    private static final String PASSWORD_NAME = "Password";

    /**
     * Kept as plain text rather than the V1 enum. It defaults to "None" and is filled from the
     * enum's string form when converting.
     */
    private String generalStatus = "None";

    /**
     * Kept outside the map, so it is not part of getComponentStatuses, and equals and hashCode
     * leave it out as well.
     */
    private ApplianceComponentStatusV2 highAvailabilityStatus = new DefaultApplianceComponentStatusV2();
    /**
     * Final so the same map lives as long as the object; setComponentStatuses clears and refills
     * it instead of replacing it.
     */
    private final HashMap<String, ApplianceComponentStatusV2> componentStatuses = new HashMap<String, ApplianceComponentStatusV2>();

    private boolean highAvailabilityEnabled = false;
    private String inline = null;
    private String mode = null;
    private String state = null;

    /**
     * Each argument must be non-null, since addComponentStatus reads its name to key the map. A
     * status's own name, not its parameter position, decides where it lands. For example, if
     * bridgeStatus and policyStatus were both named Policy, only policyStatus would remain,
     * because it is added later.
     */
    public DefaultApplianceStatusV2(ApplianceComponentStatusV2 softwareUpgradeStatus, ApplianceComponentStatusV2 passwordStatus,
                                    ApplianceComponentStatusV2 bridgeStatus, ApplianceComponentStatusV2 grdFileStatus,
                                    ApplianceComponentStatusV2 hardDriveStatus, ApplianceComponentStatusV2 identityCaptureStatus,
                                    ApplianceComponentStatusV2 policyStatus, ApplianceComponentStatusV2 servicesStaus,
                                    ApplianceComponentStatusV2 systemIdentityStatus,
                                    ApplianceComponentStatusV2 systemModuleStatus) {
        super();
        addComponentStatus(softwareUpgradeStatus);
        addComponentStatus(passwordStatus);
        addComponentStatus(bridgeStatus);
        addComponentStatus(grdFileStatus);
        addComponentStatus(hardDriveStatus);
        addComponentStatus(identityCaptureStatus);
        addComponentStatus(policyStatus);
        addComponentStatus(servicesStaus);
        addComponentStatus(systemIdentityStatus);
        addComponentStatus(systemModuleStatus);
    }

    /**
     * Leaves an empty map, a "None" general status and an empty high-availability object; JAXB
     * uses this form before applying setters.
     */
    public DefaultApplianceStatusV2() {
    }

    /**
     * statusV1 must be non-null, because it is dereferenced at once. Null V1 components are
     * skipped, so the matching V2 getter returns null for them. Each non-null component is wrapped
     * together with the constant for its component, which is the same key its V2 getter later
     * looks up.
     */
    public DefaultApplianceStatusV2(ApplianceStatus statusV1) {
        if (statusV1.getSoftwareUpgradeStatus() != null) {
            addComponentStatus(new DefaultApplianceComponentStatusV2(statusV1.getSoftwareUpgradeStatus(), SOFTWARE_UPGRADE_NAME));
        }
        if (statusV1.getPasswordStatus() != null) {
            addComponentStatus(new DefaultApplianceComponentStatusV2(statusV1.getPasswordStatus(), PASSWORD_NAME));
        }
        if (statusV1.getBridgeStatus() != null) {
            addComponentStatus(new DefaultApplianceComponentStatusV2(statusV1.getBridgeStatus(), BRIDGE_NAME));
        }
        if (statusV1.getGrdFileStatus() != null) {
            addComponentStatus(new DefaultApplianceComponentStatusV2(statusV1.getGrdFileStatus(), GRD_FILES_NAME));
        }
        if (statusV1.getHardDriveStatus() != null) {
            addComponentStatus(new DefaultApplianceComponentStatusV2(statusV1.getHardDriveStatus(), HARD_DRIVES_NAME));
        }
        if (statusV1.getIdentityCaptureStatus() != null) {
            addComponentStatus(new DefaultApplianceComponentStatusV2(statusV1.getIdentityCaptureStatus(), IDENTITY_CAPTURE_NAME));
        }
        if (statusV1.getPolicyStatus() != null) {
            addComponentStatus(new DefaultApplianceComponentStatusV2(statusV1.getPolicyStatus(), POLICY_NAME));
        }
        if (statusV1.getServicesStaus() != null) {
            addComponentStatus(new DefaultApplianceComponentStatusV2(statusV1.getServicesStaus(), SERVICES_NAME));
        }
        if (statusV1.getSystemIdentityStatus() != null) {
            addComponentStatus(new DefaultApplianceComponentStatusV2(statusV1.getSystemIdentityStatus(), SYSTEM_IDENTITY_NAME));
        }
        if (statusV1.getSystemModuleStatus() != null) {
            addComponentStatus(new DefaultApplianceComponentStatusV2(statusV1.getSystemModuleStatus(), SYSTEM_MODULES_NAME));
        }

        // Requires a non-null V1 general status, since toString is called on it directly.
        generalStatus = statusV1.getGeneralStatus().toString();

        // Converted without a null check, unlike the ten components above, and named with the
        // high-availability constant even though it is stored in its own field rather than the
        // map.
        highAvailabilityStatus = new DefaultApplianceComponentStatusV2(statusV1.getHighAvailabilityStatus(), HIGH_AVAILABILITY_NAME);
        highAvailabilityEnabled = statusV1.getHighAvailabilityEnabled();
        inline = statusV1.getInline();
        mode = statusV1.getMode();
        state = statusV1.getState();
    }

    @Override
    public ApplianceComponentStatusV2 getSoftwareUpgradeStatus() {
        // Returns null when no status with exactly this name was added; keys are Strings, so
        // matching is case-sensitive.
        return componentStatuses.get(SOFTWARE_UPGRADE_NAME);
    }

    @Override
    public ApplianceComponentStatusV2 getPasswordStatus() {
        return componentStatuses.get(PASSWORD_NAME);
    }

    @Override
    public ApplianceComponentStatusV2 getBridgeStatus() {
        return componentStatuses.get(BRIDGE_NAME);
    }

    @Override
    public ApplianceComponentStatusV2 getHardDriveStatus() {
        return componentStatuses.get(HARD_DRIVES_NAME);
    }

    @Override
    public ApplianceComponentStatusV2 getIdentityCaptureStatus() {
        return componentStatuses.get(IDENTITY_CAPTURE_NAME);
    }

    @Override
    public ApplianceComponentStatusV2 getPolicyStatus() {
        return componentStatuses.get(POLICY_NAME);
    }

    @Override
    public ApplianceComponentStatusV2 getServicesStaus() {
        return componentStatuses.get(SERVICES_NAME);
    }

    @Override
    public ApplianceComponentStatusV2 getSystemIdentityStatus() {
        return componentStatuses.get(SYSTEM_IDENTITY_NAME);
    }

    @Override
    public ApplianceComponentStatusV2 getSystemModuleStatus() {
        return componentStatuses.get(SYSTEM_MODULES_NAME);
    }

    @Override
    public ApplianceComponentStatusV2 getGrdFileStatus() {
        return componentStatuses.get(GRD_FILES_NAME);
    }

    @Override
    public String getGeneralStatus() {
        return generalStatus;
    }

    public void setGeneralStatus(String generalStatus) {
        this.generalStatus = generalStatus;
    }

    @Override
    @XmlJavaTypeAdapter(ApplianceComponentStatusV2Adapter.class)
    public ApplianceComponentStatusV2 getHighAvailabilityStatus() {
        return highAvailabilityStatus;
    }

    @DiagnosticAttributes(name = DefaultApplianceStatusV2.HIGH_AVAILABILITY_NAME)
    public void setHighAvailabilityStatus(ApplianceComponentStatusV2 highAvailabilityStatus) {
        this.highAvailabilityStatus = highAvailabilityStatus;
    }

    @Override
    public boolean getHighAvailabilityEnabled() {
        return highAvailabilityEnabled;
    }

    @Override
    public void setHighAvailabilityEnabled(boolean highAvailabilityEnabled) {
        this.highAvailabilityEnabled = highAvailabilityEnabled;
    }

    @Override
    public String getInline() {
        return inline;
    }

    @Override
    public void setInline(String inline) {
        this.inline = inline;
    }

    @Override
    public String getMode() {
        return mode;
    }

    @Override
    public void setMode(String mode) {
        this.mode = mode;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public void setState(String stateless) {
        this.state = stateless;
    }

    /**
     * Keys by componentStatus.getName(), so a second status with the same name replaces the first.
     * HashMap accepts a null key, so a status whose name is null is stored once under that key.
     */
    @Override
    public void addComponentStatus(ApplianceComponentStatusV2 componentStatus) {
        this.componentStatuses.put(componentStatus.getName(), componentStatus);
    }

    /**
     * Builds a new container from the map's values on every call. HashMap gives no insertion
     * order, so the listing order is not the order in which statuses were added.
     */
    @Override
    public ApplianceComponentStatusV2Container getComponentStatuses() {
        return new ApplianceComponentStatusV2Container(componentStatuses.values());
    }

    /**
     * Clears first, so afterwards the map holds exactly the container's statuses, deduplicated by
     * name with the last one winning.
     */
    @Override
    public void setComponentStatuses(ApplianceComponentStatusV2Container applianceComponentStatuses) {
        componentStatuses.clear();
        for (ApplianceComponentStatusV2 applianceComponentStatus : applianceComponentStatuses.getApplianceComponentStatusV2Collection()) {
            addComponentStatus(applianceComponentStatus);
        }
    }

    /**
     * Accepts any ApplianceStatusV2, not only this class, and compares through getters.
     * highAvailabilityStatus is left out, so two snapshots that differ only there are equal.
     * Component equality rests on the equals of the containers built fresh from each side.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        } else if (!(obj instanceof ApplianceStatusV2)) {
            return false;
        }

        ApplianceStatusV2 othStatus = (ApplianceStatusV2) obj;

        return ObjectUtil.equals(this.getGeneralStatus(), othStatus.getGeneralStatus()) &&
                ObjectUtil.equals(this.getComponentStatuses(), othStatus.getComponentStatuses()) &&
                this.getHighAvailabilityEnabled() == othStatus.getHighAvailabilityEnabled() &&
                ObjectUtil.equals(this.getInline(), othStatus.getInline()) &&
                ObjectUtil.equals(this.getMode(), othStatus.getMode()) &&
                ObjectUtil.equals(this.getState(), othStatus.getState());
    }

    /**
     * XORs the class hash times 31 with the hashes of the same values equals compares. A true flag
     * contributes the fixed constant 292929239, so two snapshots differing only in
     * highAvailabilityEnabled have hashes that differ by an XOR with that constant.
     */
    @Override
    public int hashCode() {
        return (this.getClass().hashCode() * 31) ^
                (getGeneralStatus() != null ? getGeneralStatus().hashCode() : 0) ^
                (getComponentStatuses() != null ? getComponentStatuses().hashCode() : 0) ^
                (getHighAvailabilityEnabled() ? 292929239 : 0) ^
                (getInline() != null ? getInline().hashCode() : 0) ^
                (getMode() != null ? getMode().hashCode() : 0) ^
                (getState() != null ? getState().hashCode() : 0);
    }

    /**
     * Prints only the simple class name and the component container, leaving out the general
     * status, the flag and the strings.
     */
    @Override
    public String toString() {
        return this.getClass().getSimpleName() + ", component status: " + getComponentStatuses();
    }
}
