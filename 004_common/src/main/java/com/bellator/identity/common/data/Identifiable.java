package com.bellator.identity.common.data;

public interface Identifiable<I> {

    /**
     *
     * @return This object's ID
     */
    public I getId();

    /**
     * Sets this object's ID
     * @param id The ID
     */
    public void setId(I id);
}
