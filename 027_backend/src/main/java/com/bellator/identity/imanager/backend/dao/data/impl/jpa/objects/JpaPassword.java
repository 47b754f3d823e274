/*
 * JPA entity for password records in tnt_config.passwords, tied to an owning object by its
 * associated object id. Ids come from a sequence, and the type is stored by name. detach returns a
 * plain Password copy made with BeanUtils property copying.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects;

import com.bellator.identity.common.data.Password;
import com.bellator.identity.common.data.PasswordType;

import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.springframework.beans.BeanUtils;

@Entity
@Table(name = "passwords",schema = "tnt_config")
public class JpaPassword extends Password implements JpaObject<Password>
{
    @Override
    public Password detach()
    {
        // The returned Password is a new non-entity instance holding copies of this entity's bean
        // properties.
        Password detachedPass = new Password();
        BeanUtils.copyProperties(this,detachedPass);
        return detachedPass;
    }

    @Basic
    @Column(name = "creation_time",nullable = false, unique = false)
    @Override
    public Date getCreationTime()
    {
        return super.getCreationTime();
    }

    @Basic
    @Column(name = "expiration_time",nullable = true, unique = false)
    @Override
    public Date getExpirationTime()
    {
        return super.getExpirationTime();
    }

    @Basic
    @Column(name="password", nullable = false,unique = false)
    @Override
    public String getPassword()
    {
        return super.getPassword();
    }

    @Column(name = "type", nullable = false, unique = false)
    @Enumerated(EnumType.STRING)
    @Basic
    @Override
    public PasswordType getType()
    {
        return super.getType();
    }

    @Basic
    @Column(name = "associated_object_id", nullable = false, unique = false)
    @Override
    public Integer getAssociatedObjectId()
    {
        return super.getAssociatedObjectId();
    }

    @Basic
    @Column(name = "deletion_time", nullable = true, unique = false)
    @Override
    public Date getDeletionTime()
    {
        return super.getDeletionTime();
    }


    @Id
    @Column(name = "id",nullable = false, unique = false)
    @GeneratedValue(generator = "PasswordSeq")
    @SequenceGenerator(
        name = "PasswordSeq",
        sequenceName = "tnt_config.passwords_id_seq"
    )
    @Override
    public Integer getId()
    {
        return super.getId();
    }

}
