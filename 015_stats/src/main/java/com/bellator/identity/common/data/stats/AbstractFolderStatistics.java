/*
 * Holds a folder's item count and size, along with the unit that size is expressed in. Equality,
 * hashing and the text form are all produced reflectively by ObjectUtil. The three getters are
 * marked with AffectsEquals and AffectsHashCode, which the annotation-driven equals and hashCode
 * rely on. All three values are boxed and may be null.
 */
package com.bellator.identity.common.data.stats;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

public abstract class AbstractFolderStatistics implements Serializable 
{
	private StatisticUnit sizeUnit;
	private Integer count;
	private Long size;

	@AffectsEquals
	@AffectsHashCode
	public StatisticUnit getSizeUnit() { return sizeUnit; }
	public void setSizeUnit(StatisticUnit sizeUnit) { this.sizeUnit = sizeUnit; }

	@AffectsEquals
	@AffectsHashCode
	public Integer getCount() { return count; }
	public void setCount(Integer count) { this.count = count;	}
	

	@AffectsEquals
	@AffectsHashCode
	public Long getSize() { return size; }
	public void setSize(Long size) { this.size = size; }
	
	public boolean equals (final Object obj) {
		return ObjectUtil.equalsViaAnnotations (this, obj);
	}

	public int hashCode ()
	{
		return ObjectUtil.hashCodeViaAnnotations (this);
	}

	public String toString ()
	{
		String strValue = null;
		// Reflection failures do not propagate. The exception's localized message becomes the
		// returned string, and that message may itself be null.
		try
		{
			strValue = ObjectUtil.toString (this);
		}
		catch (InvocationTargetException e)
		{
			strValue = e.getLocalizedMessage();
		}
		catch (IllegalAccessException e)
		{
			strValue = e.getLocalizedMessage();
		}

		return strValue;
	}

}
