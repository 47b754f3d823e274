/*
 * Abstract JPA entity that maps the properties of DefaultDesktopApplication to columns by
 * overriding its getters and annotating them. TABLE_PER_CLASS inheritance gives each concrete
 * subclass its own table, which holds all these columns. The process-name set has no column of its
 * own; it is stored as a single comma-joined string through the processNamesString property.
 * detach hands back a plain DefaultDesktopApplication copy.
 */
package com.bellator.identity.imanager.backend.dao.data.impl.jpa.objects;

import com.bellator.common.util.CollectionUtil;
import com.bellator.common.util.StringUtil;
import com.bellator.identity.common.data.DefaultDesktopApplication;
import com.bellator.identity.common.data.DesktopApplication;
import com.bellator.identity.common.data.DesktopApplicationType;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.SequenceGenerator;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Version;

@Entity
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
public abstract class AbstractJpaDesktopApplication extends DefaultDesktopApplication
    implements JpaObject<DesktopApplication>
{
    /**
     * Process names are split on this separator when read back. A name that itself contains a
     * comma comes back as two names.
     */
    private static final String PROCESS_NAME_SEPARATOR = ",";

    public AbstractJpaDesktopApplication()
    {
    }

    public AbstractJpaDesktopApplication(DesktopApplication app)
    {
        // Fills this entity from any DesktopApplication so the entity can be persisted.
        copy(app,this);
    }

    @Override
    @Column(name="creation_time",nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getCreationTime()
    {
        return super.getCreationTime();
    }

    @Override
    @Column(name="last_seen",nullable = true)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastSeenTime()
    {
        return super.getLastSeenTime();
    }

    @Override
    @Column(name="last_used",nullable = true)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastUsedTime()
    {
        return super.getLastUsedTime();
    }

    @Override
    @Column(name="description")
    @Basic
    public String getDescription()
    {
        return super.getDescription();
    }

    /**
     * The generator is declared once on the base getter, so every concrete subclass table draws
     * its ids from the same sequence.
     */
    @Override
    @Id
    @GeneratedValue(generator="DesktopAppSeq")
    @SequenceGenerator(
        name = "DesktopAppSeq",
        sequenceName = "tnt_config.desktop_app_id_seq"
    )
    public Integer getId()
    {
        return super.getId();
    }

    @Override
    @Column(name = "name", nullable = false)
    @Basic
    public String getName()
    {
        return super.getName();
    }

    @Override
    @Column(name = "publisher", nullable = true)
    @Basic
    public String getPublisher()
    {
        return super.getPublisher();
    }

    @Override
    @Column(name = "app_version", nullable = false)
    @Basic
    public String getAppVersion()
    {
        return super.getAppVersion();
    }

    @Basic
    @Column(name = "process_names")
    public String getProcessNamesString()
    {
        // Example: names {"a.exe","b.exe"} become "a.exe,b.exe". The order follows the set's
        // iteration order, and a null set stores null.
        return getProcessNames()!=null? CollectionUtil.join(getProcessNames(),PROCESS_NAME_SEPARATOR) : null;
    }

    /**
     * Example: "a.exe,b.exe,a.exe" becomes a set of two names, because duplicates collapse. A
     * string that StringUtil.defined rejects clears the set to null.
     */
    public void setProcessNamesString(String processNamesString)
    {
        if (StringUtil.defined(processNamesString))
        {
            // No trimming is done, so "a, b" yields the names "a" and " b".
            setProcessNames(new HashSet<>(Arrays.asList(processNamesString.split(PROCESS_NAME_SEPARATOR))));
        }
        else
            setProcessNames(null);
    }

    @Override
    public DesktopApplication detach()
    {
        // The copy has only base-class state. Subclasses that hold extra data must override this
        // method to carry it over.
        return new DefaultDesktopApplication(this);
    }

    @Override
    @Column(name = "version", nullable = false)
    @Version
    public void setVersion(Integer version)
    {
        super.setVersion(version);
    }

    @Override
    @Column(name="type")
    @Enumerated(EnumType.STRING)
    public DesktopApplicationType getType()
    {
        return super.getType();
    }

    @Override
    @Basic
    @Column(name="status")
    public int getStatus()
    {
        return super.getStatus();
    }
}
