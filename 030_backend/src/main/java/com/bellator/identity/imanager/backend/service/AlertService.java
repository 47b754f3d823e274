package com.bellator.identity.imanager.backend.service;

import com.bellator.identity.common.ServiceException;
import com.bellator.identity.common.data.AlertCategory;
import com.bellator.identity.common.data.AlertContainer;
import com.bellator.identity.common.data.AlertType;
import com.bellator.identity.common.data.DefaultAlert;
import com.bellator.identity.common.data.SortDirection;

import java.util.Date;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

@WebService(name = "AlertService",
    targetNamespace = "http://www.bellator.com/identity/imanager/backend")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT,
    use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface AlertService {

  /**
   * Gets a list of {@link DefaultAlert} instances.
   * @param startTime The start time.
   * @param endTime The end time.
   * @param categories The categories.
   * @param types The types.
   * @param filter The filter.
   * @param orderByColumnNames The order by column names.
   * @param orderByDirections The order by directions.
   * @param startAt Where to start displaying records.
   * @param maxRecordsPerPage The maximum number of records. Only the first maxRecordsPerPage
   * records will be returned.
   * @return The alerts.
   * @throws ServiceException On an error.
   */
  @WebMethod(action="getAlerts")
  @WebResult(name="alerts")
  public AlertContainer getAlerts(
          @WebParam(name = "startTime") Date startTime,
          @WebParam(name = "endTime") Date endTime,
          @WebParam(name = "categories") AlertCategory[] categories,
          @WebParam(name = "types") AlertType[] types,
          @WebParam(name = "filter") String filter,
          @WebParam(name = "orderByNames") String[] orderByColumnNames,
          @WebParam(name = "orderByDirections") SortDirection[] orderByDirections,
          @WebParam(name = "start") int startAt,
          @WebParam(name = "maxRecordsPerPage") int maxRecordsPerPage)
          throws ServiceException;

  /**
   * Get the the number of alerts based on criteria.
   * @param startTime The start time.
   * @param endTime The end time.
   * @param categories The categories.
   * @param types The types.
   * @param filter The filter.
   * @return The count of the records in the db.
   */
  @WebMethod(action="getCountAlerts")
  @WebResult(name = "count")
  public int getCount(
      @WebParam(name = "startTime") Date startTime,
      @WebParam(name = "endTime") Date endTime,
      @WebParam(name = "categories") AlertCategory[] categories,
      @WebParam(name = "types") AlertType[] types,
      @WebParam(name = "filter") String filter) throws ServiceException;

  /**
   * Remove a Alert.
   *
   * @param alert The alert to remove.
   * @throws ServiceException On an error.
   */
  @WebMethod(action = "delete")
  public void delete(@WebParam(name = "alert") DefaultAlert alert) throws ServiceException;

  /**
   * Get an alert by it's id.
   * @param id The alert ID.
   * @return The alert.
   * @throws ServiceException On an error.
   */
  @WebMethod(action="getAlert")
  @WebResult(name="alert")
  public DefaultAlert getAlert(
      @WebParam(name = "alertId") int id) throws ServiceException;

  /**
   * Save an alert.
   * @param alert The alert to save.
   * @return The saved alert.
   * @throws ServiceException On an error.
   */
  @WebMethod(action = "save")
  @WebResult(name = "savedAlert")
  DefaultAlert save(@WebParam(name = "alert") DefaultAlert alert) throws ServiceException;
}
