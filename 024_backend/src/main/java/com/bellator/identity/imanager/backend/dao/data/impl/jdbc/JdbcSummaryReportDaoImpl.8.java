package com.bellator.identity.imanager.backend.dao.data.impl.jdbc;
import com.bellator.identity.common.data.Network;
import com.bellator.identity.common.data.User;
import com.bellator.identity.common.data.stats.DisplayProtocolStatistics;
import com.bellator.identity.common.data.stats.DisplayProtocolType;
import com.bellator.identity.common.data.stats.DisplayProtocolValueStatistics;
import com.bellator.identity.common.data.stats.LoginStatistics;
import com.bellator.identity.imanager.backend.dao.data.SummaryReportDao;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

public class JdbcSummaryReportDaoImpl extends AbstractJdbcDaoImpl implements SummaryReportDao {
    private class DisplayProtocolStatisticsRowMapper extends AbstractLoggingRowMapper {
        private Map<Integer, User> idUserMap;

        public DisplayProtocolStatisticsRowMapper(Map<Integer, User> idUserMap) {
            this.idUserMap = idUserMap;
        }

        private DisplayProtocolValueStatistics createTotalAvgMaxMinTrendValueStat(ResultSet rs, Object[] values,
                String trendName) throws SQLException {
            DisplayProtocolValueStatistics valueStat = new DisplayProtocolValueStatistics();
            // A SQL NULL stays null rather than becoming 0.0, so a missing measurement is not
            // reported as zero.
            valueStat.setTotalAllocated(values[0] != null ? ((Number) values[0]).doubleValue() : null);
            valueStat.setAverageUsed(values[1] != null ? ((Number) values[1]).doubleValue() : null);
            valueStat.setPeakUsed(values[2] != null ? ((Number) values[2]).doubleValue() : null);
            valueStat.setMinUsed(values[3] != null ? ((Number) values[3]).doubleValue() : null);
            // The normalized trend is set first because setRawTrendValue writes into the object
            // returned by getTrends().
            valueStat.setTrends(getNormalizedTrendValue(rs, trendName));
            setRawTrendValue(rs, trendName, valueStat.getTrends());
            return valueStat;
        }

        @Override
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            DisplayProtocolStatistics dispStats = new DisplayProtocolStatistics();
            dispStats.setStartTime(rs.getTimestamp("session_start"));
            dispStats.setEndTime(rs.getTimestamp("session_end"));
            // valueOf throws if the column holds a name that is not a DisplayProtocolType
            // constant, or null.
            dispStats.setType(DisplayProtocolType.valueOf(rs.getString("type")));
            dispStats.setInstanceName(rs.getString("instance_name"));
            Object userId = getObjectIfExists(rs, "user_id");
            if (userId != null) {
                // idUserMap is the caller's map and is filled across rows, so each user id hits
                // the user DAO at most once while it resolves. The id must come back as an
                // Integer: the cast below needs it, and the map keys are Integers.
                User user = idUserMap.get(userId);
                if (user == null) {
                    user = (User) getUserDao().getById((Integer) userId);
                }
                // An id that does not resolve is not cached, so every row with that id queries the
                // DAO again.
                if (user != null) {
                    idUserMap.put((Integer) userId, user);
                    dispStats.setUser(user);
                }
            }
            dispStats.setUserOsId(rs.getString("user_os_id"));
            
            // Slot order is fixed by createTotalAvgMaxMinTrendValueStat: total, average, peak,
            // minimum.
            Object[] values = new Object[] { getObjectIfExists(rs, "recv_total_kbyte"),
                    getObjectIfExists(rs, "recv_avg_kbit"), getObjectIfExists(rs, "recv_max_kbit"),
                    getObjectIfExists(rs, "recv_min_kbit") };
            // The stats object and its trend columns are read only when this check passes;
            // otherwise the receive stats stay unset.
            if (objectArrayContainsNonNull(values)) {
                dispStats.setReceiveStats(createTotalAvgMaxMinTrendValueStat(rs, values, "recv_trend"));
            }
            
            values = new Object[] { getObjectIfExists(rs, "sent_total_kbyte"),
                    getObjectIfExists(rs, "sent_avg_kbit"), getObjectIfExists(rs, "sent_max_kbit"),
                    getObjectIfExists(rs, "sent_min_kbit") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setSentStats(createTotalAvgMaxMinTrendValueStat(rs, values, "sent_trend"));
            }
            
            // Latency has no total column, so slot 0 stays null and the total allocated stays
            // null.
            values = new Object[] { null, getObjectIfExists(rs, "round_trip_latency_avg_ms"),
                    getObjectIfExists(rs, "round_trip_latency_max_ms"),
                    getObjectIfExists(rs, "round_trip_latency_min_ms") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setRoundTripLatencyStats(createTotalAvgMaxMinTrendValueStat(rs, values, "round_trip_latency_trend"));
            }
            
            // Like latency, image quality has no total column, so slot 0 stays null.
            values = new Object[] { null, getObjectIfExists(rs, "min_img_quality_avg_percent"),
                    getObjectIfExists(rs, "min_img_quality_max_percent"),
                    getObjectIfExists(rs, "min_img_quality_min_percent") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setMinimumImageQualityPercentStats(createTotalAvgMaxMinTrendValueStat(rs, values, "min_img_quality_trend"));
            }

            values = new Object[] { getObjectIfExists(rs, "recv_total_audio_kbyte"),
                    getObjectIfExists(rs, "recv_avg_audio_kbit"), getObjectIfExists(rs, "recv_max_audio_kbit"),
                    getObjectIfExists(rs, "recv_min_audio_kbit") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setAudioReceiveStats(createTotalAvgMaxMinTrendValueStat(rs, values, "recv_audio_trend"));
            }
            
