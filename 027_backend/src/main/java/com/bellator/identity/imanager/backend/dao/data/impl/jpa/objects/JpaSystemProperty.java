/*
 * Maps system properties onto tnt_config.system_properties through annotated overrides of the
 * DefaultSystemProperty getters. Group and name together form the key, and the value is held in a
 * non-null column. detach copies the fields into a plain DefaultSystemProperty.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects;

import com.bellator.identity.common.data.DefaultSystemProperty;
import com.bellator.identity.common.data.SystemProperty;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.springframework.beans.BeanUtils;

@Entity
@Table(schema="tnt_config", name="system_properties")
public class JpaSystemProperty extends DefaultSystemProperty implements JpaObject<SystemProperty> {

	@Override @Id @Basic @Column(name="propgroup", nullable=false)
	public String getGroup() {
		return super.getGroup();
	}

	@Override @Id @Basic @Column(name="propname", nullable=false)
	public String getName() {
		return super.getName();
	}

	@Override @Basic @Column(name="propvalue", nullable=false)
	public String getValue() {
		return super.getValue();
	}

	@Override
	public SystemProperty detach() {
		DefaultSystemProperty sysProp = new DefaultSystemProperty();
		// Only properties that DefaultSystemProperty can write are copied.
		BeanUtils.copyProperties(this, sysProp);
		return sysProp;
	}

}
