/*
 * Holds a trend as two lists of `Double`, one normalized and one raw.
 */
package com.bellator.identity.common.data.stats;

import com.bellator.common.annotations.AffectsEquals;
import com.bellator.common.annotations.AffectsHashCode;
import com.bellator.common.util.ObjectUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Trend implements Serializable {
	private List<Double> normalized;
	private List<Double> raw;

	public Trend() {
	}

	/**
	 * Boxes each array element in order, so `{0.5, 1.0}` becomes the list `[0.5, 1.0]`. A `null`
	 * array leaves `normalized` null, and this constructor never sets `raw`.
	 */
	public Trend( final double[] normalized ) {
		if ( normalized != null ) {
			this.normalized = new ArrayList<Double>( normalized.length );
			for ( final double normValue : normalized ) {
				final Double d = new Double( normValue );
				this.normalized.add( d );
			}
		}
	}

	/**
	 * Both getters carry the equality and hash markers so that `equals` and `hashCode` cover the
	 * same two lists. Keep the markers in step when adding fields.
	 */
	@AffectsEquals
	@AffectsHashCode
	public List<Double> getNormalized() {
		return ( this.normalized );
	}

	public void setNormalized( final List<Double> normalized ) {
		this.normalized = normalized;
	}

	@AffectsEquals
	@AffectsHashCode
	public List<Double> getRaw() {
		return ( this.raw );
	}

	public void setRaw( final List<Double> raw ) {
		this.raw = raw;
	}

	@Override
	public boolean equals( final Object obj ) {
		return ( ObjectUtil.equalsViaAnnotations( this, obj ) );
	}

	@Override
	public int hashCode() {
		return ( ObjectUtil.hashCodeViaAnnotations( this ) );
	}
}
