/*
 * A callback that receives each AlertGeneratedEvent.
 */
package com.bellator.identity.common.data;

public interface AlertGeneratedListener
{
  public void alertGenerated(AlertGeneratedEvent event);
}
