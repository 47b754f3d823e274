/*
 * Per-user profile record: a name; user, OS and session ids; a virtual disk's path, sizes and
 * mount time; and a usage trend. Every field is a nullable boxed value or reference with a plain
 * getter and setter, set independently, so any figure may be absent.
 */
package com.bellator.identity.common.data.stats;

import java.io.Serializable;

/**
 * Implements Serializable, so the type of every non-transient field must also be serializable when
 * instances are written out.
 */
public class ProfileUser implements Serializable {

    private String vhdPath;
    private String name;
    /**
     * osId is a String, while the session and user ids are Integers.
     */
    private String osId;
    private Integer sessionId;
    private Integer diskMountTimeMs;
    private Integer userId;
    /**
     * The three sizes are independent Longs; nothing keeps vhdSizeMin at or below vhdSize, or
     * vhdSize at or below vhdSizeMax.
     */
    private Long vhdSize;
    private Long vhdSizeMax;
    private Long vhdSizeMin;
    private Trend usedTrend;

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getVhdPath() {
        return vhdPath;
    }

    public void setVhdPath(String vhdPath) {
        this.vhdPath = vhdPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOsId() {
        return osId;
    }

    public void setOsId(String osId) {
        this.osId = osId;
    }

    public Integer getSessionId() {
        return sessionId;
    }

    public void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    public Integer getDiskMountTimeMs() {
        return diskMountTimeMs;
    }

    public void setDiskMountTimeMs(Integer diskMountTimeMs) {
        this.diskMountTimeMs = diskMountTimeMs;
    }

    public Long getVhdSize() {
        return vhdSize;
    }

    public void setVhdSize(Long vhdSize) {
        this.vhdSize = vhdSize;
    }

    public Long getVhdSizeMax() {
        return vhdSizeMax;
    }

    public void setVhdSizeMax(Long vhdSizeMax) {
        this.vhdSizeMax = vhdSizeMax;
    }

    public Long getVhdSizeMin() {
        return vhdSizeMin;
    }

    public void setVhdSizeMin(Long vhdSizeMin) {
        this.vhdSizeMin = vhdSizeMin;
    }

    public Trend getUsedTrend() {
        return usedTrend;
    }

    public void setUsedTrend(Trend usedTrend) {
        this.usedTrend = usedTrend;
    }

}
