package com.bellator.identity.imanager.backend.server.registration.util.xml;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;
import com.bellator.common.net.CidrBlock;
import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.data.Network;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.AbstractTotalAveragePeakStatistics;
import com.bellator.identity.common.data.stats.GenericTotalAveragePeakStatistics;
import com.bellator.identity.common.data.stats.LoginStatistics;
import com.bellator.identity.common.data.stats.SessionStatistic;
import com.bellator.identity.common.data.stats.StatisticUnit;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.common.data.stats.SwapStatistics;
import com.bellator.identity.common.data.stats.TracerouteStatistic;
import com.bellator.identity.common.data.stats.Trend;
import com.bellator.identity.common.data.stats.UserFolderExtensionStatistics;
import com.bellator.identity.common.data.stats.UserFolderStatistics;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that walks the update XML as a state machine. parseState says which end-element
 * method handles the current element, and each method moves parseState back to its enclosing state
 * when it sees its own closing tag.
 */
public class DefaultUpdateRequestXmlHandler extends DefaultHandler implements UpdateRequestXmlHandler {

	
	private static final Logger LOG;
	
	/**
	 * Static, so every handler instance shares it. It is always read with the constant key true,
	 * so in effect it holds one entry: every known network, or absent.
	 */
	private static LoadingCache<Boolean, Optional<Collection<Network>>> allNetworkCache;
	/**
	 * The current aggregated report being parsed, created upon encountering SummaryRpt in the XML stream
	 */
	private SummaryReport currentReport = null;
	/**
	 * The current login statistics instance being parsed, if any
	 */
	private LoginStatistics loginStatistics;
	/**
	 * The current session statistic being parsed, if any
	 */
	private SessionStatistic curSessionStat;
	/**
	 * The login time associated with the current session statistic being parsed, if any
	 */
	private Date curSessionStatLoginTime;
	/**
	 * Flag to track when a <tuid> element is seen in a login, because a login can carry both a TUID and an os_id,
	 * and we want to match by TUID and not os_id if both are seen
	 */
	private boolean loginStatTuidSeen;
	/**
	 * Collection of parsed LoginStatistics from the current stats XML
	 */
	private Collection<LoginStatistics> loginStatisticsCollection;
	/**
	 * The current parse loc in the stats XML
	 */
	private XmlParseState parseState = XmlParseState.IN_UPDATE_XML;

	/**
	 * Current total/average/peak stat currently being worked on (will update parseState and be set to null when current stat is complete)
	 */
	private AbstractTotalAveragePeakStatistics totAvgPeakStat;
	
	/**
	 * The statistics version from the stats being parsed
	 */
	private float statVersion;
	/**
	 * Whether we received any login statistics that were provided with invalid UIDs indicating potential user mapping problems
	 */
	private boolean containsInvalidUids;
	/**
	 * If we are currently parsing custom user data, this will have the current user and fields associated with them
	 */
	private Map<String, String> customUserFields;
	/**
	 * The current user data key we are parsing
	 */
	private String userDataKey = null;
	/**
	 * The current user data value we are parsing
	 */
	private String userDataValue = null;
	/**
	 * Reference to the current TracerouteStatistic being built/parsed
	 */
	private TracerouteStatistic currentTracerouteStat;
	/**
	 * Current hop time unit for the current traceroute statistic that we are building/parsing
	 */
	private StatisticUnit tracerouteTimeUnit;
	/**
	 * Used to track the current hop time for the active traceroute statistic being parsed
	 */
	private Float currentTracerouteHopTimeMs;
	/**
	 * The current traceroute hop name, used temporarily to track hop names
	 */
	private String currentHopName;
	/**
	 * The unique portal for the stats being parsed
	 */
	private Portal portal;
	/**
	 * Flags whether we are working on a stats user element or a subfolder
	 */
	private boolean inUserSubfolderStats;
	/**
	 * Configuration used when extending trend values
	 */
	private ParseConfiguration parseConfiguration;
	
