/*
 * Holds remediation settings for XML binding: allowed IP ranges, a user message, a redirection
 * URL, and flags for the message popup and automatic redirection. Three transient runtime flags,
 * for quarantine, message shown and web page shown, sit next to these settings. The copy
 * constructor, and clone through it, copy only the settings, and equals and hashCode compare only
 * the settings, so the runtime flags start false on every copy and never affect equality. The IP
 * range list is copied into a new ArrayList, while the range objects, URL and message are shared
 * with the source.
 */
package com.bellator.identity.common.data;

import com.bellator.common.jaxb.adapters.UrlAdapter;
import com.bellator.common.net.IpRange;
import com.bellator.common.net.jaxb.adapters.IpRangeAdapter;
import com.bellator.common.util.ObjectUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlType(
        name = "RemediationHealthCheckComponentType"
)
public class DefaultRemediationHealthCheckComponent implements RemediationHealthCheckComponent {
    /**
     * This may be null; equals and hashCode both handle null.
     */
    private Collection<IpRange> allowableIpAddresses;
    private String userMessage;
    private URL redirectionUrl;
    private boolean autoUrlRedirect;
    private boolean popUpUserMessage;
    /**
     * These transient flags record runtime progress and are left out of copying, equality and
     * hashing.
     */
    private transient boolean quarantined;
    private transient boolean userMessageShown;
    private transient boolean webPageShown;

    public DefaultRemediationHealthCheckComponent() {
    }

    public DefaultRemediationHealthCheckComponent(RemediationHealthCheckComponent rhcComp) {
        // A new list means that adding or removing ranges on one object does not affect the other.
        // A null list stays null, and a null argument throws NullPointerException.
        this.setAllowableIpAddresses(rhcComp.getAllowableIpAddresses() != null?new ArrayList(rhcComp.getAllowableIpAddresses()):null);
        this.setRedirectionUrl(rhcComp.getRedirectionUrl());
        this.setUserMessage(rhcComp.getUserMessage());
        this.setUserMessagePopupEnabled(rhcComp.isUserMessagePopupEnabled());
        this.setAutomaticUrlRedirectionEnabled(rhcComp.isAutomaticUrlRedirectionEnabled());
    }

    public Object clone() {
        // A clone gets the configured settings with all three runtime flags false.
        return new DefaultRemediationHealthCheckComponent(this);
    }

    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(!(obj instanceof RemediationHealthCheckComponent)) {
            return false;
        } else {
            // When both collections are Lists, List.equals makes order matter, so the same ranges
            // in a different order are unequal. URL equality follows java.net.URL.equals, which
            // may resolve host names.
            return ObjectUtil.equals(this.getAllowableIpAddresses(), ((RemediationHealthCheckComponent)obj).getAllowableIpAddresses()) && ObjectUtil.equals(this.getUserMessage(), ((RemediationHealthCheckComponent)obj).getUserMessage()) && ObjectUtil.equals(this.getRedirectionUrl(), ((RemediationHealthCheckComponent)obj).getRedirectionUrl()) && this.isAutomaticUrlRedirectionEnabled() == ((RemediationHealthCheckComponent)obj).isAutomaticUrlRedirectionEnabled() && this.isUserMessagePopupEnabled() == ((RemediationHealthCheckComponent)obj).isUserMessagePopupEnabled();
        }
    }

    /**
     * The XML form is an allowableIpAddresses element holding one allowableIpAddress element per
     * range, each converted by IpRangeAdapter.
     */
    @XmlElementWrapper(
            name = "allowableIpAddresses"
    )
    @XmlElement(
            name = "allowableIpAddress"
    )
    @XmlJavaTypeAdapter(IpRangeAdapter.class)
    public Collection<IpRange> getAllowableIpAddresses() {
        return this.allowableIpAddresses;
    }

    public URL getRedirectionUrl() {
        return this.redirectionUrl;
    }

    public String getUserMessage() {
        return this.userMessage;
    }

    public int hashCode() {
        // Each boolean contributes one of two distinct constants, so both true and false change
        // the hash; null fields contribute 0.
        return 0x6ed1a1 ^ (this.getAllowableIpAddresses() != null?this.getAllowableIpAddresses().hashCode():0) ^ (this.getUserMessage() != null?this.getUserMessage().hashCode():0) ^ (this.getRedirectionUrl() != null?this.getRedirectionUrl().hashCode():0) ^ (this.isAutomaticUrlRedirectionEnabled()?912344:612351) ^ (this.isUserMessagePopupEnabled()?292626:86235);
    }

    public boolean isAutomaticUrlRedirectionEnabled() {
        return this.autoUrlRedirect;
    }

    public boolean isUserMessagePopupEnabled() {
        return this.popUpUserMessage;
    }

    public void setAllowableIpAddresses(Collection<IpRange> allowableIpAddresses) {
        this.allowableIpAddresses = allowableIpAddresses;
    }

    public void setAutomaticUrlRedirectionEnabled(boolean autoUrlRedirect) {
        this.autoUrlRedirect = autoUrlRedirect;
    }

    /**
     * The adapter converts the URL to and from its XML form.
     */
    @XmlJavaTypeAdapter(UrlAdapter.class)
    public void setRedirectionUrl(URL url) {
        this.redirectionUrl = url;
    }

    public void setUserMessage(String userMessage) {
        this.userMessage = userMessage;
    }

    public void setUserMessagePopupEnabled(boolean userMsgPopupEnabled) {
        this.popUpUserMessage = userMsgPopupEnabled;
    }

    public String toString() {
        // The automatic-redirect flag is printed under the label "redirect popup", and the runtime
        // flags are not printed.
        return "DefaultRemediationHealthCheckComponent: user message = " + this.getUserMessage() + ", user popup = " + this.isUserMessagePopupEnabled() + ", redirect URL = " + this.getRedirectionUrl() + ", redirect popup = " + this.isAutomaticUrlRedirectionEnabled() + ", quarantine ips = " + this.getAllowableIpAddresses();
    }

    /**
     * These accessors only read and write the transient runtime flags; nothing else in this class
     * reads them.
     */
    public boolean isQuarantined() {
        return this.quarantined;
    }

    public void setQuarantined(boolean quarantined) {
        this.quarantined = quarantined;
    }

    public boolean isWebPageShown() {
        return this.webPageShown;
    }

    public void setWebPageShown(boolean webPageShown) {
        this.webPageShown = webPageShown;
    }

    public boolean isUserMessageShown() {
        return this.userMessageShown;
    }

    public void setUserMessageShown(boolean userMessageShown) {
        this.userMessageShown = userMessageShown;
    }
}
