/*
 * A contract for a source that keeps a set of alert listeners and raises alerts to them. Listeners
 * can be added or removed one at a time, or the whole set can be replaced.
 */
package com.bellator.identity.common.data;

import java.util.Date;
import java.util.Set;

public interface AlertGenerator
{
  void addAlertGeneratedListener(AlertGeneratedListener alertGeneratedListener);

  void removeAlertGeneratedListener(AlertGeneratedListener alertGeneratedListener);

  void setAlertGeneratedListeners(Set<AlertGeneratedListener> alertGeneratedListeners);

  Set<AlertGeneratedListener> getAlertGeneratedListeners();

  /**
   * Takes the same five values that AlertGeneratedEvent's constructor takes, apart from the event
   * source.
   */
  void alertGenerated(Date alertQueryStartDate,
                         Date alertQueryEndDate,
                         TrustedNetwork trustedNetwork,
                         Alert alert,
                         long alertValue);

}