	/**
	 * End parsing of session statistics
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsSessionSessionStats(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {
			
		// The closing session tag attaches the finished statistic to a login. Every other branch
		// only fills fields on curSessionStat, so a session start must have created it first.
		if(localName.equals("session")) {
			
			//find associated login stat to attach session stats to
			if(curSessionStatLoginTime != null) {
				// Sessions can only attach to logins already moved into the report, so this only
				// works when the report's login statistics are parsed before the session
				// statistics.
				if(currentReport.getLoginStatistics() != null) {
					
					LoginStatistics associatedLogin = null;
					
					for(LoginStatistics loginStat : currentReport.getLoginStatistics()) {
						// Both the login time and the user name must be equal, and the first
						// matching login wins. For example, a session with login time 09:00 and
						// user name "a" attaches only to a login with exactly those two values.
						if(loginStat.getLoginTime().equals(curSessionStatLoginTime) && loginStat.getName().equals(curSessionStat.getUserName())) {
							associatedLogin = loginStat;
							break;
						}
					}
					
					if(associatedLogin != null) {
						if(associatedLogin.getSessionStatistics() == null) {
							associatedLogin.setSessionStatistics(new ArrayList<SessionStatistic>());
						}
						
						//type may not be known if a session start was not provided with
						//an active window type
						if(curSessionStat.getType() == null) {
							// The type is defaulted here, at attach time, because a type element
							// may appear anywhere before the closing tag and must not be
							// overwritten early.
							curSessionStat.setType(SessionStatistic.SessionType.UNKNOWN);
						}
						
						associatedLogin.getSessionStatistics().add(curSessionStat);
					} else {
						LOG.warn("Could not find associated login for user " + curSessionStat.getUserName()
								+ " at login time " + curSessionStatLoginTime + ", cannot associate session stat with login");
					}
				} else {
					LOG.warn("No login stats parsed for current report, cannot associate session stat with login");
				}
			} else {
				LOG.warn("No session login time found, cannot associate session stat with login");
			}
			
			// These are cleared whether or not the session was attached, so an unmatched session
			// never leaks its fields or login time into the next one.
			curSessionStat = null;
			curSessionStatLoginTime = null;
			parseState = XmlParseState.IN_STATS_USER_SESSION_STATS;
			
			//end of session stats parsing
		} else if(localName.equals("sessionId")) {
			// Integer.parseInt is not caught here, so a non-numeric id fails the parse with
			// NumberFormatException. The same applies to idle and idle_total.
			curSessionStat.setId(Integer.parseInt(elementValue));
		} else if(localName.equals("time")) {
			curSessionStat.setEventDate(DateUtil.parseXsdDateTimeType(elementValue));
		} else if(localName.equals("start")) {
			curSessionStat.setRemoteSessionStartTime(DateUtil.parseXsdDateTimeType(elementValue));
		} else if(localName.equals("user")) {
			curSessionStat.setUserName(elementValue);
		} else if(localName.equals("event")) {
			try {
				// Matching is case-insensitive through upper-casing. An unrecognised value becomes
				// UNKNOWN with a warning instead of aborting the parse.
				curSessionStat.setEventType(SessionStatistic.SessionEventType.valueOf(elementValue.toUpperCase()));
			} catch(IllegalArgumentException e) {
				LOG.warn("Unknown session event type: " + elementValue);
				curSessionStat.setEventType(SessionStatistic.SessionEventType.UNKNOWN);
			}
		} else if(localName.equals("type")) {
			try {
				curSessionStat.setType(SessionStatistic.SessionType.valueOf(elementValue.toUpperCase()));
			} catch(IllegalArgumentException e) {
				LOG.warn("Unknown session type: " + elementValue);
				curSessionStat.setType(SessionStatistic.SessionType.UNKNOWN);
			}
		} else if(localName.equals("login_time")) {
			// The login time is held on the handler, not on the statistic, because it is only used
			// as the key for finding the owning login when the session closes.
			curSessionStatLoginTime = DateUtil.parseXsdDateTimeType(elementValue);
		} else if(localName.equals("graphic_mode")) {
			curSessionStat.setGraphicMode(elementValue);
		} else if(localName.equals("idle")) {
			curSessionStat.setIdleMin(Integer.parseInt(elementValue));
		} else if(localName.equals("idle_total")) {
			curSessionStat.setIdleMinTotal(Integer.parseInt(elementValue));
		}
	}
	
	/**
	 * End parsing of session statistics
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsSessionStats(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {
			
		if(localName.equals("SessionStats")) {
			parseState = XmlParseState.IN_STATS_REPORT_XML;
		}
	}
	
	
	/**
	 * End parsing of pagefaults stats
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsSwap(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {
		
			
		// Average, minimum and peak are scaled by the page-fault unit. Normalized trends are
		// stored without a unit, and only raw trends take it.
		if(this.elementNameMatchesAndValueDefined(localName, "faultRateAvg", elementValue, true)) {
			((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().setAverageUsed(this.adjustValueForUnit(new Double(elementValue), ((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().getUnit()));
		} else if(this.elementNameMatchesAndValueDefined(localName, "faultRateMin", elementValue, true)) {
			((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().setMinUsed(this.adjustValueForUnit(new Double(elementValue), ((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().getUnit()));
		} else if(this.elementNameMatchesAndValueDefined(localName, "faultRatePeak", elementValue, true)) {
			((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().setPeakUsed(this.adjustValueForUnit(new Double(elementValue), ((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().getUnit()));
		} else if(this.elementNameMatchesAndValueDefined(localName, "faultRateTrend", elementValue, true)) {
			((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().setTrends(setNormalizedTrends(((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().getTrends(), elementValue));
		} else if(this.elementNameMatchesAndValueDefined(localName, "faultRateTrend_raw", elementValue, true)) {
			((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().setTrends(setRawTrends(((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().getTrends(), elementValue, ((SwapStatistics)totAvgPeakStat).getPageFaultStatistics().getUnit()));
		} 
	}
	
	
	/**
	 * End parsing of traceroute IP stats
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsTracerouteIpStats(final String uri, final String localName, final String qName, final String elementValue) throws SAXException, ExecutionException {
		
		if(localName.equals("IP")) {
			
			if(currentReport.getTracerouteStatistics() == null) {
				currentReport.setTracerouteStatistics(new ArrayList<TracerouteStatistic>());
			}
			
			//input is not always provided; if it is missing, we assume it was the hostname
			if(StringUtils.isEmpty(currentTracerouteStat.getInput())) {
				currentTracerouteStat.setInput(currentTracerouteStat.getName());
			}
			
			currentReport.getTracerouteStatistics().add(currentTracerouteStat);
			
			//end of traceroute statistic parsing
			currentTracerouteHopTimeMs = null;
			parseState = XmlParseState.IN_STATS_TRACEROUTE_STATS;
			
		} else if(localName.startsWith("ping")) {
			// Any element starting with ping or jitter goes to the generic handler, which creates
			// the statistic on first use. The cast means a statistic already set here must be the
			// generic type.
			currentTracerouteStat.setPingStatistics(endGenericTotalAveragePeakStatistic((GenericTotalAveragePeakStatistics) currentTracerouteStat.getPingStatistics(), "ping", "pingTrend", localName, elementValue));
			
		} else if(localName.startsWith("jitter")) {
			currentTracerouteStat.setJitterStatistics(endGenericTotalAveragePeakStatistic((GenericTotalAveragePeakStatistics) currentTracerouteStat.getJitterStatistics(), "jitter", "jitterTrend", localName, elementValue));
			
		} else if(localName.equals("input")) {
			currentTracerouteStat.setInput(elementValue);
		} else if(localName.equals("name")) {
			currentTracerouteStat.setName(elementValue);
		} else if(localName.equals("port")) {
			currentTracerouteStat.setPort(Integer.parseInt(elementValue));
		}
	}
	
	/**
	 * Parse a traceroute IP hop 
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsTracerouteIpStatsHop(final String uri, final String localName, final String qName, final String elementValue) throws SAXException, ExecutionException {
		
		if(localName.equals("name")) {
			currentHopName = elementValue;
		} else if(localName.equals("hop")) {
			
			if(currentTracerouteStat.getHopNames() == null) {
				currentTracerouteStat.setHopNames(new ArrayList<String>());
			}
			
			if(currentTracerouteStat.getHops() == null) {
				currentTracerouteStat.setHops(new ArrayList<String>());
			}
			
			if(currentTracerouteStat.getHopTimesMs() == null) {
				currentTracerouteStat.setHopTimesMs(new ArrayList<Float>());
			}
			
			// The three hop lists are always appended together, so index i refers to the same hop
			// in each. A null hop time is appended as is to keep the indexes aligned.
			currentTracerouteStat.getHops().add(elementValue);
			currentTracerouteStat.getHopTimesMs().add(currentTracerouteHopTimeMs);
			// If no name element was seen, the hop value itself is used as the name.
			currentTracerouteStat.getHopNames().add((currentHopName != null) ? currentHopName : elementValue);
			
			parseState = XmlParseState.IN_STATS_TRACEROUTE_IP_STATS;
		}
	}
	
	/**
	 * End parsing of traceroute stats
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsTracerouteStats(final String uri, final String localName, final String qName, final String elementValue) throws SAXException, ExecutionException {
		
		if(localName.equals("routeStats")) {
			// The time unit only applies inside one routeStats block, so it is cleared on leaving
			// it.
			tracerouteTimeUnit = null;			
			parseState = XmlParseState.IN_STATS_REPORT_XML;
		}
	}
	
	
	
	/**
	 * Finish parsing current extension stats
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsUserDocFolderExtensionStats(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {
		// The extension being filled is always the last entry of the last folder, or of that
		// folder's last subfolder while inUserSubfolderStats is set. These lists must be non-empty
		// Lists when this runs.
		UserFolderStatistics currentFolderStats = ((List<UserFolderStatistics>) currentReport.getUserFolderStatistics()).get((currentReport.getUserFolderStatistics().size() - 1));
		
		if(inUserSubfolderStats) {
			currentFolderStats = ((List<UserFolderStatistics>) currentFolderStats.getSubFolderStatistics()).get(currentFolderStats.getSubFolderStatistics().size() - 1);
		}
		
		UserFolderExtensionStatistics extStats = ((List<UserFolderExtensionStatistics>) currentFolderStats.getExtensionStatistics()).get(currentFolderStats.getExtensionStatistics().size() - 1);
		
		if(localName.equals("ext")) {
			//end of parsing
			parseState = XmlParseState.IN_STATS_USER_DOC_FOLDER_STATS;
		} else if(localName.equals("name")) {
			extStats.setExtension(elementValue);
		} else if(localName.equals("size")) {
			extStats.setSize(new Long(elementValue));
		} else if(localName.equals("number")) {
			extStats.setCount(new Integer(elementValue));
		}
		
	}
	
	
	/**
	 * Finish parsing of current folder statistics
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsUserDocFolderStats(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {

		UserFolderStatistics currentFolderStats = ((List<UserFolderStatistics>) currentReport.getUserFolderStatistics()).get((currentReport.getUserFolderStatistics().size() - 1));
		UserFolderStatistics parentFolderStats = null;
		
		if(inUserSubfolderStats) {
			parentFolderStats = currentFolderStats;
			currentFolderStats = ((List<UserFolderStatistics>) parentFolderStats.getSubFolderStatistics()).get(parentFolderStats.getSubFolderStatistics().size() - 1);
			
		}
		
		if(localName.equals("folder")) {
			//end of folder parsing
			if(currentFolderStats.getConfigName() == null) {
				//if we don't have a cfgname to indicate what folder this was, copy it from the primary name field
				currentFolderStats.setConfigName(((List<UserFolderStatistics>) currentReport.getUserFolderStatistics()).get((currentReport.getUserFolderStatistics().size() - 1)).getName());
			}
			parseState = XmlParseState.IN_STATS_USER_DOC_STATS;
		} else if(localName.equals("name")) {
			currentFolderStats.setName(elementValue);
		} else if(localName.equals("size")) {
			currentFolderStats.setSize(new Long(elementValue));
		} else if(localName.equals("number")) {
			currentFolderStats.setCount(new Integer(elementValue));
		} else if(localName.equals("cfgname")) {
			currentFolderStats.setConfigName(elementValue);
		} else if(localName.contentEquals("subfolder")) {
			currentFolderStats.setConfigName(parentFolderStats.getConfigName());
			inUserSubfolderStats = false;
		}
		
	}
	
	/**
	 * Finish parsing user doc stats
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsUserDocStats(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {
		if(localName.equals("fileStats")) {
			parseState = XmlParseState.IN_STATS_REPORT_XML;
		}
	}
	
	
	/**
	 * End parsing of user stats
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementStatsUserStats(final String uri, final String localName, final String qName, final String elementValue) throws SAXException, ExecutionException {
		
		//closing out a session
		if(localName.equals("user")) {
			if(LOG.isTraceEnabled()) {
				LOG.trace("Adding login stat: " + loginStatistics + " to collection");
			}
			if(loginStatistics.getUser() == null) {
				// A login with no matched database user is still added to the collection; it is
				// only logged.
				LOG.warn("No database user associated with login stat: " + loginStatistics + ", machine: " + getHostname() + "sid: " + getSid() + ", period: " + currentReport.getStartDate() + " to " + currentReport.getEndDate());
			}
			
			//handle case for user logged in legacy client, for whom we cannot detect if session initiated or active at start of time period
			if(statVersion < 2.1F && !loginStatistics.isFirstRecord()) {
				loginStatistics.setFirstRecord(loginStatistics.getLoginTime() != null && currentReport.getStartDate().compareTo(loginStatistics.getLoginTime()) < 0 && currentReport.getEndDate().compareTo(loginStatistics.getLoginTime()) > 0);
			}
			
			// The finished login goes to loginStatisticsCollection. The field is nulled, so any
			// further user child element before the next login begins will find no object to write
			// to.
			loginStatisticsCollection.add(loginStatistics);
			loginStatistics = null;
			parseState = XmlParseState.IN_STATS_USER_LOGIN_STATS;
			
		} else if(this.elementNameMatchesAndValueDefined(localName, "name", elementValue, true)) {
			
			// The name is stored in private form when the portal has user privacy enabled.
			loginStatistics.setName(this.privatizeStringIfNecessary(elementValue, portal.isUserPrivacyEnabled()));
			
		} else if(this.elementNameMatchesAndValueDefined(localName, "time", elementValue, true)) {
			loginStatistics.setLoginTime(DateUtil.parseXsdDateTimeType(elementValue));
		} else if(this.elementNameMatchesAndValueDefined(localName, "loginDelay", elementValue, false)) {
			loginStatistics.setLoginDelayMs(new Float(elementValue));
		} else if(this.elementNameMatchesAndValueDefined(localName, "initDelay", elementValue, false)) {
			// Only the presence of initDelay matters, because it marks the login as the first
			// record. Its value is not stored.
			loginStatistics.setFirstRecord(true);
		} else if(this.elementNameMatchesAndValueDefined(localName, "logout", elementValue, false)) {
			loginStatistics.setLogoutTime(DateUtil.parseXsdDateTimeType(elementValue));
		} else if(this.elementNameMatchesAndValueDefined(localName, "tuid", elementValue, false)) {
			//set user from UID
			User user = this.getUser(this.stringToInteger(elementValue, localName, true));
			
			if(user != null) {
				if(LOG.isDebugEnabled()) {
					LOG.debug("Found user " + user.getName() + " for uid " + elementValue);
				}
				
				loginStatistics.setUser(user);
				
			} else {
				
				LOG.warn("No user found for login stat UID: " + elementValue);
				loginStatistics.setUser(null);
				containsInvalidUids = true;
			}
			
			loginStatTuidSeen = true;
			
		} else if(this.elementNameMatchesAndValueDefined(localName, "os_id", elementValue, false)) {
			loginStatistics.setUserOsId(elementValue);
			
			// The OS ID is only a fallback. It is looked up when no user is set yet and no tuid
			// has appeared in this login.
			if(loginStatistics.getUser() == null && !loginStatTuidSeen) {
				//look for a user matching OS ID
				final User user = this.getUser(elementValue);
				
				if(user != null) {
					if(LOG.isDebugEnabled()) {
						LOG.debug("Found user " + user.getName() + " for OS ID " + elementValue);
					}
					
					loginStatistics.setUser(user);
				}
			}
		
		} else if(this.elementNameMatchesAndValueDefined(localName, "remoteMachineName", elementValue, false)) {
			
			loginStatistics.setRemoteMachineName(elementValue);
		} else if(this.elementNameMatchesAndValueDefined(localName, "remoteIp", elementValue, false)) {

			if(LOG.isDebugEnabled()) {
				LOG.debug("Found remote IP: " + elementValue + ", looking for network");
			}
			
			InetAddress address = null;
			
			try {
				// For a literal IP this only parses the text, but a host name triggers a name
				// lookup. On failure the stored address is null.
				address = InetAddress.getByName(elementValue);
			} catch(UnknownHostException e) {
				LOG.warn("Failed to get remote ip from value: " + elementValue);
			}
			
			loginStatistics.setRemoteAddress(address);
			
			//try and find a matching network
			if(address instanceof Inet4Address) {
				
				final Optional<Collection<Network>> allNetworks = allNetworkCache.get(true);

				if(allNetworks != null && allNetworks.isPresent()) {
					
					for(final Network network : allNetworks.get()) {

						if(LOG.isTraceEnabled()) {
							LOG.trace("Checking network: " + network.getName() + ", addresses: " + network.getAddressSpaces());
						}
						
						if(network.getAddressSpaces() != null) {
							for(CidrBlock cidr : network.getAddressSpaces()) {
								try {
									// The raw element text is tested, not the resolved address.
									// The first network in cache order with a containing block
									// wins. The break leaves the block loop, and the check below
									// leaves the network loop.
									if(cidr.contains(elementValue)) {
										
										if(LOG.isDebugEnabled()) {
											LOG.debug("IP matches network " + network.getName());
										}
										
										//match
										loginStatistics.setNetwork(network);
										break;
									}
								} catch(UnknownHostException e) {
									LOG.warn("Invalid IP", e);
								}
							}
						}
						
						if(loginStatistics.getNetwork() != null) {
							break;
						}
						
					}
				}
			}
			
		
		
		} else if(this.elementNameMatchesAndValueDefined(localName, "errorStr", elementValue, false)) {
			
			loginStatistics.setErrorString(elementValue);
		} else if(this.elementNameMatchesAndValueDefined(localName, "session", elementValue, false)) {
			
		
			if(loginStatistics.getDetailsMap() == null) {
				loginStatistics.setDetailsMap(new HashMap<>());
			}
			
			loginStatistics.getDetailsMap().put("session", elementValue);
			
		} else if(this.elementNameMatchesAndValueDefined(localName, "status", elementValue, false)) {
			
			try {
				// An unknown status is ignored, so any status set earlier stays in place.
				loginStatistics.setStatus(LoginStatistics.LoginStatus.valueOf(elementValue.toUpperCase()));
			} catch(IllegalArgumentException e) {
				LOG.warn("Ignoring unknown/invalid login status: " + elementValue);
			}
			
		} else if(StringUtils.isNotEmpty(elementValue)) {
			//other arbitrary details to be stored into details map, such as SERVER_IP or session ID
			//where name of element is map key
			loginStatistics.getDetailsMap().put(localName, elementValue);
	    }
	}
	

	/**
	 * Completes parsing a client data item, updates user to attach custom user data if it could be
	 * assigned to a user, and starts parsing another user data element or continue processing after user data
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementUserClientData(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {
		if(localName.equals("ClientData")) {
			
			// A pair is kept only when both key and value are non-empty. Keys are upper-cased, so
			// keys differing only in case end up as one entry and the last one wins.
			if(	StringUtils.isNotEmpty(userDataKey) &&
				StringUtils.isNotEmpty(userDataValue)) {
				customUserFields.put(userDataKey, userDataValue);
				
			}
			
			parseState = XmlParseState.IN_USER_DATA;
		} else if(localName.equals("keyword")) {
			userDataKey = elementValue.toUpperCase();
		} else if(localName.equals("value")) {
			userDataValue = elementValue;
		}
	}
	
	/**
	 * Restores state to parse rest of update XML after done parsing a user data element belonging to a user
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param elementValue
	 * @throws SAXException
	 */
	private void endElementUserData(final String uri, final String localName, final String qName, final String elementValue) throws SAXException {
		if(localName.equals("user")) {
			parseState = XmlParseState.IN_UPDATE_XML;
		}
	}
	
