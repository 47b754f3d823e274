/*
 * Builds the text of iptables rule sets for a policy enforcer from a descriptor, a template and
 * id-keyed lookup maps injected through setters. generatePolicy records the descriptor's
 * health-check flag, replaces the protocol token with accept and drop rules for each protocol,
 * sorts the policies by rule order and replaces the policy token with the text a subclass returns
 * from generateRules. Subclasses build each policy rule from shared helpers: a prefix naming
 * chain, identity, protocol, ports, time window and rule id, plus an audit jump target with
 * logging options. Chain names, tokens and maps must be set before generating, and
 * createInverseRules may first prepend mirrored TCP policies.
 */
package com.bellator.identity.common.backend.util;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.CollectionUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.backend.dao.SystemConfigurationDao;
import com.bellator.identity.common.backend.service.PolicyEnforcerServiceException;
import com.bellator.identity.common.data.DefaultSimplePolicy;
import com.bellator.identity.common.data.DefaultSimpleTimeWindow;
import com.bellator.identity.common.data.DefaultTimeWindow;
import com.bellator.identity.common.data.IcmpTypeCode;
import com.bellator.identity.common.data.PortRange;
import com.bellator.identity.common.data.SimpleApplication;
import com.bellator.identity.common.data.SimpleEnforcedProtocol;
import com.bellator.identity.common.data.SimplePolicy;
import com.bellator.identity.common.data.SimplePolicyEnforcerDescriptor;
import com.bellator.identity.common.data.SimpleServiceLevel;
import com.bellator.identity.common.data.SimpleTimeWindow;
import com.bellator.identity.common.data.TimeUnit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Generates the IPTables rules for the policy enforcer. Any IPtables version
 * specific implementation needs to subclass this class.
 */
public abstract class IPTablesUtil extends LoggingObject {

    /**
     * The tokens are searched with String.replace, which rejects a null target, so protocolL3Token
     * and iptablesPolicyToken must be set before generatePolicy runs; chain names are appended to
     * StringBuffers as they are, so an unset one prints as "null".
     */
    protected String iptablesInChain;
    protected String iptablesOutChain;
    protected String iptablesPolicyToken;
    protected String iptablesReversePolicyToken;
    protected String iptablesAppsToken;
    protected String iptablesChainAudit;
    protected String protocolL3Token;
    protected String protocolL3InboundChain;
    protected String protocolL3OutboundChain;
    protected String iptablesChainApplication;
    
    /**
     * Lookup maps keyed by the ids stored on policies: applicationMap by application id,
     * timeWindowMap by time window id, serviceLevelMap by service level id. The setters keep the
     * given map references, so the maps are read as they stand at generation time.
     */
    protected Map policyNodeMap;
    protected Map domainMemberMap;
    protected Map applicationMap;
    protected Map timeWindowMap;
    protected Map serviceLevelMap;
    /**
     * Refreshed from the descriptor on every generatePolicy call, so while generateRules runs it
     * holds the value of the call in progress.
     */
    protected boolean checkHealth;
    
    /**
     * Only exposed through its accessor pair; createInverseRules does not consult it, so the
     * caller decides whether to invoke it.
     */
    private boolean generateInverseRules;
    
    /**
     * Fallback source of the time zone in resolveTimeWindowMatches when a window names none.
     */
    private SystemConfigurationDao systemConfigurationDao;
    
    public IPTablesUtil() {
        super();
    }
    
    public boolean isGenerateInverseRules() {
        return generateInverseRules;
    }

    public void setGenerateInverseRules(boolean generateInverseRules) {
        this.generateInverseRules = generateInverseRules;
    }
    
    public String getIptablesReversePolicyToken() {
        return iptablesReversePolicyToken;
    }
    
    /**
     * Replaces the descriptor's policy list with a new list holding the inverse copies first and
     * the originals after them; the old list object is not modified. generatePolicy later sorts
     * with the stable Collections.sort, so an inverse copy that ties its original on rule order
     * stays ahead of it.
     */
    protected void createInverseRules(SimplePolicyEnforcerDescriptor descriptor) {
        List<SimplePolicy> currentPolicies = descriptor.getPolicies();
        List<SimplePolicy> inversePolicies = generateInverseRules(currentPolicies);
        List<SimplePolicy> newPolicies = new ArrayList<SimplePolicy>(currentPolicies.size() + inversePolicies.size());
        newPolicies.addAll(inversePolicies);
        newPolicies.addAll(currentPolicies);
        
        descriptor.setPolicies(newPolicies);
    }
    
