/*
 * Groups a type code with a collection of health-result level descriptors, and maps the collection
 * for JAXB as a levels wrapper element holding one level element per descriptor, converted through
 * HealthResultLevelDescriptorAdapter. The no-argument constructor delegates to the copy
 * constructor with null, which leaves type at 0 and the collection null. Equality and hashing both
 * combine the type with the descriptor collection.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.ObjectUtil;
import com.bellator.identity.common.data.jaxb.adapters.HealthResultLevelDescriptorAdapter;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.CloneTransformer;

/**
 * The implementation of base HealthResultSummary.
 */
public class DefaultHealthResultSummary implements HealthResultSummary
{
    private Collection<HealthResultLevelDescriptor> levelDescriptors;

    private int type;

    /**
     * Creates a new DefaultHealthResultSummary object.
     */
    public DefaultHealthResultSummary()
    {
        this(null);
    }

    /**
     * Copy constructor
     *
     * @param hrs the summary to copy, may be null
     */
    public DefaultHealthResultSummary(HealthResultSummary hrs)
    {
        // A null source is allowed and leaves the defaults in place; a source whose collection is
        // null gives a copy with its type and a null collection.
        if(hrs != null)
        {
            this.setType(hrs.getType());

            if(hrs.getLevelDescriptors() != null)
            {
                // transformedCollection returns a Commons Collections decorator over the source's
                // own collection, and elements later added through that decorator pass through
                // CloneTransformer before they are stored.
                this.setLevelDescriptors(CollectionUtils.transformedCollection(hrs.getLevelDescriptors(),
                                                                               CloneTransformer
                                .getInstance()));
            }
        }
    }

    public Collection<HealthResultLevelDescriptor> getLevelDescriptors()
    {
        return this.levelDescriptors;
    }

    public int getType()
    {
        return this.type;
    }

    @XmlElementWrapper(name = "levels")
    @XmlElement(name = "level")
    @XmlJavaTypeAdapter(value = HealthResultLevelDescriptorAdapter.class)
    public void setLevelDescriptors(Collection<HealthResultLevelDescriptor> descriptors)
    {
        this.levelDescriptors = descriptors;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }

        if(!(obj instanceof HealthResultSummary))
        {
            return false;
        }

        // Any HealthResultSummary implementation can compare equal; the descriptor collections are
        // compared through ObjectUtil.equals.
        return (this.getType() == ((HealthResultSummary) obj).getType())
               && ObjectUtil.equals(this.getLevelDescriptors(),
                                    ((HealthResultSummary) obj).getLevelDescriptors());
    }

    @Override
    public int hashCode()
    {
        return (232952) ^ this.getType() ^ ((this.getLevelDescriptors() != null)
               ? this.getLevelDescriptors().hashCode() : 0);
    }
}
