/*
 * Maps a VDI rating profile and its calculation components onto tnt_config tables. Profiles get a
 * sequence-generated id, and a version column guards their updates. Components live in a separate
 * entity collection that is loaded eagerly and cascaded with every operation on the profile,
 * joined through the rating_profile_id column of the component table. setCalculationComponents
 * wraps plain components into new entities, and getCalculationComponents hands back detached plain
 * copies, so these two accessors only exchange non-entity components.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects;

import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfile;
import com.bellator.identity.common.data.stats.vdirating.VdiRatingProfileCalculationComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Version;

@Entity
@Table(schema="tnt_config",name="vdi_rating_profile")
public class JpaVdiRatingProfile extends VdiRatingProfile implements JpaObject<VdiRatingProfile> {

	public JpaVdiRatingProfile() {
		super();
	}

	public JpaVdiRatingProfile(VdiRatingProfile profile) {
		super();
		copy(profile,this);
	}

	public VdiRatingProfile detach() {
		return new VdiRatingProfile(this);
	}

	@Override @Column(name="creation_time", nullable=false) @Temporal(TemporalType.TIMESTAMP)
	public Date getCreationTime() {
		return super.getCreationTime();
	}

	@Override @Id @GeneratedValue(generator="VdiRatingProfSeq") @SequenceGenerator(name="VdiRatingProfSeq",sequenceName="tnt_config.vdi_rating_profile_id_seq")
	public Integer getId() {
		return super.getId();
	}

	@Override @Column(name="name",nullable=false,unique=true) @Basic
	public String getName() {
		return super.getName();
	}

	/**
	 * JPA raises this on each update and rejects a write that carries a stale value, so a profile
	 * that was changed elsewhere after loading cannot be saved over.
	 */
	@Override @Column(name="version",nullable=false) @Version
	public Integer getVersion() {
		return super.getVersion();
	}

	@Override @Column(name="add_info", nullable=true) @Basic
	public String getAdditionalInformation() {
		return super.getAdditionalInformation();
	}

	/**
	 * The persisted form of the components, and the only field this class adds; both component
	 * accessor pairs read or replace it.
	 */
	private Collection<JpaVdiRatingProfileCalculationComponent> jpaCalculationComponents;
	@OneToMany(fetch=FetchType.EAGER,cascade=CascadeType.ALL)
	@JoinColumn(name="rating_profile_id", nullable=false)
	public Collection<JpaVdiRatingProfileCalculationComponent> getJpaCalculationComponents() {
		return this.jpaCalculationComponents;
	}

	public void setJpaCalculationComponents(Collection<JpaVdiRatingProfileCalculationComponent> jpaCalculationComponents) {
		this.jpaCalculationComponents = jpaCalculationComponents;
	}

	public void setCalculationComponents(Collection<VdiRatingProfileCalculationComponent> calculationComponents) {
		Collection<JpaVdiRatingProfileCalculationComponent> jpaCol = null;
		if (calculationComponents != null) {
			// Each plain component is wrapped in a new entity built from it, and the whole
			// collection is replaced rather than merged; for example, two plain components give a
			// new list of two fresh entities.
			jpaCol = new ArrayList<JpaVdiRatingProfileCalculationComponent>(calculationComponents.size());
			for (VdiRatingProfileCalculationComponent comp : calculationComponents) {
				jpaCol.add(new JpaVdiRatingProfileCalculationComponent(comp));
			}
		}
		this.jpaCalculationComponents = jpaCol;
	}

	/**
	 * Transient, so JPA ignores this derived view. A null collection returns null, an empty one
	 * returns an empty unmodifiable collection, and each element is a fresh detached copy, so
	 * editing it does not touch the entity.
	 */
	@Transient
	public Collection<VdiRatingProfileCalculationComponent> getCalculationComponents() {
		Collection<VdiRatingProfileCalculationComponent> calculationComponents = null;
		if (jpaCalculationComponents != null) {
			calculationComponents = new ArrayList<VdiRatingProfileCalculationComponent>(jpaCalculationComponents.size());
			for (JpaVdiRatingProfileCalculationComponent jpaCalComp : jpaCalculationComponents) {
				calculationComponents.add(jpaCalComp.detach());
			}
		}
		if (calculationComponents == null) {
			return null;
		}
		return Collections.unmodifiableCollection(calculationComponents);
	}

}
