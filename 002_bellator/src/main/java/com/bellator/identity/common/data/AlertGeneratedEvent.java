/*
 * An event carrying one generated alert together with the query window, the trusted network and a
 * numeric value. The fields are set once through the constructor, and only the alert can be
 * replaced later.
 */
package com.bellator.identity.common.data;

import java.util.Date;
import java.util.EventObject;

public class AlertGeneratedEvent extends EventObject
{


  /**
   * Start and end of the query period the alert came from; the getters return these same Date
   * objects.
   */
  private Date alertQueryStartDate;
  private Date alertQueryEndDate;
  private TrustedNetwork trustedNetwork;
  private Alert alert;
  /**
   * The long value passed in with the alert; this class reads nothing from it.
   */
  private long alertValue;

  public long getAlertValue()
  {
    return alertValue;
  }



  /**
   * EventObject rejects a null source with IllegalArgumentException, so source must be non-null.
   * The other arguments are stored without checks.
   */
  public AlertGeneratedEvent(Object source,
                             Date alertQueryStartDate,
                             Date alertQueryEndDate,
                             TrustedNetwork trustedNetwork,
                             Alert alert,
                             long alertValue)
  {
    super(source);
    this.alertQueryStartDate = alertQueryStartDate;
    this.alertQueryEndDate = alertQueryEndDate;
    this.trustedNetwork = trustedNetwork;
    this.alert = alert;
    this.alertValue = alertValue;
  }

  
  public Date getQueryStartDate()
  {
    return alertQueryStartDate;
  }

  public Date getQueryEndDate()
  {
    return alertQueryEndDate;
  }

  
  public TrustedNetwork getTrustedNetwork()
  {
    return trustedNetwork;
  }

  public Alert getAlert()
  {
    return alert;
  }

  /**
   * The only setter, so a listener can swap in a different Alert while the dates, network and
   * value stay fixed.
   */
  public void setAlert(Alert alert)
  {
    this.alert = alert;
  }


}
