/*
 * Adds a delete time to an auditable data object, so that removal can be recorded as a timestamp
 * rather than by dropping the object. Equality, hashing and value copying each extend the parent's
 * versions with this one extra field.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;

import java.util.Date;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "SoftDeletableDataObjectType")
public abstract class AbstractSoftDeletableDataObject extends AbstractAuditableDataObject implements
                                                                                        SoftDeletableDataObject
{
  /**
   * Null means no delete time is recorded.
   */
  private Date deleteTime = null;

  protected AbstractSoftDeletableDataObject()
  {
  }

  /**
   * Runs the parent copy first and then setValues(data), so the delete time is filled from data
   * when the overridden copy applies.
   */
  protected AbstractSoftDeletableDataObject(DataObject data)
  {
    super(data);
    setValues(data);
  }

    @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
    {
      return true;
    }
    if (!(obj instanceof SoftDeletableDataObject))
    {
      return false;
    }

    // Two objects are equal only if the parent fields match and both delete times match;
    // ObjectUtil.equals is the comparison used, and two null times count as equal.
    return super.equals(obj) &&
           ObjectUtil.equals(getDeleteTime(), (((SoftDeletableDataObject) obj).getDeleteTime()));

  }

  public Date getDeleteTime()
  {
    return deleteTime;
  }

  @Override
  public int hashCode()
  {
    // A null delete time adds 0, so the result is then just the parent hash.
    return super.hashCode() ^ (getDeleteTime() != null ? getDeleteTime().hashCode() : 0);
  }

  public void setDeleteTime(Date deleteTime)
  {
    this.deleteTime = deleteTime;
  }

  public void setValues(DataObject data, boolean resetOwnedObjects)
  {
    // When data is not soft-deletable, this returns before calling the parent copy, so none of the
    // inherited fields are copied either.
    if (!(data instanceof SoftDeletableDataObject))
    {
      return;
    }

    super.setValues(data, resetOwnedObjects);

    setDeleteTime(((SoftDeletableDataObject) data).getDeleteTime());
  }
}
