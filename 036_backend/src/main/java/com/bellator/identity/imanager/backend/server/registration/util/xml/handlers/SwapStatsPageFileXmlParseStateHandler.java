/*
 * Handles SAX end-element events while the parser is inside a page file entry of the swap
 * statistics. Each closing child tag writes its text into the newest PageFileStatistic of the
 * current report. The closing pagefile tag sends the parser back to the swap-statistics state.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.identity.common.data.stats.PageFileManagementType;
import com.bellator.identity.common.data.stats.PageFileStatistic;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.UpdateRequestXmlHandler;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;

import java.util.List;

import org.xml.sax.SAXException;

public class SwapStatsPageFileXmlParseStateHandler extends AbstractXmlParseStateHandler {
  @Override
  public XmlParseState endElement(final UpdateRequestXmlHandler xmlHandler,
                                  final ParseConfiguration parseConfiguration,
                                  final XmlParseState currentState,
                                  final SummaryReport currentReport,
                                  final String uri,
                                  final String localName,
                                  final String qName,
                                  final String elementValue) throws SAXException {
    // Every closing tag other than pagefile keeps the parser in its current state.
    XmlParseState nextParseState = currentState;
    if (localName.equals("pagefile")) {
      nextParseState = XmlParseState.IN_STATS_SWAP_STATS;
    } else {
      // The entry being filled is the last one in the page file list, so that list must be
      // non-empty here or get(size - 1) throws.
      final PageFileStatistic pageFileStat =
          ((List<PageFileStatistic>) currentReport.getSwapStatistics().getPageFileStatistics()).get(
              currentReport.getSwapStatistics().getPageFileStatistics().size() - 1);
      switch (localName) {
        case "location":
          pageFileStat.setLocation(elementValue);
          break;

        case "InitSize":
          // Non-numeric text makes Float.parseFloat throw a NumberFormatException, which this
          // method does not catch.
          pageFileStat.setInitSize(Float.parseFloat(elementValue));
          break;

        case "MaxSize":
          pageFileStat.setMaxSize(Float.parseFloat(elementValue));
          break;

        case "management":
          try {
            // Upper-casing the text makes the match against the enum constant names
            // case-insensitive.
            pageFileStat.setManagementType(PageFileManagementType.valueOf(elementValue.toUpperCase()));
          } catch (final IllegalArgumentException e) {
            getLog().warn("Invalid/unknown page file management type, setting to none ", e);
            pageFileStat.setManagementType(PageFileManagementType.NONE);
          }
          break;

        // Unrecognised child tags are ignored and leave the entry unchanged.
        default:
          break;
      }
    }
    return nextParseState;
  }
}