	/**
	 * Gets a generic stat based on whatever parse element it is currently on
	 * @param currentValue
	 * @param elementPrefix
	 * @param trendPrefix
	 * @param localName
	 * @param elementValue
	 * @return
	 */
	private GenericTotalAveragePeakStatistics endGenericTotalAveragePeakStatistic(GenericTotalAveragePeakStatistics currentValue, String elementPrefix, String trendPrefix, String localName, String elementValue) {
		
		// Created lazily with an empty Trend, so the trend setters below always have an object to
		// extend.
		if(currentValue == null) {
			currentValue = new GenericTotalAveragePeakStatistics();
			currentValue.setTrends(new Trend());
		}
		
		// With a null prefix the plain names Avg, Peak and Min are matched.
		if(elementPrefix == null) {
			elementPrefix = "";
		}
		
		if(localName.equals(elementPrefix + "Avg")) {
			currentValue.setAverageUsed(this.getDoubleOrNull(elementValue));
		} else if(localName.equals(elementPrefix + "Peak")) {
			currentValue.setPeakUsed(this.getDoubleOrNull(elementValue));
		} else if(localName.equals(elementPrefix + "Min")) {
			currentValue.setMinUsed(this.getDoubleOrNull(elementValue));
		} else if(localName.equals(trendPrefix)) {
			currentValue.setTrends(setNormalizedTrends(currentValue.getTrends(), elementValue));
		} else if(localName.equals(trendPrefix + "_raw")) {
			currentValue.setTrends(setRawTrends(currentValue.getTrends(), elementValue, null));
		}
		
		return currentValue;
	}
	
	/**
	 * Takes a normalized or a raw trend string and converts it to a comma-separated string of double values
	 * @param trendString
	 * @return
	 */
	private String extendDetailsTrend(final String trendString) {
		// A comma after the first character marks a raw list. For example, "1.0,2.5" is parsed as
		// raw, while a string with no comma, or one starting with a comma, is parsed as
		// normalized.
		return StringUtils.join(trendString.indexOf(",") > 0 ? this.rawTrendStringToList(trendString, null) : this.normalizedTrendStringToList(trendString), ",");
	}
	
	/**
	 * Extends the given trend values using the current parse configuration and report
	 * @param currentValues
	 * @return
	 */
	private List<Double> extendTrendValues(final List<Double> currentValues) {
		return XmlParseStateHandlerUtil.extendTrendValues(this.parseConfiguration, currentReport, currentValues);
	}

}
