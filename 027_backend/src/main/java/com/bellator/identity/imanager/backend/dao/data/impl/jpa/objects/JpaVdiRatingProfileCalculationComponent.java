/*
 * Maps one calculation component of a VDI rating profile onto
 * tnt_config.vdi_rating_profile_components, with a sequence-generated id, a version column for
 * optimistic locking, and axis and comparison stored as enum names. The calculator is held as a
 * Class but persisted as its class name. The name getter derives the column from the class, and
 * the setter loads the class back by name. Components are built from plain ones by copying and
 * turned back into plain ones by detach.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects;

import com.bellator.common.logging.LoggingObject;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfileAxis;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfileCalculationComponent;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfileCalculatorComparison;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Version;

@Entity
@Table(schema="tnt_config",name="vdi_rating_profile_components")
public class JpaVdiRatingProfileCalculationComponent extends VdiRatingProfileCalculationComponent
implements JpaObject<VdiRatingProfileCalculationComponent> 
{

	/**
	 * Used only to report class names that cannot be loaded when the calculator column is read
	 * back.
	 */
	private static final LoggingObject LOG = LoggingObject.createLog(JpaVdiRatingProfileCalculationComponent.class);

	public JpaVdiRatingProfileCalculationComponent() {
		super();
	}

	public JpaVdiRatingProfileCalculationComponent(VdiRatingProfileCalculationComponent comp) {
		super();
		copy(comp,this);
	}

	@Override
	public VdiRatingProfileCalculationComponent detach() {
		return new VdiRatingProfileCalculationComponent(this);
	}

	@Override @Column(name="add_info") @Basic
	public String getAdditionalInformation() {
		return super.getAdditionalInformation();
	}

	/**
	 * Stored by constant name, so renaming a VdiRatingProfileAxis or
	 * VdiRatingProfileCalculatorComparison constant breaks rows that are already saved.
	 */
	@Override @Column(name="axis") @Enumerated(EnumType.STRING)
	public VdiRatingProfileAxis getAxis() {
		return super.getAxis();
	}

	@Override @Column(name="comparison") @Enumerated(EnumType.STRING)
	public VdiRatingProfileCalculatorComparison getComparison() {
		return super.getComparison();
	}

	@Override @Column(name="fair_threshold") @Basic
	public Double getFairThreshold() {
		return super.getFairThreshold();
	}

	@Override @Id @GeneratedValue(generator="VdiRatingProfCompSeq") @SequenceGenerator(name="VdiRatingProfCompSeq",sequenceName="tnt_config.vdi_rating_profile_components_id_seq")
	public Integer getId() {
		return super.getId();
	}

	@Override @Column(name="poor_threshold") @Basic
	public Double getPoorThreshold() {
		return super.getPoorThreshold();
	}

	@Override @Column(name="version",nullable=false) @Version
	public Integer getVersion() {
		return super.getVersion();
	}

	/**
	 * The column is non-null, so a calculator class must be set before saving. A merge also reads
	 * this from the new, still empty copy it fills, hence null without a class.
	 */
	@Column(name="calculator_classname",nullable=false) @Basic
	public String getCalculatorClassname() {
		// Class.getName gives the binary name, so a nested calculator class is stored in the form
		// Outer$Inner, which is the form Class.forName expects back.
		return getCalculatorClass() != null ? getCalculatorClass().getName() : null;
	}

	@Override @Column(name="weight", nullable=true) @Basic
	public Float getWeight() {
		return super.getWeight();
	}
	public void setCalculatorClassname(String className) {
		try {
			// If the name cannot be loaded, the error is logged and the previous calculator class
			// stays in place. A null name makes Class.forName throw NullPointerException, which is
			// not caught here.
			setCalculatorClass((Class<com.bellator.identity.common.data.stats.vdirating.VdiRatingProfileCalculator>) Class.forName(className));
		} catch (ClassNotFoundException e) {
			LOG.error("Invalid calculator classname: "+className, e);
		}
	}

}
