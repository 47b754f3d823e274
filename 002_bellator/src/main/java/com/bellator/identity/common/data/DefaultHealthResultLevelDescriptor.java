/*
 * Holds one health-result level as a level number, a passed flag and an expected value string, and
 * copies and compares it against any HealthResultLevelDescriptor implementation rather than just
 * this class. The copy constructor reads through the interface getters and writes through this
 * class's setters, and clone reuses that constructor, so a clone is a new object carrying the same
 * three values.
 */
package com.bellator.identity.common.data;

import com.bellator.common.util.StringUtil;

/**
 * The implementation of base HealthResultLevelDescriptor.
 */
public class DefaultHealthResultLevelDescriptor implements
                                                HealthResultLevelDescriptor
{
    private int level;

    private boolean passed;

    private String expectedValue;

    /**
     * Creates a new DefaultHealthResultLevelDescriptor object.
     */
    public DefaultHealthResultLevelDescriptor()
    {
    }

    /**
     * Creates a new DefaultHealthResultLevelDescriptor object.
     *
     * @param hrld the descriptor to copy
     */
    public DefaultHealthResultLevelDescriptor(HealthResultLevelDescriptor hrld)
    {
        // hrld is dereferenced with no null check, so passing null throws NullPointerException
        // before any field is set.
        this.setLevel(hrld.getLevel());
        this.setPassed(hrld.isPassed());
        this.setExpectedValue(hrld.getExpectedValue());
    }

    @Override
    public Object clone()
    {
        return new DefaultHealthResultLevelDescriptor(this);
    }

    @Override
    public boolean equals(Object obj)
    {
        if(this == obj)
        {
            return true;
        }

        // Accepting any HealthResultLevelDescriptor lets a descriptor of another class compare
        // equal when its level, passed flag and expected value match.
        if(!(obj instanceof HealthResultLevelDescriptor))
        {
            return false;
        }

        return (this.getLevel() == ((HealthResultLevelDescriptor) obj).getLevel()
                               && this.isPassed() == ((HealthResultLevelDescriptor) obj).isPassed()
                               && StringUtil.equals(this.getExpectedValue(), ((HealthResultLevelDescriptor) obj).getExpectedValue()));
    }

    public String getExpectedValue()
    {
        return this.expectedValue;
    }

    public int getLevel()
    {
        return this.level;
    }

    @Override
    public int hashCode()
    {
        // Combines the same three values that equals compares, each XORed in, with a null expected
        // value contributing 0; the passed flag picks one of two fixed constants.
        return (92262) ^ this.getLevel() ^ (this.isPassed() ? (922823) : 6126217)
                                          ^ ((this.getExpectedValue() != null) ? this.getExpectedValue()
                                                                                     .hashCode() : 0);
    }

    public boolean isPassed()
    {
        return this.passed;
    }

    public void setExpectedValue(String expectedValue)
    {
        this.expectedValue = expectedValue;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public void setPassed(boolean passed)
    {
        this.passed = passed;
    }

    @Override
    public String toString()
    {
        return "DefaultHealthResultLevelDescriptor: level = " + this.getLevel()
               + ", passed = " + this.isPassed() + ", expected = "
               + this.getExpectedValue();
    }
}