    /**
     * Returns a mirrored copy for each policy whose destination application is found, uses
     * protocol 6 (TCP) with a port range narrower than 0-65535, and has direction 0; other
     * policies yield nothing, so the result may be empty. Example: source A to destination B on an
     * application with ports 80:80 gives a copy from B to A whose source application is that
     * port-80 application and whose destination application is the original source application.
     */
    protected List<SimplePolicy> generateInverseRules(List<SimplePolicy> policies) {
        List<SimplePolicy> inverseRules = new ArrayList<SimplePolicy>(policies.size());
        for (SimplePolicy policy : policies) {
            
            // An id with no entry in applicationMap skips the policy instead of failing.
            SimpleApplication app = (SimpleApplication) applicationMap.get(policy.getApplicationId());
            if (app != null && app.getProtocolId() == 6 && app.getPortRange() != null
                    && (app.getPortRange().getMin() != 0 || app.getPortRange().getMax() != 65535)
                    && policy.getDirection() == 0) {
                // Generate inverse rule
                SimplePolicy inversePolicy = new DefaultSimplePolicy(policy);
                // Each negation flag moves with the id it qualifies, so a negated destination
                // becomes a negated source and a negated application becomes a negated source
                // application.
                inversePolicy.setSourceId(policy.getDestinationId());
                inversePolicy.setNotSource(policy.isNotDestination());
                inversePolicy.setDestinationId(policy.getSourceId());
                inversePolicy.setNotDestination(policy.isNotSource());
                inversePolicy.setSourceApplicationId(policy.getApplicationId());
                inversePolicy.setNotSourceApplication(policy.isNotApplication());
                inversePolicy.setApplicationId(policy.getSourceApplicationId());
                inversePolicy.setNotApplication(policy.isNotSourceApplication());
                // Only the copy is marked transient; the original policy object is not changed.
                inversePolicy.setTransient(true);
                inverseRules.add(inversePolicy);
            }
        }
        
        return inverseRules;
    }

    public void setIptablesReversePolicyToken(String iptablesReversePolicyToken) {
        this.iptablesReversePolicyToken = iptablesReversePolicyToken;
    }

    /**
     * Generate the complete policy by replacing the protocol token in the
     * IPtables template with the protocol rules and the policy token with the
     * rules generated from the descriptor's policies.
     * 
     * @param descriptor
     *            the policy enforcer descriptor
     * @param policyTemplate
     *            the IPtables policy template
     * @return The complete policy generated
     * @throws ServiceException
     *             if this operation fails for any reason
     */
    public String generatePolicy(SimplePolicyEnforcerDescriptor descriptor, String policyTemplate) throws ServiceException {
        // Set first so subclass code run from generateRules below sees this descriptor's value.
        this.checkHealth = descriptor.isCheckHealth();
        // The Protocol-based access control rules
        policyTemplate = policyTemplate.replace(protocolL3Token, generateTrustedNetworkProtocolRules(descriptor
                .getAcceptProtocols(), descriptor.getDropProtocols()));
        
        // Policies come straight from the descriptor, so any inverse copies from
        // createInverseRules must already be in it; sorting works in place and reorders the
        // descriptor's own list.
        List<SimplePolicy> allPolicies = descriptor.getPolicies();
        sortPolicyList(allPolicies);
        // String.replace substitutes every literal occurrence of the token; a template lacking it
        // comes back without these rules, though they are still generated.
        policyTemplate = policyTemplate.replace(iptablesPolicyToken, generateRules(allPolicies));
        if (isDebugEnabled()) {
            debug("generatePolicy: Replaced " + this.iptablesPolicyToken + " token in policy template");
        }
        
        return policyTemplate;
    }
    
