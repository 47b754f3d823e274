/*
 * Exposes alert operations as a SOAP endpoint, passing listing, counting, lookup and deletion
 * straight to the local alert DAO. Saving also copies the stored alert to a second DAO whenever
 * the portal record names a support center server. All three DAOs are injected through the setters
 * before any request arrives, and the service methods read them back through the getters.
 */
package com.bellator.identity.imanager.backend.server;

import com.bellator.common.logging.LoggingObject;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.Alert;
import com.bellator.identity.common.data.AlertCategory;
import com.bellator.identity.common.data.AlertContainer;
import com.bellator.identity.common.data.AlertType;
import com.bellator.identity.common.data.DefaultAlert;
import com.bellator.identity.common.data.Portal;
import com.bellator.identity.common.data.SortDirection;
import com.bellator.identity.imanager.backend.dao.data.AlertDao;
import com.bellator.identity.imanager.backend.dao.data.PortalDao;
import com.bellator.identity.imanager.backend.service.AlertService;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(endpointInterface = "com.bellator.identity.imanager.backend.service.AlertService",
    serviceName = "AlertService", portName = "AlertService")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT,
    use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.BARE)
@SuppressWarnings("unused")
public class DefaultAlertServiceImpl implements AlertService {

  private AlertDao alertDao;
  /**
   * Receives the support center copies made in save; no other method uses it.
   */
  private AlertDao supportCenterAlertDao;
  /**
   * Read only in save, to get the portal settings that decide whether a support center copy is
   * made.
   */
  private PortalDao portalDao;

  private LoggingObject log = LoggingObject.createLog(getClass());

  /**
   * Getter for Spring.
   *
   * @return The Alert DAO.
   */
  public AlertDao getAlertDao() {
    return alertDao;
  }

  /**
   * Setter for Spring.
   *
   * @param alertDao The Alert DAO.
   */
  public void setAlertDao(AlertDao alertDao) {
    this.alertDao = alertDao;
  }

  /**
   * Getter for Spring.
   *
   * @return The SupportCenter Alert DAO.
   */
  public AlertDao getSupportCenterAlertDao() {
    return supportCenterAlertDao;
  }

  /**
   * Setter for Spring.
   *
   * @param alertDao The SupportCenter Alert DAO.
   */
  public void setSupportCenterAlertDao(AlertDao alertDao) {
    this.supportCenterAlertDao = alertDao;
  }

  /**
   * Getter for Spring.
   * @return The Portal DAO.
   */
  public PortalDao getPortalDao() {
    return portalDao;
  }

  /**
   * Setter for Spring.
   * @param portalDao The Portal DAO.
   */
  public void setPortalDao(PortalDao portalDao) {
    this.portalDao = portalDao;
  }

  @Override
  public AlertContainer getAlerts(Date startTime, Date endTime, AlertCategory[] categories,
      AlertType[] types, String filter, String[] orderByColumnNames,
      SortDirection[] orderByDirections, int startAt, int maxRecordsPerPage)
          throws ServiceException {
    // Paging, sorting and filtering are all done by the DAO; this only wraps the returned page in
    // a container.
    return new AlertContainer(
        getAlertDao().get(startTime, endTime, categories, types, filter, orderByColumnNames,
            orderByDirections, startAt, maxRecordsPerPage));
  }

  @Override
  public int getCount(Date startTime, Date endTime, AlertCategory[] categories, AlertType[] types,
      String filter)
          throws ServiceException {
    return getAlertDao().count(startTime, endTime, categories, types, filter);
  }

  @Override
  public void delete(DefaultAlert alert) throws ServiceException {
    getAlertDao().delete(alert);
  }

  @Override
  public DefaultAlert getAlert(int id) throws ServiceException {
    Alert alert = getAlertDao().getById(id);
    // The DAO may return a different Alert subtype, so it is copied into a DefaultAlert to make
    // the cast below hold; a null result passes through unchanged.
    if (alert != null && !(alert instanceof DefaultAlert)) {
      alert = new DefaultAlert(alert);
    }
    return (DefaultAlert) alert;
  }

  @Override
  public DefaultAlert save(DefaultAlert alert) throws ServiceException {
    Alert savedAlert = getAlertDao().save(alert);

    // check if we should also send it to the support center
    Portal portal = getPortalDao().getPortal();
    // The support center copy is made only when the portal names a support center server;
    // otherwise only the local save happens.
    if (StringUtil.defined(portal.getSupportCenterServer())) {
      DefaultAlert scAlert = new DefaultAlert(savedAlert);
      // Clears the id that the local save gave, so the copy does not carry it.
      scAlert.setId(0);

      scAlert.setSource(portal.getInviteUrl());
      try {
        log.debug("changing alert's reportUrl for support center");
        URL localUrl = scAlert.getReportUrl();
        String newUrl = localUrl.toString().replace(localUrl.getHost(),
            portalDao.getPortal().getSupportCenterServer());
        newUrl = newUrl + "/srchub/" + scAlert.getSource();
        scAlert.setReportUrl(new URL(newUrl));
      }
      catch (MalformedURLException e) {
        // The copy is still saved below, keeping whatever report URL it held before the rewrite.
        log.warn("Failed to replace host in url", e);
      }

      getSupportCenterAlertDao().save(scAlert);
    }

    if (alert != null && !(alert instanceof DefaultAlert)) {
      alert = new DefaultAlert(alert);
    }
    // Returns the caller's argument, not the object returned by the DAO save.
    return alert;
  }
}
