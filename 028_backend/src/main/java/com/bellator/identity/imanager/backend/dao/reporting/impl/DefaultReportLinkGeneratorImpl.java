package com.bellator.identity.imanager.backend.dao.reporting.impl;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.data.ArchivedReport;
import com.bellator.identity.imanager.backend.dao.reporting.ReportLinkGenerator;
import com.bellator.identity.imanager.backend.i18n.Strings;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A default implementation of ReportLinkGenerator which provides a link to
 * the archived report download.
 */
public class DefaultReportLinkGeneratorImpl extends LoggingObject
    implements ReportLinkGenerator {

  /**
   * {@inheritDoc}
   */
  public URL generateReportLink(String mgrAddress, ArchivedReport report) {

    // Surround literal IPv6 address with []
    boolean isLiteralIpv6 = (mgrAddress.indexOf(':') > 0);

    // Format the link
    try {
      // Any ':' after the first character is taken as a literal IPv6 address and bracketed, so
      // fe80::1 becomes [fe80::1]. A colon at index 0 does not count. A null address throws
      // NullPointerException.
      return new URL(Strings.getString("DefaultReportLinkGeneratorImpl.ReportLink", new Object[] {
          (isLiteralIpv6 ? "[" : "") + mgrAddress + (isLiteralIpv6 ? "]" : ""),
          report.getResultsFilename() }));
    } catch (MalformedURLException e) {
      // The exception is wrapped unchecked, so this method declares no checked exception.
      throw new RuntimeException(e);
    }
  }
}