    /**
     * Sort the policies in the list on the basis of rule order
     * 
     * @param policies
     */
    protected void sortPolicyList(List<SimplePolicy> policies) {
        // Ascending by rule order using comparisons rather than subtraction, so large values
        // cannot overflow; equal orders keep their relative position because Collections.sort is
        // stable.
        Collections.sort(policies, new Comparator<SimplePolicy>() {
            public int compare(SimplePolicy o1, SimplePolicy o2) {
                if (o1.getRuleOrder() > o2.getRuleOrder()) {
                    return 1;
                } else if (o1.getRuleOrder() < o2.getRuleOrder()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
    }

    /**
     * Generate the IPTables rules for a given allowed protocol.
     * 
     * @param allowedProtocol
     *            the allowed protocol
     * @return the inbound and outbound rules
     */
    protected List generateAllowedProtocolRules(SimpleEnforcedProtocol allowedProtocol) {
        // Produces exactly two rules, inbound on protocolL3InboundChain with --direction 0 and
        // outbound on protocolL3OutboundChain with --direction 1, both jumping to the audit chain
        // with --accept 1. Example: protocol id 50 with logging on gives "-A <inbound chain> -p 50
        // -j <audit chain> --accept 1 --logconn 1 --direction 0".
        List rules = new ArrayList();
        
        StringBuffer inboundBuffer = new StringBuffer();
        inboundBuffer.append("-A ");
        inboundBuffer.append(protocolL3InboundChain);
        inboundBuffer.append(" -p ");
        inboundBuffer.append(allowedProtocol.getId());
        inboundBuffer.append(" -j ");
        inboundBuffer.append(iptablesChainAudit);
        inboundBuffer.append(" --accept 1");
        inboundBuffer.append(" --logconn ");
        inboundBuffer.append(allowedProtocol.isLoggingOn() ? "1" : "0");
        inboundBuffer.append(" --direction 0");
        if (isDebugEnabled()) {
            debug("Allowed protocol inbound iptables rule is: " + inboundBuffer.toString());
        }
        rules.add(inboundBuffer.toString());
        
        StringBuffer outboundBuffer = new StringBuffer();
        outboundBuffer.append("-A ");
        outboundBuffer.append(protocolL3OutboundChain);
        outboundBuffer.append(" -p ");
        outboundBuffer.append(allowedProtocol.getId());
        outboundBuffer.append(" -j ");
        outboundBuffer.append(iptablesChainAudit);
        outboundBuffer.append(" --accept 1");
        outboundBuffer.append(" --logconn ");
        outboundBuffer.append(allowedProtocol.isLoggingOn() ? "1" : "0");
        outboundBuffer.append(" --direction 1");
        if (isDebugEnabled()) {
            debug("Allowed protocol outbound iptables rule is: " + outboundBuffer.toString());
        }
        rules.add(outboundBuffer.toString());
        
        return rules;
    }

    /**
     * Generate the IPTables rules for a given dropped protocol.
     * 
     * @param dropProtocol
     *            the dropped protocol
     * @return the inbound and outbound rules
     */
    protected List generateDropProtocolRules(SimpleEnforcedProtocol dropProtocol) {
        // Same two-rule shape as generateAllowedProtocolRules except for --accept 0; --logconn
        // still follows the protocol's logging flag, so a dropped protocol can be logged or not.
        List rules = new ArrayList();
        
        StringBuffer inboundBuffer = new StringBuffer();
        inboundBuffer.append("-A ");
        inboundBuffer.append(protocolL3InboundChain);
        inboundBuffer.append(" -p ");
        inboundBuffer.append(dropProtocol.getId());
        inboundBuffer.append(" -j ");
        inboundBuffer.append(iptablesChainAudit);
        inboundBuffer.append(" --accept 0");
        inboundBuffer.append(" --logconn ");
        inboundBuffer.append(dropProtocol.isLoggingOn() ? "1" : "0");
        inboundBuffer.append(" --direction 0");
        if (isDebugEnabled()) {
            debug("DropAndDoNotLog protocol inbound iptables rule is: " + inboundBuffer.toString());
        }
        rules.add(inboundBuffer.toString());
        
        StringBuffer outboundBuffer = new StringBuffer();
        outboundBuffer.append("-A ");
        outboundBuffer.append(protocolL3OutboundChain);
        outboundBuffer.append(" -p ");
        outboundBuffer.append(dropProtocol.getId());
        outboundBuffer.append(" -j ");
        outboundBuffer.append(iptablesChainAudit);
        outboundBuffer.append(" --accept 0");
        outboundBuffer.append(" --logconn ");
        outboundBuffer.append(dropProtocol.isLoggingOn() ? "1" : "0");
        outboundBuffer.append(" --direction 1");
        if (isDebugEnabled()) {
            debug("Drop protocol outbound iptables rule is: " + outboundBuffer.toString());
        }
        rules.add(outboundBuffer.toString());
        
        return rules;
    }

    /**
     * Generate the rule prefix containing the common IPTables rule elements
     * for the application chain.
     * 
     * @param policy
     *            the policy
     * @param window
     *            the time window, may be null
     */
    protected String generateApplicationRulePrefix(SimplePolicy policy, SimpleTimeWindow window) {
        // Uses the application chain whatever the policy direction.
        return generateCommonRulePrefixChain(policy, window, iptablesChainApplication);
    }

    /**
     * Generate the rule prefix containing the common IPTables rule elements
     * for the inbound or outbound chain, depending on the policy direction.
     * 
     * @param policy
     *            the policy
     * @param window
     *            the time window, may be null
     */
    protected String generateCommonRulePrefix(SimplePolicy policy, SimpleTimeWindow window) {
        // Direction 1 selects the outbound chain; 0 and any other value select the inbound chain.
        return generateCommonRulePrefixChain(policy, window, policy.getDirection() == 1 ? iptablesOutChain
                : iptablesInChain);
    }

    /**
     * Generate the common rule prefix for the given chain.
     * 
     * @param policy
     * @param window
     * @param chain
     * @return the rule prefix, or null if the destination application is unknown
     */
    protected String generateCommonRulePrefixChain(SimplePolicy policy, SimpleTimeWindow window, String chain) {
        // Fragments are appended in a fixed order: chain, identity match, protocol, port or ICMP
        // match, time match, rule id. Returns null when the destination application id is not in
        // applicationMap, so callers must check for null before using the prefix; a missing source
        // application is allowed and treated as a wildcard.
        StringBuffer buffer = new StringBuffer();
        
        if (isTraceEnabled()) {
            trace("Grabbing dest application for rule with id: " + policy.getApplicationId());
        }
        SimpleApplication app = (SimpleApplication) applicationMap.get(policy.getApplicationId());
        if (isTraceEnabled()) {
            trace("Policy iptables rule dest application: " + app);
        }
        if (app == null) {
            error("Invalid destination application for rule with id: " + policy.getId());
            return null;
        }
        
        if (isTraceEnabled()) {
            trace("Grabbing source application for rule with id: " + policy.getSourceApplicationId());
        }
        SimpleApplication srcApp = (SimpleApplication) applicationMap.get(policy.getSourceApplicationId());
        if (isTraceEnabled()) {
            trace("Policy iptables rule src application: " + srcApp);
        }
        
        buffer.append("-A ");
        buffer.append(chain);
        
        // Protocol 1 (ICMP) never gets an identity match.
        if (app.getProtocolId() != 1) {
            // Identified policies require the identity match, unidentified
            // ones require it to be absent
            if (policy.getIdentified() == 1) {
                buffer.append(" -m identity --identity-enabled");
            } else if (policy.getIdentified() == 0) {
                buffer.append(" -m identity ! --identity-enabled");
            }
            // Any other value adds no identity match
        }
        
        buffer.append(" -p ");
        // A source application with a port range overrides the protocol
        boolean srcAppWildcard = srcApp == null
                || srcApp.getPortRange() == null
                || (srcApp.getPortRange().getMin() == 0 && srcApp.getPortRange().getMax() == 65535);
        // An application counts as a wildcard when it is absent, has no port range, or spans the
        // full 0-65535 range.
        boolean destAppWildcard = app == null
                || app.getPortRange() == null
                || (app.getPortRange().getMin() == 0 && app.getPortRange().getMax() == 65535);
        int proto;
        // The protocol comes from the source application only when it restricts ports. Example: a
        // source application of protocol 17 with ports 1024:65535 and a destination application of
        // protocol 6 give "-p 17", while the port matches below still follow the destination
        // application's protocol.
        if (!srcAppWildcard) {
            proto = srcApp.getProtocolId();
        } else {
            proto = app.getProtocolId();
        }
        buffer.append(proto);
        
        // The kind of match is chosen by the destination application's protocol, and each negation
        // flag applies only to its own match.
        addPortRangesToRuleBuffer(app, srcApp, buffer, policy.isNotApplication(), policy.isNotSourceApplication(),
               destAppWildcard, srcAppWildcard);
        
        // A null window, or one with neither start nor end, adds no time match.
        addTimeWindowToRuleBuffer(window, buffer, policy.isNotTimeWindow());
        
        // Only positive ids get the ruleid match; ids of 0 or below omit it.
        if (policy.getId() > 0) {
            buffer.append(" -m ruleid");
            buffer.append(" --rule ");
            buffer.append(policy.getId());
        }
        
        if (isDebugEnabled()) {
            debug("Policy iptables rule common prefix is: " + buffer.toString());
        }
        
        return buffer.toString();
    }
    
    /**
     * For protocols 6 and 17, adds --sport from a non-wildcard source application and --dport from
     * a non-wildcard destination application, each preceded by " !" when its negation flag is set.
     * For protocol 1, adds --icmp-type as type/code when one is set; other protocols add nothing.
     * Example: destination ports 443 to -1 give " --dport 443", while 8000 to 8080 give " --dport
     * 8000:8080".
     */
    private void addPortRangesToRuleBuffer(SimpleApplication app, SimpleApplication srcApp, StringBuffer buffer,
            boolean isNotApp, boolean isNotSrcApp, boolean destAppWildcard, boolean srcAppWildcard) {
        if ((app.getProtocolId() == 6) || (app.getProtocolId() == 17)) {
            if (srcApp != null && !srcAppWildcard) {
                PortRange sourcePortRange = srcApp.getPortRange();
                if (isTraceEnabled()) {
                    trace("Policy rule sourcePortRange: " + sourcePortRange);
                }
                // A negative minimum suppresses the source port match even for a non-wildcard
                // application; a negative maximum leaves a single-port match.
                if (sourcePortRange != null
                        && (sourcePortRange.getMin() != 0 || 
                                sourcePortRange.getMax() != 65535)
                        && sourcePortRange.getMin() > -1) {
                    if (isNotSrcApp) {
                        buffer.append(" !");
                    }
                    buffer.append(" --sport ");
                    buffer.append(sourcePortRange.getMin());
                    if (sourcePortRange.getMax() > -1) {
                        buffer.append(":");
                        buffer.append(sourcePortRange.getMax());
                    }
                }
            }
            
            PortRange destPortRange = app.getPortRange();
            if (isTraceEnabled()) {
                trace("Policy rule destPortRange: " + destPortRange);
            }
            if (destPortRange != null && !destAppWildcard && destPortRange.getMin() > -1) {
                if (isNotApp) {
                    buffer.append(" !");
                }
                buffer.append(" --dport ");
                buffer.append(destPortRange.getMin());
                if (destPortRange.getMax() > -1) {
                    buffer.append(":");
                    buffer.append(destPortRange.getMax());
                }
            }
        } else if (app.getProtocolId() == 1) {
            IcmpTypeCode icmpTypeCode = app.getTypeCode();
            if (icmpTypeCode != null) {
                if (isNotApp) {
                    buffer.append(" !");
                }
                buffer.append(" --icmp-type ");
                // Example: type 8 and code 0 append " --icmp-type 8/0".
                buffer.append(icmpTypeCode.getType() + "/" + icmpTypeCode.getCode());
            }
        }
    }

    /**
     * Adds the time match only when the window has a start or an end; times are appended as stored
     * strings, and --weekdays is added only for a positive day mask, formatted by
     * DefaultTimeWindow.getDaysOfWeekString.
     */
    private void addTimeWindowToRuleBuffer(SimpleTimeWindow window, StringBuffer buffer, boolean isNotRule) {
        if (window != null && (window.getStartTime() != null ||  window.getEndTime() != null)) {
            buffer.append(" -m time");
            if (window.getStartTime() != null) {
                buffer.append(" --timestart ");
                buffer.append(window.getStartTime());
            }
            if (window.getEndTime() != null) {
                buffer.append(" --timestop ");
                buffer.append(window.getEndTime());
            }
            if (window.getDaysOfWeek() > 0) {
                buffer.append(" --weekdays ");
                buffer.append(DefaultTimeWindow.getDaysOfWeekString(window.getDaysOfWeek()));
            }
        }
    }
    
    /**
     * Appends nothing unless the policy's service level id is positive and found in
     * serviceLevelMap. Each positive duration is converted from its stored unit to microseconds
     * before being appended, --acktime for round-trip transit and --fintime for application
     * response; zero or negative durations are left out.
     */
    private void addServiceLevelToRuleBuffer(SimplePolicy policy, StringBuffer buffer) {
        if (policy.getServiceLevelId() > 0) {
            if (isTraceEnabled()) {
                trace("Grabbing service level for metric rule with id: " + policy.getServiceLevelId());
            }
            SimpleServiceLevel serviceLevel = (SimpleServiceLevel) serviceLevelMap.get(policy.getServiceLevelId());
            if (isTraceEnabled()) {
                trace("Policy metric rule service level: " + serviceLevel);
            }
            if (serviceLevel != null) {
                if (serviceLevel.getRoundtripTransitTime() > 0) {
                    buffer.append(" --acktime ");
                    buffer.append(TimeUnit.MICROSECONDS.convertFrom(serviceLevel.getRoundtripTransitTime(), serviceLevel.getRoundtripTransitUnit()));
                }
                if (serviceLevel.getApplicationResponseTime() > 0) {
                    buffer.append(" --fintime ");
                    buffer.append(TimeUnit.MICROSECONDS.convertFrom(serviceLevel.getApplicationResponseTime(), serviceLevel.getApplicationResponseUnit()));
                }
            }
        }
    }
    
    /**
     * Resolve time window policy into time window matches for UTC day of week time offset conversion
     * 
     * @param policy
     * @return
     */
    protected List<SimpleTimeWindow> resolveTimeWindowMatches(SimplePolicy policy) {
        // Returns an empty list when the policy's time window id is not in timeWindowMap. The zone
        // comes from the window, else from the system configuration, else the JVM default; a
        // failing configuration read is logged and the default kept, and TimeZone.getTimeZone
        // yields GMT for an id it does not recognize.
        ArrayList<SimpleTimeWindow> windows = new ArrayList<SimpleTimeWindow>();
        SimpleTimeWindow window = (SimpleTimeWindow) timeWindowMap.get(policy.getTimeWindowId());
        if (window != null) {
            TimeZone tz = TimeZone.getDefault();
            if (StringUtil.defined(window.getTimeZone())) {
                tz = TimeZone.getTimeZone(window.getTimeZone());
            } else {
                try {
                    String temp = systemConfigurationDao.getTimeZone();
                    if (StringUtil.defined(temp)) {
                        tz = TimeZone.getTimeZone(temp);
                    }
                } catch (Exception e) {
                    error("Failed to read local timezone", e);
                }
            }
            // Start and end must be "HH:mm" strings; both are placed on today's date in the chosen
            // zone, with the end forced onto the start's day of year, so the UTC offset used is
            // the one in force today.
            String[] temp = window.getStartTime().split(":");
            Calendar start = Calendar.getInstance(tz);
            int day = start.get(Calendar.DAY_OF_YEAR);
            start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(temp[0]));
            start.set(Calendar.MINUTE, Integer.parseInt(temp[1]));
            
            temp = window.getEndTime().split(":");
            Calendar end = Calendar.getInstance(tz);
            end.set(Calendar.DAY_OF_YEAR, day);
            end.set(Calendar.HOUR_OF_DAY, Integer.parseInt(temp[0]));
            end.set(Calendar.MINUTE, Integer.parseInt(temp[1]));
            
            // Holding the same instants in UTC calendars lets the day-of-week comparison below
            // detect a window that crosses UTC midnight.
            Calendar startUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            startUTC.setTime(start.getTime());
            
            Calendar endUTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            endUTC.setTime(end.getTime());
            
            // The formatter runs in UTC so the printed times match the UTC calendars and not the
            // JVM zone.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm");
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            
            // A window that stays on one UTC day keeps the original day mask. Otherwise it splits
            // at UTC midnight: for example, 18:00-22:00 in GMT-05:00 becomes 23:00-23:59 on the
            // original days plus 00:00-03:00 on the days from
            // DefaultTimeWindow.getShiftedDaysOfWeek.
            if (startUTC.get(Calendar.DAY_OF_WEEK) == endUTC.get(Calendar.DAY_OF_WEEK)) {
                SimpleTimeWindow only = new DefaultSimpleTimeWindow();
                only.setStartTime(dateFormatter.format(startUTC.getTime()));
                only.setEndTime(dateFormatter.format(endUTC.getTime()));
                only.setDaysOfWeek(window.getDaysOfWeek());
                windows.add(only);
            } else {
                SimpleTimeWindow first = new DefaultSimpleTimeWindow();
                first.setStartTime(dateFormatter.format(startUTC.getTime()));
                first.setEndTime("23:59");
                first.setDaysOfWeek(window.getDaysOfWeek());
                windows.add(first);
                
                SimpleTimeWindow second = new DefaultSimpleTimeWindow();
                second.setStartTime("00:00");
                second.setEndTime(dateFormatter.format(endUTC.getTime()));
                second.setDaysOfWeek(DefaultTimeWindow.getShiftedDaysOfWeek(window.getDaysOfWeek()));
                windows.add(second);
            }
        }
        return windows;
    }

    /**
     * Implemented for each iptables version to turn the already sorted policies into the text that
     * replaces the policy token; the protected prefix, time window and jump target helpers here
     * are available to it.
     */
    protected abstract String generateRules(List<SimplePolicy> policies) throws PolicyEnforcerServiceException;

    /**
     * @param allowedProtocols
     * @param dropProtocols
     * @throws PolicyEnforcerServiceException
     */
    protected String generateTrustedNetworkProtocolRules(List<SimpleEnforcedProtocol> allowedProtocols,
            List<SimpleEnforcedProtocol> dropProtocols) throws PolicyEnforcerServiceException {
        
        // Writes a header, then an allowed section and a dropped section, each with its own
        // comment heading. A null list leaves only its heading; a non-null list writes each
        // protocol's two rules, a newline between protocols and one trailing newline, so an empty
        // list adds just that newline.
        StringBuffer buffer = new StringBuffer();
        buffer.append("\n\n#\n");
        buffer.append("# Non-ICMP/TCP/UDP Policy\n");
        buffer.append("#\n");
        
        buffer.append("\n#\n");
        buffer.append("# Allowed Protocols\n");
        buffer.append("#\n");
        if (allowedProtocols != null) {
            for (Iterator i = allowedProtocols.iterator(); i.hasNext();) {
                SimpleEnforcedProtocol protocol = (SimpleEnforcedProtocol) i.next();
                List rules = generateAllowedProtocolRules(protocol);
                buffer.append(CollectionUtil.join(rules, "\n"));
                if (i.hasNext()) {
                    buffer.append("\n");
                }
            }
            buffer.append("\n");
        }
        
        buffer.append("\n#\n");
        buffer.append("# Dropped Protocols\n");
        buffer.append("#\n");
        if (dropProtocols != null) {
            for (Iterator i = dropProtocols.iterator(); i.hasNext();) {
                SimpleEnforcedProtocol protocol = (SimpleEnforcedProtocol) i.next();
                List rules = generateDropProtocolRules(protocol);
                buffer.append(CollectionUtil.join(rules, "\n"));
                if (i.hasNext()) {
                    buffer.append("\n");
                }
            }
            buffer.append("\n");
        }
        
        return buffer.toString();
    }

    /**
     * Starts with the audit chain name followed by its options, in the same form the protocol
     * rules put after -j. Action 1 gives --accept 0 and any other action --accept 1; direction 0
     * gives --direction 0 and any other --direction 1. Logging 1 adds --logconn, and 3 adds
     * --logconn, --logmetric and the service level times.
     */
    protected String resolveJumpTarget(SimplePolicy policy) {
        StringBuffer target = new StringBuffer();
        target.append(iptablesChainAudit);
        target.append(" --accept ");
        target.append(policy.getAction() == 1 ? "0" : "1");
        
        target.append(" --direction ");
        target.append(policy.getDirection() == 0 ? "0" : "1");
        
        int loggingValue = policy.getLogging();
        if (loggingValue == 1) {
            // Just log connections
            target.append(" --logconn 1");
        } else if (loggingValue == 3) {
            // Log connections and metrics
            target.append(" --logconn 1");
            target.append(" --logmetric 1");
            addServiceLevelToRuleBuffer(policy, target);
        } else {
            // Log metrics
            if ((loggingValue & 2) == 2 ||
                (loggingValue & 4) == 4 ||
                (loggingValue & 8) == 8) {
                target.append(" --logmetric 1");
            }
            if ((loggingValue & 4) == 4) {
                target.append(" --inter 1");
                addServiceLevelToRuleBuffer(policy, target);
            }
        }
        
        return target.toString();
    }

    public String getIptablesPolicyToken() {
        return this.iptablesPolicyToken;
    }

    public void setIptablesPolicyToken(String iptablesPolicyToken) {
        this.iptablesPolicyToken = iptablesPolicyToken;
    }

    public String getIptablesAppsToken() {
        return this.iptablesAppsToken;
    }

    public void setIptablesAppsToken(String iptablesAppsToken) {
        this.iptablesAppsToken = iptablesAppsToken;
    }

    public String getProtocolL3InboundChain() {
        return protocolL3InboundChain;
    }

    public void setProtocolL3InboundChain(String protocolL3InboundChain) {
        this.protocolL3InboundChain = protocolL3InboundChain;
    }

    public String getProtocolL3OutboundChain() {
        return protocolL3OutboundChain;
    }

    public void setProtocolL3OutboundChain(String protocolL3OutboundChain) {
        this.protocolL3OutboundChain = protocolL3OutboundChain;
    }

    public String getProtocolL3Token() {
        return protocolL3Token;
    }

    public void setProtocolL3Token(String protocolL3Token) {
        this.protocolL3Token = protocolL3Token;
    }

    /**
     * Keeps the given reference; entries are looked up only when rules are generated.
     */
    public void setApplicationMap(Map applicationMap) {
        this.applicationMap = applicationMap;
    }

    public void setDomainMemberMap(Map domainMemberMap) {
        this.domainMemberMap = domainMemberMap;
    }

    public void setPolicyNodeMap(Map policyNodeMap) {
        this.policyNodeMap = policyNodeMap;
    }

    public Map getTimeWindowMap() {
        return timeWindowMap;
    }

    public void setTimeWindowMap(Map timeWindowMap) {
        this.timeWindowMap = timeWindowMap;
    }

    public Map getServiceLevelMap() {
        return serviceLevelMap;
    }

    public void setServiceLevelMap(Map serviceLevelMap) {
        this.serviceLevelMap = serviceLevelMap;
    }

    public SystemConfigurationDao getSystemConfigurationDao() {
        return systemConfigurationDao;
    }

    /**
     * Read only by resolveTimeWindowMatches, and only for windows without their own time zone.
     */
    public void setSystemConfigurationDao(SystemConfigurationDao systemConfigurationDao) {
        this.systemConfigurationDao = systemConfigurationDao;
    }

    public String getIptablesInChain() {
        return iptablesInChain;
    }

    /**
     * Target chain for common prefixes of policies whose direction is not 1.
     */
    public void setIptablesInChain(String iptablesInChain) {
        this.iptablesInChain = iptablesInChain;
    }

    public String getIptablesChainApplication() {
        return iptablesChainApplication;
    }

    public void setIptablesChainApplication(String iptablesChainApplication) {
        this.iptablesChainApplication = iptablesChainApplication;
    }

    public String getIptablesOutChain() {
        return iptablesOutChain;
    }

    /**
     * Target chain for common prefixes of policies with direction 1.
     */
    public void setIptablesOutChain(String iptablesOutChain) {
        this.iptablesOutChain = iptablesOutChain;
    }

    public String getIptablesChainAudit() {
        return iptablesChainAudit;
    }

    /**
     * Every protocol rule jumps to this chain, and every jump target from resolveJumpTarget begins
     * with it.
     */
    public void setIptablesChainAudit(String iptablesChainAudit) {
        this.iptablesChainAudit = iptablesChainAudit;
    }
    
}
