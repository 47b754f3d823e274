package com.bellator.identity.imanager.backend.server.registration.util.xml;

import com.bellator.identity.common.data.stats.DisplayProtocolStatistics;
import com.bellator.identity.common.data.stats.DisplayProtocolValueStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns an update request document into a SummaryReport. Element handling depends
 * on parseState, so the order of start and end events decides where each value is stored.
 */
public class DefaultUpdateRequestXmlHandler extends DefaultHandler implements UpdateRequestXmlHandler {
  private static final Logger LOG;

  /**
   * Maps element local names to the keys used in the session details map. Names that are not
   * listed are stored under their own name.
   */
  private static final Map<String, String> DISPLAY_PROTOCOL_ELEMENT_MAP;

  /**
   * The report being filled. Display protocol entries are appended to it and always populated
   * through the last one.
   */
  private SummaryReport currentReport = null;

  /**
   * Tracks which part of the document is being read. Closing a session moves it back to
   * IN_DISPLAY_PROTOCOL_STATS.
   */
  private XmlParseState parseState = XmlParseState.IN_UPDATE_XML;

  /**
   * Raw text of every element in the current session, keyed by mapped name. It must be non-null
   * whenever a session element closes.
   */
  private Map<String, String> detailsMap = null;

  // Handles the end of an element inside a display protocol session: stores the raw value in the
  // details map and fills the matching value statistics of the last display protocol entry.
  private void endElementDisplayProtocolSession(String uri, String localName, String qName, String elementValue) throws SAXException, IOException {
    // Values always go to the most recently added display protocol entry, so that entry has to be
    // added before any element of its session closes. With an empty list currentStats is null.
    // Matching uses localName, which SAX fills only when namespace processing is on; otherwise
    // every name comparison below fails.
    DisplayProtocolStatistics currentStats = currentReport.getDisplayProtocolStatistics().size() > 0 ? ((List<DisplayProtocolStatistics>) currentReport.getDisplayProtocolStatistics()).get(currentReport.getDisplayProtocolStatistics().size() - 1) : null;

    // The closing session tag hands the collected details to the entry. Resetting parseState lets
    // later elements be handled at the statistics level, not as session fields.
    if (localName.equals("session")) {
      currentStats.setDetailsMap(detailsMap);

      // The guard keeps the details map from being turned into a string when trace logging is off.
      if (LOG.isTraceEnabled())
        LOG.trace("Display proto details: " + currentStats.getDetailsMap());

      parseState = XmlParseState.IN_DISPLAY_PROTOCOL_STATS;

    } else {
      // Every session element is recorded here, including names with no typed field below. Their
      // text is still kept in the details map.
      String mapKey = DISPLAY_PROTOCOL_ELEMENT_MAP.getOrDefault(localName, localName);

      // A repeated key with a non-empty value is joined with a comma, so "10" then "20" gives
      // "10,20". Joined values never pass through extendDetailsTrend.
      if (detailsMap.containsKey(mapKey) &&  StringUtils.isNotEmpty(elementValue)) {
        detailsMap.put(mapKey, detailsMap.get(mapKey) + "," + elementValue);

      } else {
        // A first occurrence, or any empty value, replaces what is stored under the key. So an
        // empty repeat overwrites an earlier value. The trend test is case-insensitive but needs
        // "trend" after position 0. "recvTrend" matches; a key that starts with "trend" does not.
        detailsMap.put(mapKey, (mapKey.toLowerCase().indexOf("trend") > 0) ? extendDetailsTrend(elementValue) : elementValue);
      }

      // Besides the raw details, known names also fill typed statistics. Total goes to
      // totalAllocated, Rate to averageUsed, Peak to peakUsed and Min to minUsed. Each group is
      // created on first use, so elements may arrive in any order, and a group with no elements
      // stays null.
      if (localName.equals("recvTotal")) {
        if (currentStats.getReceiveStats() == null)
          currentStats.setReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getReceiveStats().setTotalAllocated(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRate")) {
        if (currentStats.getReceiveStats() == null)
          currentStats.setReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getReceiveStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvPeak")) {
        if (currentStats.getReceiveStats() == null)
          currentStats.setReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getReceiveStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvMin")) {
        if (currentStats.getReceiveStats() == null)
          currentStats.setReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getReceiveStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvTrend")) {
        if (currentStats.getReceiveStats() == null)
          currentStats.setReceiveStats(new DisplayProtocolValueStatistics());

        // The normalized and raw trend elements write the same trends field. Each passes the
        // current trends to its helper and stores what it returns.
        currentStats.getReceiveStats().setTrends(setNormalizedTrends(currentStats.getReceiveStats().getTrends(), elementValue));

      } else if (localName.equals("recvTrend_raw")) {
        if (currentStats.getReceiveStats() == null)
          currentStats.setReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getReceiveStats().setTrends(setRawTrends(currentStats.getReceiveStats().getTrends(), elementValue, null));

      } else if (localName.equals("recvPacketLoss")) {
        // Packet loss is kept on the entry itself, not in a value group. The number is divided by
        // ten, so "25" becomes 2.5. Empty text leaves the field unset. Non-numeric text makes
        // Float.parseFloat throw NumberFormatException, which ends parsing.
        if (StringUtils.isNotEmpty(elementValue))
          currentStats.setReceivePacketLossPercent(Float.parseFloat(elementValue) / 10f);

      } else if (localName.equals("sentTotal")) {
        if (currentStats.getSentStats() == null)
          currentStats.setSentStats(new DisplayProtocolValueStatistics());

        currentStats.getSentStats().setTotalAllocated(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRate")) {
        if (currentStats.getSentStats() == null)
          currentStats.setSentStats(new DisplayProtocolValueStatistics());

        currentStats.getSentStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentPeak")) {
        if (currentStats.getSentStats() == null)
          currentStats.setSentStats(new DisplayProtocolValueStatistics());

        currentStats.getSentStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentMin")) {
        if (currentStats.getSentStats() == null)
          currentStats.setSentStats(new DisplayProtocolValueStatistics());

        currentStats.getSentStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentTrend")) {
        if (currentStats.getSentStats() == null)
          currentStats.setSentStats(new DisplayProtocolValueStatistics());

        currentStats.getSentStats().setTrends(setNormalizedTrends(currentStats.getSentStats().getTrends(), elementValue));

      } else if (localName.equals("sentTrend_raw")) {
        if (currentStats.getSentStats() == null)
          currentStats.setSentStats(new DisplayProtocolValueStatistics());

        currentStats.getSentStats().setTrends(setRawTrends(currentStats.getSentStats().getTrends(), elementValue, null));

      } else if (localName.equals("sentPacketLoss")) {
        // Same scaling as receive packet loss: "7" becomes 0.7, and empty text leaves the field
        // unset.
        if (StringUtils.isNotEmpty(elementValue))
          currentStats.setSentPacketLossPercent(Float.parseFloat(elementValue) / 10f);

      } else if (localName.equals("roundTripLatency")) {
        // Round-trip latency has no total element. Only average, peak, min and the two trend forms
        // exist, so totalAllocated is never set for this group.
        if (currentStats.getRoundTripLatencyStats() == null)
          currentStats.setRoundTripLatencyStats(new DisplayProtocolValueStatistics());

        currentStats.getRoundTripLatencyStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("roundTripLatencyPeak")) {
        if (currentStats.getRoundTripLatencyStats() == null)
          currentStats.setRoundTripLatencyStats(new DisplayProtocolValueStatistics());

        currentStats.getRoundTripLatencyStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("roundTripLatencyMin")) {
        if (currentStats.getRoundTripLatencyStats() == null)
          currentStats.setRoundTripLatencyStats(new DisplayProtocolValueStatistics());

        currentStats.getRoundTripLatencyStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("roundTripLatencyTrend")) {
        if (currentStats.getRoundTripLatencyStats() == null)
          currentStats.setRoundTripLatencyStats(new DisplayProtocolValueStatistics());

        currentStats.getRoundTripLatencyStats().setTrends(setNormalizedTrends(currentStats.getRoundTripLatencyStats().getTrends(), elementValue));

      } else if (localName.equals("roundTripLatencyTrend_raw")) {
        if (currentStats.getRoundTripLatencyStats() == null)
          currentStats.setRoundTripLatencyStats(new DisplayProtocolValueStatistics());

        currentStats.getRoundTripLatencyStats().setTrends(setRawTrends(currentStats.getRoundTripLatencyStats().getTrends(), elementValue, null));

      } else if (localName.equals("recvTotalAudio")) {
        if (currentStats.getAudioReceiveStats() == null)
          currentStats.setAudioReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioReceiveStats().setTotalAllocated(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateAudio")) {
        if (currentStats.getAudioReceiveStats() == null)
          currentStats.setAudioReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioReceiveStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateAudioPeak")) {
        if (currentStats.getAudioReceiveStats() == null)
          currentStats.setAudioReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioReceiveStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateAudioMin")) {
        if (currentStats.getAudioReceiveStats() == null)
          currentStats.setAudioReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioReceiveStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateAudioTrend")) {
        if (currentStats.getAudioReceiveStats() == null)
          currentStats.setAudioReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioReceiveStats().setTrends(setNormalizedTrends(currentStats.getAudioReceiveStats().getTrends(), elementValue));

      } else if (localName.equals("recvRateAudioTrend_raw")) {
        if (currentStats.getAudioReceiveStats() == null)
          currentStats.setAudioReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioReceiveStats().setTrends(setRawTrends(currentStats.getAudioReceiveStats().getTrends(), elementValue, null));

      } else if (localName.equals("sentTotalAudio")) {
        if (currentStats.getAudioSentStats() == null)
          currentStats.setAudioSentStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioSentStats().setTotalAllocated(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateAudio")) {
        if (currentStats.getAudioSentStats() == null)
          currentStats.setAudioSentStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioSentStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateAudioPeak")) {
        if (currentStats.getAudioSentStats() == null)
          currentStats.setAudioSentStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioSentStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateAudioMin")) {
        if (currentStats.getAudioSentStats() == null)
          currentStats.setAudioSentStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioSentStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateAudioTrend")) {
        if (currentStats.getAudioSentStats() == null)
          currentStats.setAudioSentStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioSentStats().setTrends(setNormalizedTrends(currentStats.getAudioSentStats().getTrends(), elementValue));

      } else if (localName.equals("sentRateAudioTrend_raw")) {
        if (currentStats.getAudioSentStats() == null)
          currentStats.setAudioSentStats(new DisplayProtocolValueStatistics());

        currentStats.getAudioSentStats().setTrends(setRawTrends(currentStats.getAudioSentStats().getTrends(), elementValue, null));

      } else if (localName.equals("recvTotalImaging")) {
        if (currentStats.getImagingReceiveStats() == null)
          currentStats.setImagingReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingReceiveStats().setTotalAllocated(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateImaging")) {
        if (currentStats.getImagingReceiveStats() == null)
          currentStats.setImagingReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingReceiveStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateImagingPeak")) {
        if (currentStats.getImagingReceiveStats() == null)
          currentStats.setImagingReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingReceiveStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateImagingMin")) {
        if (currentStats.getImagingReceiveStats() == null)
          currentStats.setImagingReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingReceiveStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateImagingTrend")) {
        if (currentStats.getImagingReceiveStats() == null)
          currentStats.setImagingReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingReceiveStats().setTrends(setNormalizedTrends(currentStats.getImagingReceiveStats().getTrends(), elementValue));

      } else if (localName.equals("recvRateImagingTrend_raw")) {
        if (currentStats.getImagingReceiveStats() == null)
          currentStats.setImagingReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingReceiveStats().setTrends(setRawTrends(currentStats.getImagingReceiveStats().getTrends(), elementValue, null));

      } else if (localName.equals("sentTotalImaging")) {
        if (currentStats.getImagingSentStats() == null)
          currentStats.setImagingSentStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingSentStats().setTotalAllocated(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateImaging")) {
        if (currentStats.getImagingSentStats() == null)
          currentStats.setImagingSentStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingSentStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateImagingPeak")) {
        if (currentStats.getImagingSentStats() == null)
          currentStats.setImagingSentStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingSentStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateImagingMin")) {
        if (currentStats.getImagingSentStats() == null)
          currentStats.setImagingSentStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingSentStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateImagingTrend")) {
        if (currentStats.getImagingSentStats() == null)
          currentStats.setImagingSentStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingSentStats().setTrends(setNormalizedTrends(currentStats.getImagingSentStats().getTrends(), elementValue));

      } else if (localName.equals("sentRateImagingTrend_raw")) {
        if (currentStats.getImagingSentStats() == null)
          currentStats.setImagingSentStats(new DisplayProtocolValueStatistics());

        currentStats.getImagingSentStats().setTrends(setRawTrends(currentStats.getImagingSentStats().getTrends(), elementValue, null));

      } else if (localName.equals("recvTotalUsb")) {
        if (currentStats.getUsbReceiveStats() == null)
          currentStats.setUsbReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbReceiveStats().setTotalAllocated(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateUsb")) {
        if (currentStats.getUsbReceiveStats() == null)
          currentStats.setUsbReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbReceiveStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateUsbPeak")) {
        if (currentStats.getUsbReceiveStats() == null)
          currentStats.setUsbReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbReceiveStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateUsbMin")) {
        if (currentStats.getUsbReceiveStats() == null)
          currentStats.setUsbReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbReceiveStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("recvRateUsbTrend")) {
        if (currentStats.getUsbReceiveStats() == null)
          currentStats.setUsbReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbReceiveStats().setTrends(setNormalizedTrends(currentStats.getUsbReceiveStats().getTrends(), elementValue));

      } else if (localName.equals("recvRateUsbTrend_raw")) {
        if (currentStats.getUsbReceiveStats() == null)
          currentStats.setUsbReceiveStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbReceiveStats().setTrends(setRawTrends(currentStats.getUsbReceiveStats().getTrends(), elementValue, null));

      } else if (localName.equals("sentTotalUsb")) {
        if (currentStats.getUsbSentStats() == null)
          currentStats.setUsbSentStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbSentStats().setTotalAllocated(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateUsb")) {
        if (currentStats.getUsbSentStats() == null)
          currentStats.setUsbSentStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbSentStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateUsbPeak")) {
        if (currentStats.getUsbSentStats() == null)
          currentStats.setUsbSentStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbSentStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateUsbMin")) {
        if (currentStats.getUsbSentStats() == null)
          currentStats.setUsbSentStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbSentStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("sentRateUsbTrend")) {
        if (currentStats.getUsbSentStats() == null)
          currentStats.setUsbSentStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbSentStats().setTrends(setNormalizedTrends(currentStats.getUsbSentStats().getTrends(), elementValue));

      } else if (localName.equals("sentRateUsbTrend_raw")) {
        if (currentStats.getUsbSentStats() == null)
          currentStats.setUsbSentStats(new DisplayProtocolValueStatistics());

        currentStats.getUsbSentStats().setTrends(setRawTrends(currentStats.getUsbSentStats().getTrends(), elementValue, null));

      } else if (localName.equals("minimumImageQualityPercent")) {
        if (currentStats.getMinimumImageQualityPercentStats() == null)
          currentStats.setMinimumImageQualityPercentStats(new DisplayProtocolValueStatistics());

        currentStats.getMinimumImageQualityPercentStats().setAverageUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("minimumImageQualityPercentPeak")) {
        if (currentStats.getMinimumImageQualityPercentStats() == null)
          currentStats.setMinimumImageQualityPercentStats(new DisplayProtocolValueStatistics());

        currentStats.getMinimumImageQualityPercentStats().setPeakUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("minimumImageQualityPercentMin")) {
        if (currentStats.getMinimumImageQualityPercentStats() == null)
          currentStats.setMinimumImageQualityPercentStats(new DisplayProtocolValueStatistics());

        currentStats.getMinimumImageQualityPercentStats().setMinUsed(getDoubleOrNull(elementValue));

      } else if (localName.equals("minimumImageQualityPercentTrend")) {
        if (currentStats.getMinimumImageQualityPercentStats() == null)
          currentStats.setMinimumImageQualityPercentStats(new DisplayProtocolValueStatistics());

        currentStats.getMinimumImageQualityPercentStats().setTrends(setNormalizedTrends(currentStats.getMinimumImageQualityPercentStats().getTrends(), elementValue));

      } else if (localName.equals("minimumImageQualityPercentTrend_raw")) {
        if (currentStats.getMinimumImageQualityPercentStats() == null)
          currentStats.setMinimumImageQualityPercentStats(new DisplayProtocolValueStatistics());

        currentStats.getMinimumImageQualityPercentStats().setTrends(setRawTrends(currentStats.getMinimumImageQualityPercentStats().getTrends(), elementValue, null));
      }
    }
  }

}
