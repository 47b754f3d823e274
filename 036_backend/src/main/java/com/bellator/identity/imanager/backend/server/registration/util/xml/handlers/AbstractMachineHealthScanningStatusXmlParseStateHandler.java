/*
 * Collects per-product scan results into a status container inside the current report's machine
 * health statistics as SAX events arrive. A "product" start tag appends a fresh element to the
 * container's product list, and each later end tag writes its text into the last element of that
 * list. Closing the tag named by getEndOfContainerElementName() returns the state to
 * IN_STATS_MACHINE_HEALTH. Subclasses supply the container, the element type and that closing tag
 * name, so one handler serves several kinds of scanner.
 */
package com.bellator.identity.imanager.backend.server.registration.util.xml.handlers;

import com.bellator.common.util.DateUtil;
import com.bellator.identity.common.data.stats.AbstractScanningProductStatus;
import com.bellator.identity.common.data.stats.AbstractScanningStatus;
import com.bellator.identity.common.data.stats.MachineHealthStatistics;
import com.bellator.identity.common.data.stats.SummaryReport;
import com.bellator.identity.imanager.backend.server.registration.util.xml.ParseConfiguration;
import com.bellator.identity.imanager.backend.server.registration.util.xml.XmlParseState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * C is the container holding a collection of E product records; the state never changes on start
 * tags, only on the container's closing tag.
 */
public abstract class AbstractMachineHealthScanningStatusXmlParseStateHandler<C extends AbstractScanningStatus<E>, E extends AbstractScanningProductStatus> extends AbstractXmlParseStateHandler {

  @Override
  public XmlParseState startElement(ParseConfiguration parseConfiguration, XmlParseState currentState, SummaryReport currentReport,
      String uri, String localName, String qName, Attributes attributes) throws SAXException {
    XmlParseState nextState = currentState;
    // The list is created on first use, then one new record is appended per product, so the record
    // being filled is always the last one in the list.
    if (localName.equals("product")) {
      MachineHealthStatistics machineHealthStats = currentReport.getMachineHealthStatistics();
      C container = getContainer(machineHealthStats);
      if (container.getProductStatus() == null) {
        container.setProductStatus(new ArrayList<>());
      }
      container.getProductStatus().add(newElement());
    }
    if(getLog().isTraceEnabled()) {
      getLog().trace("start element {}, next state = {}", localName, nextState);
    }
    return nextState;
  }

  /**
   * Called on every start and end tag, so the container must already exist in the statistics; it
   * is not created here.
   */
  protected abstract C getContainer(MachineHealthStatistics machineHealthStats);

  protected abstract E newElement();

  /**
   * End tag that closes the whole block and hands control back to the machine health level.
   */
  protected abstract String getEndOfContainerElementName();

  @Override
  public XmlParseState endElement(ParseConfiguration parseConfiguration, XmlParseState currentState, SummaryReport currentReport,
      String uri, String localName, String qName, String elementValue) throws SAXException {
    XmlParseState nextState = currentState;
    if (localName.equals(getEndOfContainerElementName())) {
      nextState = XmlParseState.IN_STATS_MACHINE_HEALTH;
    } else {
      try {
        MachineHealthStatistics machineHealthStats = currentReport.getMachineHealthStatistics();
        Collection<E> elements = getContainer(machineHealthStats).getProductStatus();
        // The cast requires the product collection to be a List; the last entry is the record
        // appended by the most recent "product" start tag, which must come before its child tags.
        E element = ((List<E>) elements).get(elements.size() - 1);
        switch (localName) {
        case "status":
          // Case-insensitive match: "ON" or "On" gives true, while "off", "1" or "" give false.
          element.setEnabled(elementValue.equalsIgnoreCase("on"));
          break;
        case "provider":
          element.setProviderName(elementValue);
          break;
        case "lastScan":
          element.setLastScanTime(DateUtil.parseXsdDateTimeType(elementValue));
          break;
        case "lastSigUpdate":
          element.setLastSignatureUpdateTime(DateUtil.parseXsdDateTimeType(elementValue));
          break;
        case "sigUpToDate":
          // Only the exact string "1" means up to date; "true" or "01" give false.
          element.setSignaturesUpToDate(elementValue.equals("1"));
          break;
        case "threatCount":
          element.setThreatCount(Integer.parseInt(elementValue));
          break;
        case "product":
          // ignore - closing element
          break;
        default:
          getLog().warn("Unhandled stat element {}, value {}", localName, elementValue);
        }
      } catch (IllegalArgumentException e) {
        getLog().error("Invalid value {} for element {}", elementValue, localName);
      } 
    }
    if(getLog().isTraceEnabled()) {
      getLog().trace("end element {}, next state = {}", localName, nextState);
    }
    return nextState;
  }
}
