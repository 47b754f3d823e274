/*
 * Declares how a URL to an archived report is built for an owner id.
 */
package com.bellator.identity.imanager.backend.dao.reporting;

import com.bellator.identity.common.data.ArchivedReport;

import java.net.URL;

public interface ReportLinkGenerator {
    URL generateReportLink(String ownerId, ArchivedReport report);
}
