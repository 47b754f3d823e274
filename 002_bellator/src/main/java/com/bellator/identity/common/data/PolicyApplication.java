/*
 * A named policy application entry whose type is TYPE_APPLICATION or TYPE_APPLICATIONGROUP.
 */
package com.bellator.identity.common.data;

public interface PolicyApplication extends SoftDeletableDataObject {

    int TYPE_APPLICATION = 1;
    int TYPE_APPLICATIONGROUP = 2;

    String getName();

    void setName(String name);

    int getType();

    void setType(int type);

}
