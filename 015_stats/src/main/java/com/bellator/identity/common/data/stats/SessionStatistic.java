/*
 * One session event record: who, when, which event and which session protocol, plus idle times, a
 * graphics mode, a remote session start time and many groups of counters kept as string-to-string
 * maps. It extends AbstractStatistics and carries an Integer id through Identifiable. Device-style
 * groups such as USB, printer and smart card are lists of maps, while per-session groups such as
 * client, network and graphics are single maps. Every field is nullable and set independently,
 * with no checks across fields.
 */
package com.bellator.identity.common.data.stats;

import com.bellator.identity.common.data.Identifiable;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class SessionStatistic extends AbstractStatistics implements Identifiable<Integer> {

    /**
     * Null until assigned; getId and setId fulfil the Identifiable contract.
     */
    private Integer id;

    @Override
    public Integer getId() {
        return this.id;
    }

    @Override
    public void setId(Integer id) {
        this.id = id;
    }

    private String userName;
    /**
     * eventDate and remoteSessionStartTime are mutable Dates, stored and returned as the same
     * instance.
     */
    private Date eventDate;
    /**
     * eventType says what happened and type says over which session kind; both are null until set,
     * and UNKNOWN is available as an explicit value.
     */
    private SessionEventType eventType;
    private SessionType type;

    /**
     * Free-form graphics mode text; nothing here ties it to the graphics maps.
     */
    private String graphicMode;

    // User Idle Time
    private Integer idleMin;
    /**
     * idleMin and idleMinTotal are kept separately; nothing derives one from the other.
     */
    private Integer idleMinTotal;

    /**
     * Each list element is one key-value map of string counters, so a list can be null, empty or
     * hold several maps; keys and values are plain strings and are not parsed here.
     */
    private List<Map<String, String>> usbStats;
    private List<Map<String, String>> printerStats;
    private List<Map<String, String>> smartCardStats;
    private List<Map<String, String>> scannerStats;
    private List<Map<String, String>> cdmStats;
    private List<Map<String, String>> audioXaStats;
    /**
     * Each single map holds one set of string key-value pairs for the whole session; numbers
     * arrive as text and must be parsed by readers.
     */
    private Map<String, String> sessionDataStats;
    private Map<String, String> clientStats;
    private Map<String, String> networkStats;
    private Map<String, String> branchRepeaterStats;
    private Map<String, String> mediaStreamStats;
    private Map<String, String> flashStats;
    private Map<String, String> graphicStats;
    private Map<String, String> d3dStats;
    private Map<String, String> thinwireStats;

    private Date remoteSessionStartTime;

    /**
     * Session events as enum values; reordering them changes their ordinals, so add new values at
     * the end if ordinals are stored anywhere.
     */
    public enum SessionEventType {
        SESSION_LOCK,
        SESSION_UNLOCK,
        CONSOLE_CONNECT,
        CONSOLE_DISCONNECT,
        REMOTE_CONNECT,
        REMOTE_DISCONNECT,
        SESSION_LOGON,
        SESSION_LOGOFF,
        SESSION_REMOTE_CONTROL,
        UNKNOWN;
    }

    /**
     * UNKNOWN sits in the middle of this list, so the values after it get new ordinals if anything
     * is inserted before them.
     */
    public enum SessionType {
        CONSOLE,
        ICA,
        RDP,
        PCOIP,
        UNKNOWN,
        RFX,
        HDX,
        BLAST;
    }

    public Integer getIdleMin() {
        return this.idleMin;
    }

    public void setIdleMin(Integer idleMin) {
        this.idleMin = idleMin;
    }

    public Integer getIdleMinTotal() {
        return this.idleMinTotal;
    }

    public void setIdleMinTotal(Integer idleMinTotal) {
        this.idleMinTotal = idleMinTotal;
    }

    public String getGraphicMode() {
        return this.graphicMode;
    }

    public void setGraphicMode(String graphicMode) {
        this.graphicMode = graphicMode;
    }

    public Date getRemoteSessionStartTime() {
        return this.remoteSessionStartTime;
    }

    public void setRemoteSessionStartTime(Date remoteSessionStartTime) {
        this.remoteSessionStartTime = remoteSessionStartTime;
    }

    /**
     * Getters return the stored list or map itself, so a caller that changes it changes this
     * record.
     */
    public List<Map<String, String>> getUsbStats() {
        return this.usbStats;
    }

    /**
     * Setters keep the caller's reference without copying, so later changes made by the caller
     * show through here.
     */
    public void setUsbStats(List<Map<String, String>> usbStats) {
        this.usbStats = usbStats;
    }

    public List<Map<String, String>> getPrinterStats() {
        return printerStats;
    }

    public void setPrinterStats(List<Map<String, String>> printerStats) {
        this.printerStats = printerStats;
    }

    public List<Map<String, String>> getSmartCardStats() {
        return smartCardStats;
    }

    public void setSmartCardStats(List<Map<String, String>> smartCardStats) {
        this.smartCardStats = smartCardStats;
    }

    public List<Map<String, String>> getScannerStats() {
        return scannerStats;
    }

    public void setScannerStats(List<Map<String, String>> scannerStats) {
        this.scannerStats = scannerStats;
    }

    public List<Map<String, String>> getCdmStats() {
        return cdmStats;
    }

    public void setCdmStats(List<Map<String, String>> cdmStats) {
        this.cdmStats = cdmStats;
    }

    public List<Map<String, String>> getAudioXaStats() {
        return this.audioXaStats;
    }

    public void setAudioXaStats(List<Map<String, String>> audioXaStats) {
        this.audioXaStats = audioXaStats;
    }

    public Map<String, String> getSessionDataStats() {
        return sessionDataStats;
    }

    public void setSessionDataStats(Map<String, String> sessionDataStats) {
        this.sessionDataStats = sessionDataStats;
    }

    public Map<String, String> getClientStats() {
        return clientStats;
    }

    public void setClientStats(Map<String, String> clientStats) {
        this.clientStats = clientStats;
    }

    public Map<String, String> getNetworkStats() {
        return networkStats;
    }

    public void setNetworkStats(Map<String, String> networkStats) {
        this.networkStats = networkStats;
    }

    public Map<String, String> getBranchRepeaterStats() {
        return branchRepeaterStats;
    }

    public void setBranchRepeaterStats(Map<String, String> branchRepeaterStats) {
        this.branchRepeaterStats = branchRepeaterStats;
    }

    public Map<String, String> getMediaStreamStats() {
        return mediaStreamStats;
    }

    public void setMediaStreamStats(Map<String, String> mediaStreamStats) {
        this.mediaStreamStats = mediaStreamStats;
    }

    public Map<String, String> getFlashStats() {
        return flashStats;
    }

    public void setFlashStats(Map<String, String> flashStats) {
        this.flashStats = flashStats;
    }

    public Map<String, String> getGraphicStats() {
        return graphicStats;
    }

    public void setGraphicStats(Map<String, String> graphicStats) {
        this.graphicStats = graphicStats;
    }

    public Map<String, String> getD3dStats() {
        return d3dStats;
    }

    public void setD3dStats(Map<String, String> d3dStats) {
        this.d3dStats = d3dStats;
    }

    public Map<String, String> getThinwireStats() {
        return thinwireStats;
    }

    public void setThinwireStats(Map<String, String> thinwireStats) {
        this.thinwireStats = thinwireStats;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public SessionEventType getEventType() {
        return eventType;
    }

    public void setEventType(SessionEventType eventType) {
        this.eventType = eventType;
    }

    public SessionType getType() {
        return type;
    }

    public void setType(SessionType type) {
        this.type = type;
    }

}
