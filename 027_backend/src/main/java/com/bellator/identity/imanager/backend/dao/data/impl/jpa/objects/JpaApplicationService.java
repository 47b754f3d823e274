/*
 * JPA entity for application services in the tnt_config.application_service table. Its annotated
 * getters map the inherited DefaultApplicationService properties to columns. Ids come from a
 * sequence, and a version column is kept for JPA optimistic locking. detach copies the state into
 * a plain DefaultApplicationService.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects;

import com.bellator.identity.common.data.ApplicationService;
import com.bellator.identity.common.data.ApplicationServiceType;
import com.bellator.identity.common.data.DefaultApplicationService;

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
@Table(name = "application_service",schema = "tnt_config")
public class JpaApplicationService extends DefaultApplicationService implements JpaObject<ApplicationService>
{
    @Override
    public ApplicationService detach()
    {
        // The returned object is a fresh non-entity instance, so changing it does not touch the
        // managed entity.
        DefaultApplicationService das = new DefaultApplicationService();
        copy(this,das);
        return das;
    }

    @Column(name = "type", nullable = false, unique = false)
    @Enumerated(EnumType.STRING)
    @Basic
    @Override
    public ApplicationServiceType getType()
    {
        return super.getType();
    }

    @Id
    @GeneratedValue(generator = "AppServiceSeq")
    @SequenceGenerator(
        name = "AppServiceSeq",
        sequenceName = "tnt_config.application_service_id_seq"
    )
    @Override
    public Integer getId()
    {
        return super.getId();
    }

    /**
     * JPA checks and increments this value on each update. A stale copy then fails to update
     * instead of overwriting newer data.
     */
    @Version
    @Column(name = "version", nullable = false)
    @Override
    public Integer getVersion()
    {
        return super.getVersion();
    }

    @Override
    @Column(name = "name", nullable = false, unique = true)
    @Basic
    public String getName()
    {
        return super.getName();
    }

    @Override
    @Column(name = "description", nullable = true, unique = true)
    @Basic
    public String getDescription()
    {
        return super.getDescription();
    }
}