            values = new Object[] { getObjectIfExists(rs, "sent_total_audio_kbyte"),
                    getObjectIfExists(rs, "sent_avg_audio_kbit"), getObjectIfExists(rs, "sent_max_audio_kbit"),
                    getObjectIfExists(rs, "sent_min_audio_kbit") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setAudioSentStats(createTotalAvgMaxMinTrendValueStat(rs, values, "sent_audio_trend"));
            }

            values = new Object[] { getObjectIfExists(rs, "recv_total_img_kbyte"),
                    getObjectIfExists(rs, "recv_avg_img_kbit"), getObjectIfExists(rs, "recv_max_img_kbit"),
                    getObjectIfExists(rs, "recv_min_img_kbit") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setImagingReceiveStats(createTotalAvgMaxMinTrendValueStat(rs, values, "recv_img_trend"));
            }
            
            values = new Object[] { getObjectIfExists(rs, "sent_total_img_kbyte"),
                    getObjectIfExists(rs, "sent_avg_img_kbit"), getObjectIfExists(rs, "sent_max_img_kbit"),
                    getObjectIfExists(rs, "sent_min_img_kbit") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setImagingSentStats(createTotalAvgMaxMinTrendValueStat(rs, values, "sent_img_trend"));
            }

            values = new Object[] { getObjectIfExists(rs, "recv_total_usb_kbyte"),
                    getObjectIfExists(rs, "recv_avg_usb_kbit"), getObjectIfExists(rs, "recv_max_usb_kbit"),
                    getObjectIfExists(rs, "recv_min_usb_kbit") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setUsbReceiveStats(createTotalAvgMaxMinTrendValueStat(rs, values, "recv_usb_trend"));
            }
            
            values = new Object[] { getObjectIfExists(rs, "sent_total_usb_kbyte"),
                    getObjectIfExists(rs, "sent_avg_usb_kbit"), getObjectIfExists(rs, "sent_max_usb_kbit"),
                    getObjectIfExists(rs, "sent_min_usb_kbit") };
            if (objectArrayContainsNonNull(values)) {
                dispStats.setUsbSentStats(createTotalAvgMaxMinTrendValueStat(rs, values, "sent_usb_trend"));
            }

            Object value = getObjectIfExists(rs, "recv_packet_loss_percent");
            dispStats.setReceivePacketLossPercent(value != null ? ((Number) value).floatValue() : null);

            value = getObjectIfExists(rs, "sent_packet_loss_percent");
            dispStats.setSentPacketLossPercent(value != null ? ((Number) value).floatValue() : null);

            // The details column must come back as a Map, or this cast fails.
            dispStats.setDetailsMap((Map) rs.getObject("details"));
            // The guard skips building the string when trace logging is off.
            if (getLog().isTraceEnabled()) {
                getLog().trace("Read display proto record: " + dispStats);
            }
            return dispStats;
        }
    }
    
    private class LoginStatisticsRowMapper extends AbstractLoggingRowMapper {
        private Map<Integer, User> idUserMap;
        private boolean shallow;

        public LoginStatisticsRowMapper(Map<Integer, User> idUserMap, boolean shallow) {
            this.idUserMap = idUserMap;
            this.shallow = shallow;
        }

        @Override
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            LoginStatistics loginStats = new LoginStatistics();
            loginStats.setName(rs.getString("name"));
            loginStats.setLoginTime(getDate(rs, "login_time"));
            loginStats.setLogoutTime(getDate(rs, "logout_time"));
            // In shallow mode the user is never resolved, so no user DAO calls are made and no
            // user is set.
            if (!shallow) {
                // NULL is checked first because getInt returns 0 for SQL NULL, which would look
                // like a real id.
                if (getObjectIfExists(rs, "user_id") != null) {
                    int userId = rs.getInt("user_id");
                    User user = idUserMap.get(userId);
                    if (user == null) {
                        user = (User) getUserDao().getById(userId);
                        // A null result is also stored, but get() still returns null, so the DAO
                        // is queried again for that id.
                        idUserMap.put(userId, user);
                    }
                    loginStats.setUser(user);
                }
            }
            Object value = getObjectIfExists(rs, "login_delay_ms");
            if (value != null) {
                loginStats.setLoginDelayMs(((Number) value).floatValue());
            }
            value = getObjectIfExists(rs, "network_id");
            if (value != null) {
                // Networks are not cached, so each row with a network id calls the network DAO.
                loginStats.setNetwork((Network) (getNetworkDao().getById(((Number) value).intValue())));
            }
            value = getObjectIfExists(rs, "remote_ip");
            if (value != null) {
                // A literal IP is parsed without a lookup, while a host name triggers name
                // resolution. On failure the address stays unset and the row is still mapped.
                try {
                    loginStats.setRemoteAddress(InetAddress.getByName(value.toString()));
                } catch (UnknownHostException e) {
                    getLog().warn("Failed inet conversion", e);
                }
            }
            loginStats.setRemoteMachineName(rs.getString("remote_machine_name"));
            value = getObjectIfExists(rs, "error");
            if (value != null) {
                loginStats.setErrorString(value.toString());
            }
            value = getObjectIfExists(rs, "status");
            if (value != null) {
                // valueOf throws for a status that is not a LoginStatus constant, which fails the
                // whole row.
                loginStats.setStatus(LoginStatistics.LoginStatus.valueOf(value.toString()));
            }
            // getBoolean returns false for SQL NULL.
            loginStats.setAdmin(rs.getBoolean("is_admin"));
            loginStats.setUserOsId(rs.getString("user_os_id"));
            loginStats.setFirstRecord(rs.getBoolean("first_record"));
            return loginStats;
        }
    }
}
